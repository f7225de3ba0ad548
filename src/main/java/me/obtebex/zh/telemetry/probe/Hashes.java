package me.obtebex.zh.telemetry.probe;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

/**
 * SHA-256 helpers.
 */
final class Hashes {

    private Hashes() {}

    /** Hard cap on what {@link #sha256(File)} will hash. Streaming, but still bounded. */
    private static final long MAX_FILE_BYTES = 4 * 1024 * 1024;

    /** SHA-256 of a string as lowercase hex, or null. Never throws. */
    static String sha256(String s) {
        if (s == null) return null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return hex(md.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Throwable t) {
            ProbeLog.nonfatalOnce("probe_failed", "sha256(string) failed: " + t.getClass().getSimpleName());
            return null;
        }
    }

    /** SHA-256 of a file (streamed), or null when absent/oversize. Never returns file bytes. */
    static String sha256(File f) {
        if (f == null || !f.isFile()) return null;
        if (f.length() > MAX_FILE_BYTES) {
            ProbeLog.nonfatalOnce("probe_failed", "refusing to hash " + f.getName() + ": " + f.length() + " bytes");
            return null;
        }
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            return hex(md.digest());
        } catch (Throwable t) {
            ProbeLog.nonfatalOnce("probe_failed", "sha256(" + f.getName() + ") failed: " + t.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Order-independent identity hash for a device-extension set (sorted, "\n"-joined, SHA-256).
     * Null/empty in -> null out.
     */
    static String extensionsHash(List<String> extensions) {
        if (extensions == null || extensions.isEmpty()) return null;
        String[] sorted = extensions.toArray(new String[0]);
        // Sorting in natural String order makes input order irrelevant, so ["b","a"] and ["a","b"]
        // both hash "a\nb". Duplicates are kept and do change the hash.
        java.util.Arrays.sort(sorted);
        StringBuilder sb = new StringBuilder(sorted.length * 32);
        for (int i = 0; i < sorted.length; i++) {
            if (i > 0) sb.append('\n');
            sb.append(sorted[i]);
        }
        return sha256(sb.toString());
    }

    private static String hex(byte[] out) {
        StringBuilder sb = new StringBuilder(out.length * 2);
        for (byte b : out) {
            // The 0xFF mask stops sign extension: byte 0xAB gives "ab", whereas an unmasked
            // negative byte would yield a value far out of digit range, which forDigit maps to the
            // NUL character.
            sb.append(Character.forDigit((b & 0xFF) >>> 4, 16));
            sb.append(Character.forDigit(b & 0x0F, 16));
        }
        return sb.toString();
    }
}
