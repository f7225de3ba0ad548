package me.obtebex.zh.telemetry.probe;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads {@code gxprobe.json} from {@code externalFilesDir}. All getters are guarded and never
 * throw.
 *
 * The native probe writes the file with a fixed buffer, so it may be truncated; a file that fails
 * to parse is treated as absent.
 */
final class GxProbeFile {

    static final String FILE_NAME = "gxprobe.json";

    /** The device-fingerprint-bearing keys gxprobe.json may carry. */
    static final String EXTENSION_KEYS =
            "gpu_device_id, gpu_driver_id, gpu_driver_name, gpu_driver_version_str, "
            + "gpu_device_type, gpu_device_type_id, device_extensions, device_extensions_sha256";

    /** Refuse to read more than this - it is a config file, not a log. */
    private static final long MAX_BYTES = 256 * 1024;

    /** Absence is noted once per process. */
    private static volatile boolean sAbsenceNoted;

    private final File file;
    private final JSONObject json;

    private GxProbeFile(File file, JSONObject json) { this.file = file; this.json = json; }

    static GxProbeFile load(android.content.Context ctx) {
        File f = null;
        try {
            File dir = ctx == null ? null : ctx.getExternalFilesDir(null);
            if (dir != null) f = new File(dir, FILE_NAME);
        } catch (Throwable t) { ProbeLog.nonfatalOnce("probe_failed", "external files dir unavailable: " + t.getClass().getSimpleName()); }

        // A missing, non-regular or unreadable file reads as absent.
        if (f == null || !f.isFile() || !f.canRead()) {
            if (!sAbsenceNoted) {
                sAbsenceNoted = true;
                // Absence is expected: the native probe is opt-in.
                ProbeLog.note("gxprobe.json absent (native probe is opt-in: debug.obtebex.probe=1)");
            }
            // The File is kept even when the JSON is missing, so modifiedAt() still reports its
            // time.
            return new GxProbeFile(f, null);
        }
        if (f.length() > MAX_BYTES) {
            ProbeLog.nonfatalOnce("probe_failed", "gxprobe.json is " + f.length() + " bytes; refusing to parse");
            return new GxProbeFile(f, null);
        }
        try (InputStream in = new FileInputStream(f)) {
            // The buffer is sized from the length at this moment; a file that grows later is cut
            // at that length.
            byte[] buf = new byte[(int) f.length()];
            int n = 0;
            while (n < buf.length) {
                int r = in.read(buf, n, buf.length - n);
                // read returns -1 at end of file; a 0 cannot occur here because the requested
                // length is always at least 1.
                if (r <= 0) break;
                n += r;
            }
            // A fixed-buffer truncation leaves invalid JSON; the guard below turns that into "absent".
            return new GxProbeFile(f, new JSONObject(new String(buf, 0, n, StandardCharsets.UTF_8)));
        } catch (Throwable t) {
            ProbeLog.nonfatalOnce("probe_failed", "gxprobe.json unparseable (truncated fixed buffer?): " + t.getClass().getSimpleName());
            return new GxProbeFile(f, null);
        }
    }

    /** True when gxprobe.json parsed successfully. */
    boolean present() { return json != null; }

    /** lastModified of the file, ms; 0 when unavailable. */
    long modifiedAt() {
        try { return file != null && file.isFile() ? file.lastModified() : 0; }
        catch (Throwable t) { return 0; }
    }

    String str(String key) {
        if (json == null) return null;
        try {
            // Key presence is checked against the JSONObject, not inferred from an empty string.
            if (!json.has(key) || json.isNull(key)) return null;
            String v = json.optString(key, null);
            if (v == null) return null;
            v = v.trim();
            // A blank or whitespace-only value counts as absent.
            return v.isEmpty() ? null : v;
        } catch (Throwable t) { return null; }
    }

    /** Tolerates hex strings of either case ("0x1AD5" / "0X1ad5"). */
    Long num(String key) {
        if (json == null) return null;
        try {
            if (!json.has(key) || json.isNull(key)) return null;
            Object v = json.get(key);
            // A JSON number with a fraction is truncated toward zero.
            if (v instanceof Number) return ((Number) v).longValue();
            String s = String.valueOf(v).trim();
            if (s.isEmpty()) return null;
            // For example "0x1AD5" parses to 6869; a bare "0x" throws and yields null.
            if (s.regionMatches(true, 0, "0x", 0, 2)) return Long.parseLong(s.substring(2), 16);
            return Long.parseLong(s);
        } catch (Throwable t) { return null; }
    }

    Double dbl(String key) {
        if (json == null) return null;
        try {
            if (!json.has(key) || json.isNull(key)) return null;
            Object v = json.get(key);
            return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(String.valueOf(v).trim());
        } catch (Throwable t) { return null; }
    }

    Boolean bool(String key) {
        if (json == null) return null;
        try {
            if (!json.has(key) || json.isNull(key)) return null;
            Object v = json.get(key);
            if (v instanceof Boolean) return (Boolean) v;
            String s = String.valueOf(v).trim().toLowerCase(java.util.Locale.ROOT);
            // Only true/false/1/0 are accepted, in any case; "yes" gives null.
            if ("true".equals(s) || "1".equals(s)) return Boolean.TRUE;
            if ("false".equals(s) || "0".equals(s)) return Boolean.FALSE;
            return null;
        } catch (Throwable t) { return null; }
    }

    /** Non-empty strings of a JSON array; null when absent/malformed/empty (never throw). */
    List<String> strList(String key) {
        if (json == null) return null;
        try {
            if (!json.has(key) || json.isNull(key)) return null;
            JSONArray a = json.optJSONArray(key);
            if (a == null) return null;
            List<String> out = new ArrayList<>(a.length());
            for (int i = 0; i < a.length(); i++) {
                // JSON nulls and blank entries are dropped, and kept entries are trimmed.
                if (a.isNull(i)) continue;
                String s = a.optString(i, null);
                if (s != null && !s.trim().isEmpty()) out.add(s.trim());
            }
            return out.isEmpty() ? null : out;
        } catch (Throwable t) { return null; }
    }
}
