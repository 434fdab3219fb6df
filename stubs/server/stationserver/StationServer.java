/*
 * Stand-in for the app's station server, used by the tests and by the README's "getting started".
 * Serves the station list (GET /radios.json) from stubs/stations.json, one placeholder logo
 * (GET /logos/<any>.png) from stubs/logo.png, and an endless silent MP3 stream (GET /stream/<n>).
 * Host and port come from the system properties stationserver.host (default localhost) and
 * stationserver.port (default 8765); stationserver.data may point to another data file.
 */
package stationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StationServer {

    private static final Pattern STREAM_URL =
            Pattern.compile("(\"streamUrl\"\\s*:\\s*\")/?(stream/[^\"]*)\"");
    /** One silent MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz, no padding: 417 bytes. */
    private static final byte[] SILENT_FRAME = new byte[417];
    private static final int FRAMES_PER_WRITE = 4;
    private static final long WRITE_INTERVAL_MS = 104; // 4 * 417 bytes per 104 ms, about 16 KB/s

    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x90;
        SILENT_FRAME[3] = (byte) 0x64;
    }

    private static StationServer running;

    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private volatile boolean stopped;

    private StationServer(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stationserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        // The dispatcher thread inherits daemon status from the thread calling start(), so start
        // it from a daemon thread: a test JVM can then exit without calling stop().
        Thread starter = new Thread(server::start, "stationserver-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        baseUrl = "http://" + host + ":" + server.getAddress().getPort() + "/";
    }

    /** Starts the server on the configured host and port, or returns the one already running. */
    public static synchronized StationServer start() {
        if (running == null) {
            String host = System.getProperty("stationserver.host", "localhost");
            int port = Integer.parseInt(System.getProperty("stationserver.port", "8765"));
            try {
                running = new StationServer(host, port);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot start station server on " + host + ":" + port, e);
            }
        }
        return running;
    }

    /** Stops the server and ends any open streams. */
    public void stop() {
        synchronized (StationServer.class) {
            if (running == this) {
                running = null;
            }
        }
        stopped = true;
        server.stop(0);
        executor.shutdownNow();
    }

    /** The address served, e.g. http://localhost:8765/ (ends with a slash). */
    public String baseUrl() {
        return baseUrl;
    }

    public static void main(String[] args) throws InterruptedException {
        StationServer s = start();
        System.out.println("Station server serving " + s.baseUrl() + "radios.json");
        Thread.currentThread().join(); // keep running until killed
    }

    private static String readData() throws IOException {
        Path data = Paths.get(System.getProperty("stationserver.data", "stubs/stations.json"));
        return new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/radios.json")) {
                Matcher m = STREAM_URL.matcher(readData());
                StringBuffer json = new StringBuffer();
                while (m.find()) {
                    m.appendReplacement(json, Matcher.quoteReplacement(m.group(1) + baseUrl + m.group(2) + "\""));
                }
                m.appendTail(json);
                send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/logos/[^/]+\\.png")) {
                send(ex, 200, "image/png", Files.readAllBytes(Paths.get("stubs/logo.png")));
            } else if (path.startsWith("/stream/") && isKnownStream(path.substring(1))) {
                stream(ex);
            } else {
                send(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static boolean isKnownStream(String streamPath) throws IOException {
        Matcher m = STREAM_URL.matcher(readData());
        while (m.find()) {
            if (m.group(2).equals(streamPath)) {
                return true;
            }
        }
        return false;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void stream(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.sendResponseHeaders(200, 0); // chunked, no end
        byte[] chunk = new byte[SILENT_FRAME.length * FRAMES_PER_WRITE];
        for (int i = 0; i < FRAMES_PER_WRITE; i++) {
            System.arraycopy(SILENT_FRAME, 0, chunk, i * SILENT_FRAME.length, SILENT_FRAME.length);
        }
        OutputStream out = ex.getResponseBody();
        try {
            while (!stopped) {
                out.write(chunk);
                out.flush();
                Thread.sleep(WRITE_INTERVAL_MS);
            }
        } catch (IOException | InterruptedException e) {
            // client gone or server stopping: end quietly
        }
    }
}
