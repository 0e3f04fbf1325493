#!/usr/bin/env python3
"""Stand-in for the app's backend, the Google Apps Script web app that GasClient posts to, which
can't be had here. It takes a POST of a JSON body sent as text/plain on a loopback port and answers
a JSON object holding "ok" (and "error" when not ok), for the four actions the app sends.

What it is sent it keeps in its data folder, for a person to read:
  registrations.json      saveFcmToken, the latest one for each KO ID
  unregistrations.jsonl   savefcmunregister, one line each
  dismiss_reasons.jsonl   saveDismissReason, one line each; a photo is written beside it under
                          photos/ as a JPEG and the line names that file
getappconfig answers from a settings file a person can edit (stubs/gas_config.json), read anew on
each request; "gasUrl" is this server's own address unless the file gives one.

  python3 stubs/gas_backend.py [--port 8765] [--data target/gas-backend] [--config stubs/gas_config.json]
"""
import argparse
import base64
import json
import os
import time
from http.server import BaseHTTPRequestHandler, HTTPServer

SAVES = ("saveFcmToken", "savefcmunregister", "saveDismissReason")


def append_line(path, record):
    with open(path, "a", encoding="utf-8") as f:
        f.write(json.dumps(record) + "\n")


def answer(server, req):
    action = req.get("action", "")
    if action == "getappconfig":
        with open(server.config, encoding="utf-8") as f:
            config = json.load(f)
        config.setdefault("gasUrl", server.url)
        return dict(config, ok=True)
    if action not in SAVES:
        return {"ok": False, "error": "unknown action: " + str(action)}
    ko_id = str(req.get("koId", "")).strip()
    if not ko_id:
        return {"ok": False, "error": "missing koId"}
    req["receivedAt"] = time.strftime("%Y-%m-%dT%H:%M:%S")
    if action == "saveFcmToken":
        path = os.path.join(server.data, "registrations.json")
        registrations = {}
        if os.path.exists(path):
            with open(path, encoding="utf-8") as f:
                registrations = json.load(f)
        registrations[ko_id] = req
        with open(path, "w", encoding="utf-8") as f:
            json.dump(registrations, f, indent=2)
    elif action == "savefcmunregister":
        append_line(os.path.join(server.data, "unregistrations.jsonl"), req)
    else:
        photo = req.pop("photoBase64", "")
        if photo:
            name = "photos/%s_%d.jpg" % (ko_id, time.time_ns())
            os.makedirs(os.path.join(server.data, "photos"), exist_ok=True)
            with open(os.path.join(server.data, name), "wb") as f:
                f.write(base64.b64decode(photo))
            req["photo"] = name
        append_line(os.path.join(server.data, "dismiss_reasons.jsonl"), req)
    return {"ok": True}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            req = json.loads(body)
            reply = answer(self.server, req)
        except (ValueError, AttributeError) as e:
            req, reply = {}, {"ok": False, "error": "not a JSON object: %s" % e}
        print(req.get("action"), "->", json.dumps(reply)[:200], flush=True)
        out = json.dumps(reply).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def log_message(self, *args):
        pass


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--port", type=int, default=8765, help="0 takes a free port")
    p.add_argument("--data", default="target/gas-backend")
    p.add_argument("--config", default=os.path.join(os.path.dirname(__file__), "gas_config.json"))
    args = p.parse_args()
    server = HTTPServer(("127.0.0.1", args.port), Handler)
    server.data, server.config = args.data, args.config
    server.url = "http://127.0.0.1:%d/exec" % server.server_port
    os.makedirs(args.data, exist_ok=True)
    print("GAS stand-in on", server.url, "keeping data in", os.path.abspath(args.data), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
