/*
 * Sends gzipped reports by HTTPS POST and fetches config by HTTPS GET, turning each exchange into
 * a Response whose Outcome is ACCEPTED, REJECTED or DEFERRED. Both requests go through open, which
 * refuses anything but https. They read the body only on a 200 and otherwise drain the error
 * stream. The status and the Retry-After delay then go to classify. A thrown exception becomes
 * DEFERRED with a short cause string. online is a best-effort connectivity check that answers true
 * whenever it cannot tell.
 */
package me.obtebex.zh.telemetry.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

final class GxHttp {

    /**
     * 65,536 bytes; limits both the body that is kept and how much of an error stream is read.
     */
    static final int MAX_RESPONSE_BYTES = 64 * 1024;

    enum Outcome {
        ACCEPTED, REJECTED, DEFERRED
    }

    static final class Response {
        final Outcome outcome;

        final int code;

        final String body;

        final String detail;

        /**
         * Zero means no server hint; classify sets a nonzero value only on DEFERRED results.
         */
        final long retryAfterMs;

        Response(Outcome o, int code, String body, String detail) {
            this(o, code, body, detail, 0L);
        }

        Response(Outcome o, int code, String body, String detail, long retryAfterMs) {
            this.outcome = o;
            this.code = code;
            this.body = body;
            this.detail = detail;
            this.retryAfterMs = retryAfterMs;
        }
    }

    private GxHttp() {
    }

    /**
     * Returns false only when there is no active network. A null context, a missing service,
     * unknown capabilities or any thrown error all answer true, so a failed check does not block
     * an attempt.
     */
    static boolean online(Context ctx) {
        if (ctx == null) {
            return true;
        }
        try {
            Object o = ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (!(o instanceof ConnectivityManager)) {
                return true;
            }
            ConnectivityManager cm = (ConnectivityManager) o;

            Network active = cm.getActiveNetwork();
            if (active == null) {
                return false;
            }
            NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            if (caps == null) {
                return true;
            }
            // A network that lacks the INTERNET capability counts as offline.
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Throwable ignored) {
            return true;
        }
    }

    static Response postReport(byte[] gzipped, String installId) {
        HttpURLConnection c = null;
        OutputStream out = null;
        try {

            // The signature covers exactly the gzipped bytes that are sent; a null signature
            // defers without opening a connection.
            String sig = Sig.hmacHex(gzipped, GxNet.hmacKey());
            if (sig == null) {
                return new Response(Outcome.DEFERRED, 0, null, "no signature");
            }

            String u = GxNet.endpoint() + GxNet.PATH_REPORT;
            c = open(u);
            if (c == null) {
                return new Response(Outcome.REJECTED, 0, null, "endpoint is not https");
            }
            c.setRequestMethod("POST");
            c.setDoOutput(true);

            // Fixed-length streaming sends a Content-Length equal to the array length instead of
            // buffering, and it must be set before getOutputStream.
            c.setFixedLengthStreamingMode(gzipped.length);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Content-Encoding", "gzip");
            c.setRequestProperty("X-GX-Schema", String.valueOf(GxNet.SCHEMA_VERSION));
            c.setRequestProperty("X-GX-Install", installId == null ? "" : installId);
            c.setRequestProperty("X-GX-Sig", sig);

            out = c.getOutputStream();
            out.write(gzipped);
            out.flush();
            out.close();
            // Clearing the reference keeps the finally block from closing the stream a second
            // time.
            out = null;

            // Connection failures surface here as IOException and end up DEFERRED through the
            // catch.
            int code = c.getResponseCode();

            // Only a 200 has its body read; any other 2xx is still classified ACCEPTED, with a
            // null body.
            String body = (code == 200) ? readBody(c) : null;
            if (body == null) {

                drainError(c);
            }
            return classify(code, body, retryAfterMs(c));
        } catch (Throwable t) {

            return new Response(Outcome.DEFERRED, 0, null, cause(t));
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (c != null) {
                c.disconnect();
            }
        }
    }

    static Response getConfig(String query) {
        HttpURLConnection c = null;
        try {
            // The query is appended verbatim after '?', so the caller must encode it; a null or
            // empty query adds nothing.
            String u = GxNet.endpoint() + GxNet.PATH_CONFIG
                    + ((query == null || query.isEmpty()) ? "" : "?" + query);
            c = open(u);
            if (c == null) {
                return new Response(Outcome.REJECTED, 0, null, "endpoint is not https");
            }
            c.setRequestMethod("GET");
            c.setDoInput(true);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("X-GX-Schema", String.valueOf(GxNet.SCHEMA_VERSION));

            int code = c.getResponseCode();
            String body = (code == 200) ? readBody(c) : null;
            // A 200 whose body could not be read is a failed fetch, not an accepted empty one.
            if (code == 200 && body == null) return new Response(Outcome.DEFERRED, code, null, "http 200; body unreadable");
            if (body == null) {
                drainError(c);
            }
            return classify(code, body, retryAfterMs(c));
        } catch (Throwable t) {
            return new Response(Outcome.DEFERRED, 0, null, cause(t));
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    // Only https connections are opened; redirects are not followed.
    private static HttpURLConnection open(String u) throws IOException {

        // A malformed endpoint throws here, and the callers' catch turns that into DEFERRED.
        URL url = new URL(u);
        if (!"https".equalsIgnoreCase(url.getProtocol())) {
            return null;
        }
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // The scheme check alone does not guarantee the handler type, so the connection class is
        // checked as well.
        if (!(c instanceof HttpsURLConnection)) {
            c.disconnect();
            return null;
        }
        c.setConnectTimeout(GxNet.TIMEOUT_MS);

        c.setReadTimeout(GxNet.TIMEOUT_MS);
        // With redirects not followed, a 3xx reaches classify and is REJECTED.
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);

        // With SCHEMA_VERSION 1 this sends "GX-TEL/1".
        c.setRequestProperty("User-Agent", "GX-TEL/" + GxNet.SCHEMA_VERSION);
        return c;
    }

    /**
     * Order matters: 204 gives ACCEPTED; 408, 425 and 429 give DEFERRED with the delay; other 3xx
     * and 4xx codes, such as 404, give REJECTED; 503 and anything below 200, such as -1 for a
     * non-HTTP reply, fall through to DEFERRED with the delay.
     */
    private static Response classify(int code, String body, long retryAfterMs) {
        if (code >= 200 && code < 300) {
            return new Response(Outcome.ACCEPTED, code, body, "accepted", 0L);
        }
        // Timeout, too-early and rate-limit responses are retried later.
        if (code == 408 || code == 425 || code == 429) {
            return new Response(Outcome.DEFERRED, code, null,
                    "http " + code + " (transient)", retryAfterMs);
        }
        if (code >= 300 && code < 500) {

            return new Response(Outcome.REJECTED, code, null, "http " + code);
        }

        return new Response(Outcome.DEFERRED, code, null, "http " + code, retryAfterMs);
    }

    /**
     * Accepts only whole seconds; an HTTP-date value fails to parse and gives 0. For example "120"
     * gives 120,000 ms, and "200000" is clamped to 86,400 s, giving 86,400,000 ms.
     */
    private static long retryAfterMs(HttpURLConnection c) {
        try {
            String h = c.getHeaderField("Retry-After");
            if (h == null) {
                return 0L;
            }
            long sec = Long.parseLong(h.trim());
            if (sec <= 0) {
                return 0L;
            }
            if (sec > 86_400L) {
                sec = 86_400L;
            }
            return sec * 1000L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Reads and discards the error body, stopping once just past MAX_RESPONSE_BYTES; errors are
     * ignored because the content is never used.
     */
    private static void drainError(HttpURLConnection c) {
        InputStream es = null;
        try {
            es = c.getErrorStream();
            if (es == null) {
                return;
            }
            byte[] buf = new byte[4096];
            int total = 0, n;
            while ((n = es.read(buf)) > 0) {
                total += n;
                if (total > MAX_RESPONSE_BYTES) {
                    break;
                }
            }
        } catch (Throwable ignored) {
        } finally {
            if (es != null) {
                try {
                    es.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Decodes the body as UTF-8. The chunk that crosses the cap is not written, so with full
     * 4,096-byte reads the first 16 chunks (65,536 bytes) are kept and the 17th, which brings the
     * total to 69,632, triggers the break.
     */
    private static String readBody(HttpURLConnection c) {
        InputStream in = null;
        try {
            in = c.getInputStream();
            if (in == null) {
                return null;
            }
            BufferedInputStream bis = new BufferedInputStream(in, 4096);
            ByteArrayOutputStream sink = new ByteArrayOutputStream(4096);
            byte[] buf = new byte[4096];
            int total = 0, n;
            while ((n = bis.read(buf)) > 0) {
                total += n;
                if (total > MAX_RESPONSE_BYTES) {
                    GxNetLog.warn("response body over " + MAX_RESPONSE_BYTES + " B; truncated");
                    break;
                }
                sink.write(buf, 0, n);
            }

            return new String(sink.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            // Callers treat null as no body; getConfig turns a 200 with a null body into DEFERRED.
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Produces the simple class name alone, or the class name plus the message cut to 120
     * characters.
     */
    private static String cause(Throwable t) {
        if (t == null) {
            return "unknown";
        }
        String m = t.getMessage();
        String cls = t.getClass().getSimpleName();
        if (m == null || m.isEmpty()) {
            return cls;
        }
        if (m.length() > 120) {
            m = m.substring(0, 120);
        }
        return cls + ": " + m;
    }
}
