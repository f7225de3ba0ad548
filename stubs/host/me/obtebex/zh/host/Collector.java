// Stand-in for the telemetry collector behind the code's default endpoint
// (https://telemetry.example:8092, reached through the hosts setting). POST /gx/v1/report checks the
// X-GX-Sig header (hex HMAC-SHA256 of the gzipped body) with the key the build gives the app
// (system property gx.tel.key), gunzips the body and keeps the record, in memory and as
// <keepDir>/<session_id>.json; GET /gx/v1/config answers the config a caller set. A caller can
// also queue the next answers of a path (a status, with or without Retry-After).
package me.obtebex.zh.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Collector {
    public static final String REPORT = "/gx/v1/report";
    public static final String CONFIG = "/gx/v1/config";
    private static final int MAX_BODY = 2 * 1024 * 1024;
    private static final Pattern SESSION_ID = Pattern.compile("\"session_id\"\\s*:\\s*\"([0-9a-f-]{36})\"");

    /** One kept record: the install id header and the record's JSON text. */
    public static final class Record {
        public final String installId;
        public final String sessionId;
        public final String json;

        Record(String installId, String sessionId, String json) {
            this.installId = installId;
            this.sessionId = sessionId;
            this.json = json;
        }
    }

    private final HttpsServer server;
    private final File keepDir;
    private final List<Record> records = new ArrayList<>();
    private final Map<String, ArrayDeque<int[]>> scripted = new ConcurrentHashMap<>();
    private volatile String config =
            "{\"log_level\":\"I\",\"capture_engine_log\":false,\"sample_rate\":1.0}";

    private Collector(HttpsServer server, File keepDir) {
        this.server = server;
        this.keepDir = keepDir;
    }

    /** Starts the collector on telemetry.example:8092; records are also written under keepDir. */
    public static Collector start(File keepDir) throws Exception {
        if (keepDir != null) keepDir.mkdirs();
        Collector c = new Collector(StandInHttps.open("telemetry.example", 8092), keepDir);
        c.server.createContext(REPORT, c::report);
        c.server.createContext(CONFIG, c::config);
        c.server.start();
        return c;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Record> records() {
        return new ArrayList<>(records);
    }

    /** The config document GET /gx/v1/config answers from now on. */
    public void setConfig(String json) {
        config = json;
    }

    /** The next request to path is answered with status (and Retry-After when retryAfterSec >= 0). */
    public void failNext(String path, int status, int retryAfterSec) {
        scripted.computeIfAbsent(path, p -> new ArrayDeque<>()).add(new int[] {status, retryAfterSec});
    }

    private boolean scripted(HttpExchange ex) throws IOException {
        ArrayDeque<int[]> q = scripted.get(ex.getRequestURI().getPath());
        int[] next;
        synchronized (this) {
            next = q == null ? null : q.poll();
        }
        if (next == null) return false;
        if (next[1] >= 0) ex.getResponseHeaders().set("Retry-After", String.valueOf(next[1]));
        answer(ex, next[0], null);
        return true;
    }

    private void report(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) { answer(ex, 405, null); return; }
            byte[] body = readAll(ex.getRequestBody(), MAX_BODY + 1);
            if (scripted(ex)) return;
            if (body.length > MAX_BODY) { answer(ex, 413, null); return; }
            String sig = ex.getRequestHeaders().getFirst("X-GX-Sig");
            String want = hmacHex(body);
            if (sig == null || want == null || !MessageDigest.isEqual(
                    sig.getBytes(StandardCharsets.US_ASCII), want.getBytes(StandardCharsets.US_ASCII))) {
                answer(ex, 401, null);
                return;
            }
            if (!"1".equals(ex.getRequestHeaders().getFirst("X-GX-Schema"))) { answer(ex, 400, null); return; }
            String json;
            try (InputStream gz = new GZIPInputStream(new ByteArrayInputStream(body))) {
                json = new String(readAll(gz, 8 * MAX_BODY), StandardCharsets.UTF_8);
            } catch (IOException notGzip) {
                answer(ex, 400, null);
                return;
            }
            Matcher m = SESSION_ID.matcher(json);
            if (!m.find()) { answer(ex, 422, null); return; }
            Record r = new Record(ex.getRequestHeaders().getFirst("X-GX-Install"), m.group(1), json);
            synchronized (this) {
                records.add(r);
                if (keepDir != null) {
                    Files.write(new File(keepDir, r.sessionId + ".json").toPath(),
                            json.getBytes(StandardCharsets.UTF_8));
                }
            }
            answer(ex, 202, null);
        } finally {
            ex.close();
        }
    }

    private void config(HttpExchange ex) throws IOException {
        try {
            if (!"GET".equals(ex.getRequestMethod())) { answer(ex, 405, null); return; }
            if (scripted(ex)) return;
            ex.getResponseHeaders().set("Content-Type", "application/json");
            answer(ex, 200, config.getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void answer(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The signature the build's key gives body, or null without a key. */
    private static String hmacHex(byte[] body) {
        String key = System.getProperty("gx.tel.key", "");
        if (key.isEmpty()) return null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(body));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while (out.size() <= max && (n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
