package me.obtebex.zh;

import android.content.res.AssetManager;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import javax.net.ssl.SSLHandshakeException;

/**
 * First-run asset installer for the game data listed in the bundled manifest.
 *
 *  - manifest = asset path + exact byte size (cheap presence check on resume)
 *    + optional SHA-256 (the real verification);
 *  - a file present in the APK is copied out and never fetched;
 *  - everything else is downloaded into <name>.part, verified, then renamed;
 *    a .part whose size exceeds the manifest is discarded, a failed hash is
 *    deleted and re-downloaded;
 *  - resume is plain HTTP Range.
 */
final class AssetDownloader {
    private static final String TAG = "ObteBexDownload";

    /** Asset prefix inside the APK. */
    private static final String ASSET_ROOT = "gamedata";

    /** Free-space headroom added to a size by requiredFreeBytes. */
    private static final double FREE_SPACE_MARGIN = 0.10;

    private static final int BUFFER_BYTES = 1024 * 1024;
    private static final int ATTEMPTS_PER_FILE = 4;
    private static final int MAX_REDIRECTS = 5;
    private static final int CONNECT_TIMEOUT_MS = 20_000;
    private static final int READ_TIMEOUT_MS = 60_000;

    /** Free space below which a failed write is reported as running out of storage. */
    private static final long LOW_SPACE_BYTES = 16L * 1024 * 1024;

    /** Pause between attempts: 2 s, 4 s, 6 s ... */
    private static final long RETRY_BACKOFF_MS = 2_000L;

    /** One manifest line: asset path, exact byte size, optional sha256. */
    static final class Entry {
        final String relPath;
        final long size;
        final String sha256; // null = no digest available, size check only

        Entry(String relPath, long size, String sha256) {
            this.relPath = relPath;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    /** Progress + control surface for the UI layer. */
    interface Listener {
        /**
         * @param fileIndex 1-based
         * @param bytesDone cumulative across all files, including fully
         *                  installed ones and bundled copies
         * @param bundled   true while copying out of the APK
         */
        void onProgress(int fileIndex, int fileCount, String relPath,
                        long bytesDone, long bytesTotal, boolean bundled);

        /** Polled between buffers; returning true aborts the run. */
        boolean isCancelled();

        /** The run stopped using the primary asset host for the fallback one. */
        default void onHostFallback(String from, String to) {}
    }

    /**
     * The asset hosts for one downloader run: the primary base URL and, when
     * configured, an equivalent fallback. The fallback is only used after the
     * primary fails at host level, and the switch happens at most once.
     */
    static final class Hosts {
        private final String primary;
        private final String fallback; // null = none configured
        private final Listener listener;
        private int active = 0;        // 0 = primary, 1 = fallback
        private boolean announced = false;

        /**
         * @param fallbackUrl may be null or blank (no fallback); surrounding
         *                    whitespace is stripped.
         */
        Hosts(String primary, String fallbackUrl, Listener listener) throws IOException {
            this.primary = primary;
            this.listener = listener;
            if (fallbackUrl == null || fallbackUrl.trim().isEmpty()) {
                this.fallback = null;
            } else {
                String f = fallbackUrl.trim();
                if (!f.endsWith("/")) f += "/";
                assertHttps(f, "asset fallback URL");
                this.fallback = f;
            }
        }

        String current() {
            return (active != 0 && fallback != null) ? fallback : primary;
        }

        boolean hasFallback() {
            return fallback != null;
        }

        /** Fail over (once, and loudly) when the active host is unusable. */
        boolean switchAway() {
            if (fallback == null || active != 0) return false;
            active = 1;
            if (!announced) {
                announced = true;
                Log.w(TAG, "asset host " + hostOf(primary)
                        + " unreachable; falling back to " + hostOf(fallback));
                listener.onHostFallback(hostOf(primary), hostOf(fallback));
            }
            return true;
        }

        /** Hosts a redirect may land on for this run (see resolveRedirects). */
        List<String> allowedHosts() {
            List<String> out = new ArrayList<>(2);
            out.add(hostOf(primary));
            if (fallback != null) out.add(hostOf(fallback));
            return out;
        }
    }

    /** Lowercased host of a URL, or "" (which never equals a real host). */
    static String hostOf(String url) {
        try {
            String h = new URI(url).getHost();
            return h != null ? h.toLowerCase(Locale.ROOT) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Does {@code host} belong to one of the allowed asset-host families? Each
     * allowed host matches itself, its parent domain, and any subdomain of
     * that parent domain; a host of two labels matches only itself.
     */
    static boolean hostAllowed(String host, List<String> allowed) {
        if (host == null) return false;
        String h = host.toLowerCase(Locale.ROOT);
        for (String a : allowed) {
            if (a.isEmpty()) continue;
            if (h.equals(a)) return true;
            String domain = parentDomain(a);
            if (!domain.isEmpty() && (h.equals(domain) || h.endsWith("." + domain))) return true;
        }
        return false;
    }

    /**
     * Drop the first label: assets.example.com -> example.com. A host of two labels has no
     * parent domain of its own (example.com would give the top-level domain), so it gives "".
     */
    private static String parentDomain(String host) {
        int dot = host.indexOf('.');
        return dot < 0 || host.indexOf('.', dot + 1) < 0 ? "" : host.substring(dot + 1);
    }

    static final class UserVisibleException extends IOException {
        UserVisibleException(String message) {
            super(message);
        }

        UserVisibleException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private AssetDownloader() {
    }

    /** Parse assets/gamedata/manifest.txt (path\tsize[\tsha256] per line). */
    static List<Entry> readManifest(AssetManager am) throws IOException {
        ArrayList<Entry> out = new ArrayList<>();
        try (InputStream in = am.open(ASSET_ROOT + "/manifest.txt");
             Scanner sc = new Scanner(in, "UTF-8")) {
            while (sc.hasNextLine()) {
                String line = sc.nextLine();
                if (!line.isEmpty() && line.charAt(0) == '\uFEFF') line = line.substring(1);
                String trimmed = line.trim();
                if (trimmed.isEmpty()) continue;
                String[] cols = trimmed.split("\t");
                if (cols.length < 2) throw new IOException("bad manifest line: " + trimmed);
                String rel = cols[0].trim();
                long size;
                try {
                    size = Long.parseLong(cols[1].trim());
                } catch (NumberFormatException e) {
                    throw new IOException("bad size in manifest line: " + trimmed, e);
                }
                String sha = (cols.length >= 3 && !cols[2].trim().isEmpty())
                        ? cols[2].trim().toLowerCase(Locale.ROOT) : null;
                if (rel.isEmpty() || rel.contains("..") || rel.startsWith("/")) {
                    throw new IOException("unsafe manifest path: " + rel);
                }
                out.add(new Entry(rel, size, sha));
            }
        }
        if (out.isEmpty()) throw new IOException("manifest.txt is empty — the APK was packaged wrong");
        return out;
    }

    /**
     * Every manifest entry whose on-disk copy is missing or has a different
     * size; when the size matches and the entry has a digest, the on-disk copy
     * is hashed and replaced if the digest differs or cannot be computed.
     */
    static List<Entry> selectMissing(List<Entry> manifest, File dataDir) {
        ArrayList<Entry> out = new ArrayList<>();
        for (Entry e : manifest) {
            File dst = new File(dataDir, e.relPath);
            if (dst.length() != e.size) {
                out.add(e);
                continue;
            }
            if (e.sha256 != null) {
                try {
                    if (!e.sha256.equals(sha256(dst))) {
                        Log.i(TAG, e.relPath + ": on-disk copy is stale (size matches, "
                                + "digest does not) — replacing");
                        out.add(e);
                    }
                } catch (IOException err) {
                    Log.w(TAG, e.relPath + ": cannot hash on-disk copy, replacing", err);
                    out.add(e);
                }
            }
        }
        return out;
    }

    static long totalBytes(List<Entry> entries) {
        long sum = 0;
        for (Entry e : entries) sum += e.size;
        return sum;
    }

    /**
     * Copy the bundled ones out of the APK, download the rest from one host.
     * Convenience wrapper over the two-host variant below (primary only).
     */
    static void run(AssetManager am, String assetBaseUrl,
                    List<Entry> files, File dataDir, Listener listener) throws IOException {
        run(am, assetBaseUrl, null, files, dataDir, listener);
    }

    /**
     * Copy the bundled ones out of the APK, download the rest. Throws
     * UserVisibleException on cancellation, a non-HTTPS URL or repeated
     * download failure.
     *
     * @param assetBaseUrl  primary base URL
     * @param fallbackUrl   optional equivalent host (null or empty = no
     *                      fallback); see {@link Hosts}
     */
    static void run(AssetManager am, String assetBaseUrl, String fallbackUrl,
                    List<Entry> files, File dataDir, Listener listener) throws IOException {
        String primary = assetBaseUrl.endsWith("/") ? assetBaseUrl : assetBaseUrl + "/";
        assertHttps(primary, "asset base URL");
        Hosts hosts = new Hosts(primary, fallbackUrl, listener);
        long bytesTotal = totalBytes(files);
        long bytesDone = 0;
        int i = 0;
        for (Entry e : files) {
            if (listener.isCancelled()) throw new UserVisibleException("Download cancelled.");
            File dst = new File(dataDir, e.relPath);
            File parent = dst.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot create directory " + parent);
            }
            boolean bundled = hasBundledAsset(am, e.relPath);
            listener.onProgress(++i, files.size(), e.relPath, bytesDone, bytesTotal, bundled);
            if (bundled) {
                copyFromApk(am, e, dst);
            } else {
                downloadOne(hosts, e, dst, bytesDone, bytesTotal, i, files.size(), listener);
            }
            bytesDone += e.size;
            listener.onProgress(i, files.size(), e.relPath, bytesDone, bytesTotal, bundled);
        }
    }

    /** A file already inside the APK is never fetched. */
    private static boolean hasBundledAsset(AssetManager am, String relPath) {
        try (InputStream in = am.open(ASSET_ROOT + "/" + relPath, AssetManager.ACCESS_RANDOM)) {
            return in != null;
        } catch (IOException e) {
            return false;
        }
    }

    private static void copyFromApk(AssetManager am, Entry e, File dst) throws IOException {
        File part = new File(dst.getAbsolutePath() + ".part");
        long n = 0;
        try (InputStream in = am.open(ASSET_ROOT + "/" + e.relPath, AssetManager.ACCESS_STREAMING);
             FileOutputStream os = new FileOutputStream(part)) {
            byte[] buf = new byte[BUFFER_BYTES];
            int r;
            while ((r = in.read(buf)) > 0) {
                os.write(buf, 0, r);
                n += r;
            }
            os.getFD().sync();
        }
        if (n != e.size) {
            deleteQuietly(part);
            throw new IOException(e.relPath + ": bundled asset is " + n
                    + " bytes, manifest says " + e.size);
        }
        finish(part, dst, e);
        Log.i(TAG, "bundled " + e.relPath + " (" + e.size + " B)");
    }

    /**
     * Storage exhaustion gets its own user-visible message; the partially
     * written .part stays in place so a retry resumes from it.
     */
    static IOException outOfSpaceOrRethrow(IOException e, File dst) {
        long free = -1;
        try {
            File mount = dst.getParentFile();
            if (mount != null) free = new StatFs(mount.getAbsolutePath()).getAvailableBytes();
        } catch (Throwable ignored) { }
        String msg = e.getMessage();
        boolean nospace = (msg != null && msg.toLowerCase(Locale.ROOT).contains("space"))
                || (free >= 0 && free < LOW_SPACE_BYTES);
        if (!nospace) return e;
        return new UserVisibleException(
                "Ran out of storage while downloading.\n\n"
                        + "Free space left: "
                        + (free >= 0 ? humanBytes(free) : "unknown")
                        + "\n\nFree up space and tap Retry - "
                        + "the download resumes where it stopped.", e);
    }

    /**
     * Errors that say something about the HOST rather than the file, found
     * anywhere in the cause chain.
     */
    static boolean isHostLevel(IOException e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof UnknownHostException) return true;
            if (t instanceof ConnectException) return true;
            if (t instanceof NoRouteToHostException) return true;
            if (t instanceof SSLHandshakeException) return true;
        }
        return false;
    }

    private static void downloadOne(Hosts hosts, Entry e, File dst,
                                    long bytesBeforeFile, long bytesTotal,
                                    int fileIndex, int fileCount,
                                    Listener listener) throws IOException {
        File part = new File(dst.getAbsolutePath() + ".part");
        IOException last = null;
        for (int attempt = 1; attempt <= ATTEMPTS_PER_FILE; attempt++) {
            if (listener.isCancelled()) throw new UserVisibleException("Download cancelled.");
            // A .part that already exceeds the expected size is unusable: redownload.
            if (part.length() > e.size) {
                Log.w(TAG, e.relPath + ": .part is " + part.length() + " > " + e.size + ", discarding");
                deleteQuietly(part);
            }
            try {
                // Range-resumable download from the current host.
                fetch(hosts, e, part, bytesBeforeFile, bytesTotal, fileIndex, fileCount, listener);
                if (part.length() != e.size) {
                    throw new IOException(e.relPath + ": got " + part.length()
                            + " bytes, manifest says " + e.size);
                }
                finish(part, dst, e);
                Log.i(TAG, "downloaded " + e.relPath + " (" + e.size + " B)");
                return;
            } catch (UserVisibleException fatal) {
                throw fatal;
            } catch (IOException retryable) {
                last = retryable;
                Log.w(TAG, "attempt " + attempt + "/" + ATTEMPTS_PER_FILE
                        + " failed for " + e.relPath + ": " + retryable.getMessage());
            }
            // A dead host is not answering the next attempt either — switch once
            // and keep the partial .part: it is resumed against the new host,
            // and finish() verifies the result.
            if (isHostLevel(last) && hosts.switchAway()) continue;
            if (attempt < ATTEMPTS_PER_FILE) {
                try {
                    Thread.sleep(RETRY_BACKOFF_MS * attempt);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new UserVisibleException("Download interrupted.", ie);
                }
            }
        }
        throw new UserVisibleException("Could not download " + e.relPath + " from "
                + hostOf(hosts.current()) + " after " + ATTEMPTS_PER_FILE + " attempts: "
                + (last != null ? last.getMessage() : "unknown error"), last);
    }

    private static void fetch(Hosts hosts, Entry e, File part,
                              long bytesBeforeFile, long bytesTotal,
                              int fileIndex, int fileCount, Listener listener) throws IOException {
        URL url = resolveRedirects(new URL(hosts.current() + encodePath(e.relPath)),
                hosts.allowedHosts());
        long have = part.length();
        if (have == e.size) return; // complete, caller verifies
        HttpURLConnection conn = open(url);
        conn.setRequestMethod("GET");
        if (have > 0) conn.setRequestProperty("Range", "bytes=" + have + "-");
        try {
            int code = conn.getResponseCode();
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            if (!append) {
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                if (have > 0) {
                    // The server ignored the Range header: restart the file from zero.
                    Log.w(TAG, e.relPath + ": server ignored Range (200 not 206), restarting");
                    have = 0;
                }
            }
            try (InputStream in = conn.getInputStream();
                 RandomAccessFile out = new RandomAccessFile(part, "rw")) {
                if (append) out.seek(have); else out.setLength(0);
                byte[] buf = new byte[BUFFER_BYTES];
                long sinceReport = 0;
                int r;
                while ((r = in.read(buf)) > 0) {
                    if (listener.isCancelled()) throw new UserVisibleException("Download cancelled.");
                    try {
                        out.write(buf, 0, r);
                    } catch (IOException storage) {
                        throw outOfSpaceOrRethrow(storage, part);
                    }
                    have += r;
                    sinceReport += r;
                    if (sinceReport >= 4 * BUFFER_BYTES) { // ~4 MiB granularity
                        listener.onProgress(fileIndex, fileCount, e.relPath,
                                bytesBeforeFile + have, bytesTotal, false);
                        sinceReport = 0;
                    }
                    if (have > e.size) {
                        throw new IOException(e.relPath + ": server sent more than "
                                + e.size + " bytes");
                    }
                }
                out.getFD().sync();
            }
        } finally {
            conn.disconnect();
        }
    }

    /** Follow at most MAX_REDIRECTS redirects, HEAD-only, and return the final URL. */
    private static URL resolveRedirects(URL url, List<String> allowedHosts) throws IOException {
        URL current = url;
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            assertHttps(current.toString(), "asset URL");
            // Redirects may only land on the asset-host families of this run
            // (see hostAllowed).
            if (!hostAllowed(current.getHost(), allowedHosts)) {
                throw new IOException("refusing redirect to " + current.getHost()
                        + " - not an asset host for this build (allowed: "
                        + allowedHosts + ")");
            }
            HttpURLConnection conn = open(current);
            try {
                conn.setRequestMethod("HEAD");
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_MOVED_PERM
                        || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER
                        || code == 307 || code == 308) {
                    String loc = conn.getHeaderField("Location");
                    if (loc == null || loc.isEmpty()) {
                        throw new IOException("redirect with no Location from " + current);
                    }
                    current = new URL(current, loc);
                    continue;
                }
                if (code == HttpURLConnection.HTTP_OK) return current;
                throw new IOException("HTTP " + code + " resolving " + current);
            } finally {
                conn.disconnect();
            }
        }
        throw new IOException("more than " + MAX_REDIRECTS + " redirects from " + url);
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(CONNECT_TIMEOUT_MS);
        c.setReadTimeout(READ_TIMEOUT_MS);
        c.setRequestProperty("Accept-Encoding", "identity"); // exact sizes, no transcoding
        return c;
    }

    /** Every asset URL must be https. */
    private static void assertHttps(String url, String what) throws UserVisibleException {
        if (!url.regionMatches(true, 0, "https://", 0, 8)) {
            throw new UserVisibleException("The " + what + " is not HTTPS (" + url
                    + "). Android blocks cleartext traffic in this build.");
        }
    }

    /** Percent-encode the manifest path, keeping unreserved characters and '/'. */
    private static String encodePath(String rel) {
        StringBuilder sb = new StringBuilder(rel.length() + 16);
        for (int i = 0; i < rel.length(); i++) {
            char c = rel.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '/' || c == '-' || c == '_' || c == '.' || c == '~') {
                sb.append(c);
            } else {
                for (byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8)) {
                    sb.append('%').append(String.format(Locale.ROOT, "%02X", b));
                }
            }
        }
        return sb.toString();
    }

    private static void finish(File part, File dst, Entry e) throws IOException {
        if (e.sha256 != null) {
            String actual = sha256(part);
            if (!e.sha256.equals(actual)) {
                deleteQuietly(part); // no resuming a file that fails verification
                throw new IOException(e.relPath + ": SHA-256 mismatch (expected "
                        + e.sha256 + ", got " + actual + ")");
            }
        }
        deleteQuietly(dst);
        if (!part.renameTo(dst)) {
            throw new IOException("cannot rename " + part + " to " + dst);
        }
    }

    private static String sha256(File f) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 unavailable", e);
        }
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[BUFFER_BYTES];
            int r;
            while ((r = in.read(buf)) > 0) md.update(buf, 0, r);
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte b : md.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
        return hex.toString();
    }

    private static void deleteQuietly(File f) {
        if (f.exists() && !f.delete()) Log.w(TAG, "could not delete " + f);
    }

    static String humanBytes(long b) {
        if (b >= 1L << 30) return String.format(Locale.US, "%.2f GB", b / (double) (1L << 30));
        return String.format(Locale.US, "%.0f MB", b / (double) (1L << 20));
    }

    /** Minimum bytes to proceed for a file of size b (size plus 10%). */
    static long requiredFreeBytes(long b) {
        return b + (long) (b * FREE_SPACE_MARGIN);
    }
}
