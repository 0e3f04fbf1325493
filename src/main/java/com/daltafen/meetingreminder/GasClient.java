/*
 * Sends JSON commands to the backend over HTTP and caches its configuration. getUrl returns the
 * stored endpoint, falling back to BASE_URL. post performs one blocking request and parses the
 * reply as JSON; postAsync and fetchConfig wrap it in a new thread. fetchConfig writes the
 * endpoint and the cfg_* flags into csc_prefs, and the getters read them back with the same
 * defaults fetchConfig writes when a key is absent, so behaviour before the first fetch matches a
 * reply that omits the flags. deviceInfo builds a one-line device description.
 */
package com.daltafen.meetingreminder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * GasClient — HTTP interface to Google Apps Script backend.
 * post() is blocking; postAsync() and fetchConfig() run on their own threads.
 * Config flags fetched from GAS are stored in SharedPreferences.
 */
public class GasClient {

    private static final String TAG = "GasClient";

    // The GAS Web App URL is loaded from SharedPreferences (set from config fetch).
    // This default is used until a config fetch stores another URL.
    private static final String BASE_URL =
        "https://script.google.com/macros/s/YOUR_DEPLOYMENT_ID/exec";

    private static final String PREF = "csc_prefs";
    private static final String KEY_URL = "gas_url";

    public interface Callback {
        void onDone(JSONObject result, Exception error);
    }

    // ── CORE HTTP POST ────────────────────────────────────────
    public static String getUrl(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // Every call reads preferences, so a URL stored by fetchConfig applies to the next request
        // without a restart.
        return p.getString(KEY_URL, BASE_URL);
    }

    public static JSONObject post(String urlStr, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setRequestMethod("POST");
        // The body is JSON text encoded as UTF-8, labelled as plain text.
        c.setRequestProperty("Content-Type", "text/plain");
        c.setDoOutput(true);
        c.setConnectTimeout(20000);
        c.setReadTimeout(20000);
        // HttpURLConnection follows redirects only within the same protocol; it does not switch
        // between http and https.
        c.setInstanceFollowRedirects(true);

        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }

        StringBuilder sb = new StringBuilder();
        // getInputStream throws for HTTP status 400 and above, so error replies surface as
        // exceptions rather than JSON.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
        }
        // Lines are joined without separators; this is harmless for JSON, and a non-JSON reply
        // such as an HTML page throws JSONException.
        return new JSONObject(sb.toString());
    }

    public static void postAsync(Context ctx, JSONObject body, Callback cb) {
        // The URL is resolved on the calling thread before the request starts.
        String url = getUrl(ctx);
        new Thread(() -> {
            try {
                JSONObject r = post(url, body);
                // The callback runs on this background thread, so callers must post to the UI
                // thread themselves; a null callback simply discards the result.
                if (cb != null) cb.onDone(r, null);
            } catch (Exception e) {
                Log.e(TAG, "postAsync error: " + e.getMessage());
                if (cb != null) cb.onDone(null, e);
            }
        }).start();
    }

    // ── CONFIG FETCH ──────────────────────────────────────────
    /** Fetches app config from GAS and stores all flags in SharedPreferences. */
    public static void fetchConfig(Context ctx) {
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "getappconfig");
                JSONObject res = post(getUrl(ctx), body);
                // Preferences change only when the reply has ok=true; a network or parse failure
                // leaves every stored value as it was.
                if (res.optBoolean("ok", false)) {
                    SharedPreferences.Editor ed = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit();
                    // Update GAS URL (allows URL change without app update)
                    if (res.has("gasUrl") && !res.getString("gasUrl").isEmpty())
                        ed.putString(KEY_URL, res.getString("gasUrl"));
                    // Save all flags
                    ed.putBoolean("cfg_requireDismissReason", res.optBoolean("requireDismissReason", true));
                    // A flag missing from the reply is written with its default, which overwrites
                    // any value stored by an earlier fetch.
                    ed.putInt("cfg_dismissMinChars",          res.optInt("dismissMinChars", 150));
                    ed.putBoolean("cfg_requireGps",           res.optBoolean("requireGps", true));
                    ed.putBoolean("cfg_requirePhoto",         res.optBoolean("requirePhoto", true));
                    ed.putInt("cfg_ringDurationSecs",         res.optInt("ringDurationSecs", 60));
                    ed.putString("cfg_appMessage",            res.optString("appMessage", ""));
                    // Stored for other readers; no getter for it exists in this class.
                    ed.putInt("cfg_minVersion",               res.optInt("minVersion", 1));
                    ed.apply();
                }
            } catch (Exception e) {
                Log.w(TAG, "fetchConfig failed (offline?): " + e.getMessage());
            }
        }).start();
    }

    /**
     * Each getter's default equals the default fetchConfig stores, e.g. dismissMinChars returns
     * 150 both before any fetch and after a reply without that key.
     */
    public static boolean requireDismissReason(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                  .getBoolean("cfg_requireDismissReason", true);
    }
    public static int dismissMinChars(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                  .getInt("cfg_dismissMinChars", 150);
    }
    public static boolean requireGps(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                  .getBoolean("cfg_requireGps", true);
    }
    public static boolean requirePhoto(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                  .getBoolean("cfg_requirePhoto", true);
    }
    public static int ringDurationSecs(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                  .getInt("cfg_ringDurationSecs", 60);
    }
    public static String appMessage(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                  .getString("cfg_appMessage", "");
    }

    // ── DEVICE INFO ───────────────────────────────────────────
    public static String deviceInfo() {
        // Produces "Android <release> / <manufacturer> <model> (<product>)" from the Build fields;
        // DismissActivity sends it with each submission.
        return "Android " + Build.VERSION.RELEASE + " / " + Build.MANUFACTURER + " " + Build.MODEL
               + " (" + Build.PRODUCT + ")";
    }
}
