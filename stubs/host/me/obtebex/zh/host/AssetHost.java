// Stand-in for the game's asset hosts (dl-primary.example, dl-fallback.example) that
// DataGateActivity downloads from: an HTTPS file server over a local folder. HEAD and GET answer
// a file's length and bytes, a Range request gets 206 with the asked part, and a path given to
// redirect() answers 302 with its Location instead. URL paths map onto the folder as they are.
package me.obtebex.zh.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AssetHost {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpsServer server;
    private final File root;
    private final Map<String, String> redirects = new ConcurrentHashMap<>();

    private AssetHost(HttpsServer server, File root) {
        this.server = server;
        this.root = root;
    }

    /** Serves {@code root} as https://{@code hostName}/ on port 443. */
    public static AssetHost start(String hostName, File root) throws Exception {
        AssetHost host = new AssetHost(StandInHttps.open(hostName, 443), root);
        host.server.createContext("/", host::handle);
        host.server.start();
        return host;
    }

    /** Requests for {@code path} answer 302 to {@code location}. */
    public void redirect(String path, String location) {
        redirects.put(path, location);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String location = redirects.get(path);
            if (location != null) {
                ex.getResponseHeaders().set("Location", location);
                ex.sendResponseHeaders(302, -1);
                return;
            }
            File f = new File(root, path);
            if (path.contains("..") || !f.isFile()) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            if (!method.equals("GET") && !method.equals("HEAD")) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            long len = f.length(), from = 0, last = len - 1;
            int code = 200;
            String range = ex.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : RANGE.matcher(range.trim());
            if (m != null && m.matches()) {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) last = Math.min(last, Long.parseLong(m.group(2)));
                if (from >= len || from > last) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                code = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + last + "/" + len);
            }
            long count = last - from + 1;
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            if (method.equals("HEAD")) {
                ex.getResponseHeaders().set("Content-Length", Long.toString(count));
                ex.sendResponseHeaders(code, -1);
                return;
            }
            ex.sendResponseHeaders(code, count);
            try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
                in.seek(from);
                byte[] buf = new byte[64 * 1024];
                for (long left = count; left > 0; ) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0) break;
                    out.write(buf, 0, n);
                    left -= n;
                }
            }
        }
    }
}
