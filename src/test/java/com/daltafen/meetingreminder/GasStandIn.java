/*
 * Starts the Python backend process for tests and waits until its log shows the URL it serves.
 * That URL is stored as gas_url in csc_prefs, so the app posts there. The data folder holds
 * config.json, the process log and the files the backend writes, which read returns. answering
 * instead starts an in-process HTTP server that returns one fixed reply. waitFor is shared by all
 * tests to pump the main looper while background posts complete.
 */
package com.daltafen.meetingreminder;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Runs the backend stand-in, stubs/gas_backend.py, on a free loopback port with its own data
 * folder and settings, and points the app's gas_url setting at it.
 */
final class GasStandIn implements AutoCloseable {

    final Path data;
    final String url;
    private final Process process;

    GasStandIn(String configJson) throws Exception {
        // Each instance gets a new temporary folder, so files from earlier tests never show up.
        data = Files.createTempDirectory("gas");
        Path config = data.resolve("config.json");
        Files.writeString(config, configJson);
        Path log = data.resolve("log.txt");
        // Port 0 lets the backend choose a free port. Its output and errors both go to log.txt,
        // which is the only way the URL is learned.
        process = new ProcessBuilder("python3", "stubs/gas_backend.py", "--port", "0",
                "--data", data.toString(), "--config", config.toString())
            .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // The URL is known only once the log has text containing "/exec".
        waitFor(() -> read("log.txt").contains("/exec"));
        // Takes the fourth space-separated word of the whole log, so the URL must sit in that
        // place on the log's first line.
        url = read("log.txt").split(" ")[3];
        pointAppAt(url);
    }

    GasStandIn() throws Exception {
        this(Files.readString(Path.of("stubs/gas_config.json")));
    }

    static void pointAppAt(String url) {
        RuntimeEnvironment.getApplication().getSharedPreferences("csc_prefs", 0).edit()
            .putString("gas_url", url).commit();
    }

    /** A backend that answers every post with the given JSON, for the not-ok paths. */
    static HttpServer answering(String json) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same reply.
        server.createContext("/", x -> {
            byte[] out = json.getBytes(StandardCharsets.UTF_8);
            // The status is 200 even for a not-ok body, so the app has to read the ok field to see
            // the failure.
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.start();
        // "/exec" is added so this URL takes the same form as the backend's.
        pointAppAt("http://127.0.0.1:" + server.getAddress().getPort() + "/exec");
        return server;
    }

    /** A file the stand-in keeps, or "" before it writes one. */
    String read(String name) {
        try {
            Path p = data.resolve(name);
            // A file that does not exist yet reads as "", so callers can poll without checking
            // first.
            return Files.exists(p) ? Files.readString(p) : "";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, while background posts complete. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 500 times with 20 ms sleeps, about 10 seconds plus idle time, then fails the
        // test.
        for (int i = 0; i < 500; i++) {
            // Idling runs the callbacks that background threads have posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    @Override
    public void close() {
        // Once the process has ended, posts to its URL fail to connect; the failed-submit retry
        // relies on this.
        process.destroy();
    }
}
