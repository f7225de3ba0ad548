package me.obtebex.zh.telemetry.probe;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reader for the game's {@code Options.ini}.
 *
 * <p>
 * The file is outside input, so the read is capped in bytes and lines before
 * and during parsing, and every accessor fails closed to {@code null}.
 */
final class OptionsIni {

    /**
     * Resolved under the app's files directories by locate(); read() does not check the name.
     */
    static final String FILE_NAME = "Options.ini";

    /** Files larger than this are not parsed. */
    private static final long MAX_BYTES = 128L * 1024L;
    /** Lines past this count are ignored. */
    private static final int MAX_LINES = 256;
    /** Folder under the app's files directory that holds {@code Options.ini}. */
    private static final String GAME_DATA = "GameData";

    private OptionsIni() {}

    /**
     * {@code <external files dir>/GameData/Options.ini}, falling back to the
     * internal files dir, then {@code null} when neither holds the file.
     */
    static File locate(Context ctx) {
        if (ctx == null) return null;
        try {
            File external = ctx.getExternalFilesDir(null);
            if (external != null) {
                File f = new File(new File(external, GAME_DATA), FILE_NAME);
                if (f.isFile()) return f;
            }
        } catch (Throwable t) {
            ProbeLog.nonfatalOnce("probe_failed", "external Options.ini lookup failed: " + t.getClass().getSimpleName());
        }
        try {
            File internal = ctx.getFilesDir();
            if (internal != null) {
                File f = new File(new File(internal, GAME_DATA), FILE_NAME);
                if (f.isFile()) return f;
            }
        } catch (Throwable t) {
            ProbeLog.nonfatalOnce("probe_failed", "internal Options.ini lookup failed: " + t.getClass().getSimpleName());
        }
        return null;
    }

    /**
     * Parse {@code Name = Value} lines into a lowercase-keyed map. Only the first
     * {@code '='} splits. Never throws; a missing, oversized, or unreadable file
     * yields an empty map.
     */
    static Map<String, String> read(File file) {
        Map<String, String> out = new LinkedHashMap<>();
        // A missing or unreadable file gives an empty map, so every accessor then returns null.
        if (file == null || !file.isFile() || !file.canRead()) return out;
        final long len = file.length();
        // The size is checked before opening, so a file over 128 KiB (131072 bytes) is never
        // parsed at all.
        if (len > MAX_BYTES) {
            ProbeLog.nonfatalOnce("probe_failed", "Options.ini is " + len + " bytes; refusing to parse");
            return out;
        }
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8), 4096)) {
            String line;
            int n = 0;
            while ((line = in.readLine()) != null && n++ < MAX_LINES) {
                int eq = line.indexOf('=');
                // Skips lines with no '=' and lines that start with '=', whose key would be empty.
                if (eq <= 0) continue;
                String key = line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                String val = line.substring(eq + 1).trim();
                // A duplicate key keeps the value of its last line but its first position in the
                // map.
                if (!key.isEmpty()) out.put(key, val);
            }
        } catch (Throwable t) {
            ProbeLog.nonfatalOnce("probe_failed", "Options.ini unreadable: " + t.getClass().getSimpleName());
        }
        return out;
    }

    /* ------------------------------------------------------------------------
     * Typed accessors — every one fail-closed-null.
     * ---------------------------------------------------------------------- */

    static Integer intVal(Map<String, String> m, String key, int lo, int hi) {
        // Keys in the map are lowercase, so callers must pass the lowercase key.
        String v = m.get(key);
        if (v == null) return null;
        try {
            int i = Integer.parseInt(v.trim());
            // The bounds are inclusive; an out-of-range value or one that overflows int gives
            // null, not a clamped value.
            return (i < lo || i > hi) ? null : i;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Accepts yes/no, true/false and 1/0 (case-insensitive); anything else
     * fails closed rather than guessing.
     */
    static Boolean boolVal(Map<String, String> m, String key) {
        String v = m.get(key);
        if (v == null) return null;
        switch (v.trim().toLowerCase(Locale.ROOT)) {
            case "yes": case "true": case "1": return Boolean.TRUE;
            case "no": case "false": case "0": return Boolean.FALSE;
            default: return null;
        }
    }

    /**
     * The configured {@code Resolution = W H} as {@code {long, short}}, or
     * {@code null} when absent, malformed, or outside 1..16384.
     */
    static int[] resolution(Map<String, String> m) {
        String v = m.get("resolution");
        if (v == null) return null;
        try {
            // Extra tokens after the first two are ignored, so "1920 1080 60" still parses.
            String[] t = v.trim().split("\\s+");
            if (t.length < 2) return null;
            int w = Integer.parseInt(t[0]);
            int h = Integer.parseInt(t[1]);
            if (w <= 0 || h <= 0 || w > 16384 || h > 16384) return null;
            // Orientation is normalised: "1080 1920" and "1920 1080" both give {1920, 1080}.
            return new int[] { Math.max(w, h), Math.min(w, h) };
        } catch (Throwable t) {
            return null;
        }
    }
}
