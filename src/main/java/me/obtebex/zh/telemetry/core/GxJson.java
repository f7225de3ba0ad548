package me.obtebex.zh.telemetry.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Deterministic JSON emitter plus the envelope skeleton source.
 *
 * Dependency-free: key order is whatever the map holds and number formatting is stable, so
 * that a diff of two outputs is meaningful.
 */
public final class GxJson {

    private GxJson() {
    }

    /**
     * Serialises a {@link Map}/{@link Iterable}/String/Number/Boolean/null graph.
     *
     * <ul>
     *   <li>Key order is whatever the map holds. The builders use LinkedHashMap throughout, so
     *       the emitted order is the authored order.</li>
     *   <li>Doubles and floats go through {@link Locale#US} at fixed 3dp, so the decimal
     *       separator is always a point regardless of the device locale.</li>
     *   <li>Other Number types are emitted verbatim via {@code toString()}, so integers
     *       never gain a fractional part.</li>
     *   <li>NaN/Infinity become {@code null}. JSON has no such tokens.</li>
     * </ul>
     */
    public static String write(Object root) {
        // 8192 is only an initial capacity. The builder grows as needed.
        StringBuilder sb = new StringBuilder(8192);
        writeValue(sb, root, 0);
        return sb.toString();
    }

    private static void writeValue(StringBuilder sb, Object v, int depth) {
        // The cap sits at depth 24, and the placeholder keeps the output valid JSON.
        if (depth > 24) {
            // A cycle in the builders is a bug, not a condition to recurse into oblivion.
            sb.append("\"<too-deep>\"");
            return;
        }
        if (v == null) {
            sb.append("null");
        } else if (v instanceof String) {
            writeString(sb, (String) v);
        } else if (v instanceof Boolean) {
            sb.append(((Boolean) v) ? "true" : "false");
        } else if (v instanceof Number) {
            writeNumber(sb, (Number) v);
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object k = e.getKey();
                // A null key is skipped rather than emitted as "null".
                if (k == null) {
                    continue;
                }
                if (!first) {
                    sb.append(',');
                }
                first = false;
                // Non-string keys are written in their String.valueOf form.
                writeString(sb, String.valueOf(k));
                sb.append(':');
                writeValue(sb, e.getValue(), depth + 1);
            }
            sb.append('}');
        } else if (v instanceof Iterable) {
            sb.append('[');
            boolean first = true;
            for (Object o : (Iterable<?>) v) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                writeValue(sb, o, depth + 1);
            }
            sb.append(']');
        } else {
            // Unknown leaf → its string form, rather than dropping the field.
            writeString(sb, String.valueOf(v));
        }
    }

    private static void writeNumber(StringBuilder sb, Number n) {
        double d = n.doubleValue();
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            sb.append("null");
            return;
        }
        if (n instanceof Double || n instanceof Float) {
            // Fixed 3dp, then trim trailing zeros so {@code 4.50} is {@code 4.5}.
            String s = String.format(Locale.US, "%.3f", d);
            // 4.5 formats as "4.500" and trims to "4.5". 4.0 becomes "4.0". 12.3456 rounds to
            // "12.346".
            int dot = s.indexOf('.');
            if (dot >= 0) {
                int end = s.length();
                // Keep at least one digit after the point, so {@code 4} stays a float, not an int.
                while (end > dot + 2 && s.charAt(end - 1) == '0') {
                    end--;
                }
                // A nonzero value that reads back as zero after trimming is written by
                // Double.toString instead. For example, 0.0004 formats as "0.000" and is emitted
                // as "4.0E-4".
                s = s.substring(0, end);
            }
            // A value that lives entirely below the 3dp horizon must not be flattened to 0.
            sb.append(d != 0.0d && Double.parseDouble(s) == 0.0d
                    ? Double.toString(d) : s);
            return;
        }
        // Exact canonical form for every other Number type.
        sb.append(n.toString());
    }

    private static void writeString(StringBuilder sb, String s) {
        sb.append('"');
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                default:
                    if (c < 0x20 || c == 0x7f) {
                        sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    /**
     * Field names whose contract type is integer. In {@link #merge}, non-integral numbers
     * for these keys are rounded to a Long so they never reach the output as floats.
     */
    private static final Set<String> INTEGER_KEYS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "version_code", "sdk_int", "ram_mb", "cpu_cores", "storage_total_mb",
                    "storage_free_mb", "screen_w", "screen_h", "density_dpi",
                    "vk_vendor_id", "vk_device_id", "texture_reduction", "max_particles",
                    "count", "importance", "pss_kb", "signal")));

    /**
     * Folds {@code overlay} onto a copy of {@code base} field-by-field, in {@code base}'s key order.
     *
     * <ul>
     *   <li>No key is ever added or removed: the builder's skeleton is the contract.</li>
     *   <li>{@code null} never overwrites a value already set.</li>
     * </ul>
     *
     * {@code missing}, when non-null, receives every overlay key the contract has no room for.
     */
    public static LinkedHashMap<String, Object> merge(Map<String, Object> base,
                                                      Map<String, Object> overlay,
                                                      List<String> missing) {
        // A fresh copy, so the caller's base map is never mutated.
        LinkedHashMap<String, Object> out = new LinkedHashMap<>(base);
        // With no overlay, the result is still a fresh copy of base.
        if (overlay == null) {
            return out;
        }
        for (Map.Entry<String, Object> e : overlay.entrySet()) {
            String k = e.getKey();
            if (k == null) {
                continue;
            }
            // Keys outside the skeleton are reported, never added.
            if (!out.containsKey(k)) {
                if (missing != null) {
                    missing.add(k);
                }
                continue;
            }
            // Coercion runs first, so a NaN for an integer key becomes null and is then kept out
            // where a value exists.
            Object v = coerce(k, e.getValue());
            // A null overlay means "not collected"; it does not replace a value already present.
            if (v == null && out.get(k) != null) {
                continue;
            }
            // A null only reaches this line for a key that is already null, so it changes nothing.
            out.put(k, v);
        }
        return out;
    }

    private static Object coerce(String key, Object v) {
        if (v == null || !INTEGER_KEYS.contains(key)) {
            return v;
        }
        // Integral boxed types pass as they are. Float, Double and any other Number type are
        // rounded.
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return v;
        }
        if (v instanceof Number) {
            // Math.round rounds half up and returns a Long: 2.5 gives 3, -2.5 gives -2.
            double d = ((Number) v).doubleValue();
            // NaN/Infinity have no integer form at all, so they become null: "not collected".
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return null;
            }
            // Rounded, not truncated, so 39.9999 becomes 40.
            return Math.round(d);
        }
        // Strings and other non-numbers under integer keys pass through unchanged.
        return v;
    }

    // ---- builders ---------------------------------------------------------------------------
    // Skeletons pre-seed every contract field of a section with null.

    public static LinkedHashMap<String, Object> obj() {
        return new LinkedHashMap<>();
    }

    public static List<Object> arr() {
        return new ArrayList<>();
    }

    /** Convenience for the many {@code "x": null} entries a skeleton pre-seeds. */
    private static LinkedHashMap<String, Object> nulls(String... keys) {
        LinkedHashMap<String, Object> m = obj();
        for (String k : keys) {
            // A repeated key keeps its first position.
            m.put(k, null);
        }
        return m;
    }

    public static LinkedHashMap<String, Object> buildSkeleton() {
        LinkedHashMap<String, Object> b = nulls(
                "version_name", "version_code", "build_label",
                "engine_sha", "engine_dirty", "dxvk_sha", "dxvk_dirty", "port_sha", "port_dirty",
                "components", "has_ffmpeg", "asset_url_host");
        // Replacing an existing key keeps its place in a LinkedHashMap. components stays between
        // port_dirty and has_ffmpeg, now as an empty object.
        b.put("components", obj());
        return b;
    }

    public static LinkedHashMap<String, Object> deviceSkeleton() {
        return nulls(
                "manufacturer", "brand", "model", "device", "board", "hardware", "soc_model",
                "android_release", "sdk_int", "build_fingerprint", "abi_primary",
                "ram_source", "ram_mb", "cpu_cores", "storage_total_mb", "storage_free_mb",
                "screen_w", "screen_h", "density_dpi", "refresh_hz", "has_cutout", "nav_mode",
                "is_emulator", "is_test_lab");
    }

    public static LinkedHashMap<String, Object> gpuSkeleton() {
        return nulls(
                "vk_device_name", "vk_driver_name", "vk_driver_version", "vk_api_version",
                "vk_vendor_id", "vk_device_id", "vk_device_type", "vk_extensions_hash",
                "dxvk_device_line", "dxvk_conf_path", "dxvk_conf_loaded",
                "dxvk_conf_sha", "dxvk_tiler_matched");
    }

    public static LinkedHashMap<String, Object> configSkeleton() {
        return nulls(
                "flavor", "gfx_lane", "tier", "texture_reduction", "max_particles", "shadows",
                "gx_display_res", "render_scale", "language", "asset_set", "first_run");
    }

    public static LinkedHashMap<String, Object> framesSkeleton() {
        return nulls("count", "p50_ms", "p95_ms", "p99_ms", "longest_stall_ms", "fps_avg");
    }

    public static LinkedHashMap<String, Object> terminationSkeleton() {
        return nulls(
                "reason_system", "description", "importance",
                "pss_kb", "signal", "fault_addr", "pc_module", "pc_offset",
                "backtrace", "java_stack", "tombstone_ref", "detected_by");
    }
}
