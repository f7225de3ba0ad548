package me.obtebex.zh.telemetry.net;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * The set of remote knobs the config endpoint may turn: log verbosity,
 * engine log capture, clean-exit sample rate and a notice text.
 *
 * <p><strong>Allowlist, default-deny.</strong> Every key in a config response
 * is matched against {@link #ALLOWED}; anything else is IGNORED. A small
 * {@link #BANNED} set is named explicitly only so the log can say "refused
 * rendering keys" rather than a generic "unknown" - a banned key is not
 * "more rejected" than an unknown one.
 *
 * <p>Parsing is defensive end to end: a null/garbled body yields
 * {@link #defaults()}, never an exception. Unknown log levels, out-of-range
 * sample rates and oversized notices are each handled individually rather than
 * failing the whole config.
 */
public final class RemoteConfig {

    /** Key allowlist. */
    static final Set<String> ALLOWED = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList(
                    "log_level",
                    "capture_engine_log",
                    "sample_rate",
                    "notice_text")));

    /**
     * Rendering-related keys, named explicitly so they log as refused. Keys
     * not on this list are still ignored by the allowlist; this list exists
     * for log precision only.
     */
    static final Set<String> BANNED = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList(
                    "gfx_lane", "lane", "tier", "quality", "quality_tier",
                    "texture_reduction", "max_particles", "shadows",
                    "render_scale", "gx_display_res", "resolution",
                    "workaround", "workarounds", "dxvk_conf", "dxvk_config",
                    "vulkan_lane", "force_lane", "disable_dxvk")));

    /** Age after which a refetch is due. */
    static final long TTL_MS = 12L * 3600L * 1000L;

    /** A cache older than this is treated as absent (back to defaults). */
    static final long MAX_AGE_MS = 14L * 24L * 3600L * 1000L;

    /** Longer notices are truncated. */
    private static final int MAX_NOTICE_CHARS = 2048;

    /** Last logged set of unknown keys, so the same note is not repeated. */
    private static volatile String lastUnknownKeys;

    // -----------------------------------------------------------------------

    /** Log level letter (V, D, I, W or E). */
    public final char logLevel;

    /** Whether the engine log is captured. */
    public final boolean captureEngineLog;

    /** Clean-exit keep-probability in [0,1]. */
    public final double sampleRate;

    /** Notice text; {@code null} = none. */
    public final String noticeText;

    /** Wall-clock when this config was fetched; 0 = never (pure default). */
    public final long fetchedAtMs;

    private RemoteConfig(char logLevel, boolean captureEngineLog,
                         double sampleRate, String noticeText,
                         long fetchedAtMs) {
        this.logLevel = logLevel;
        this.captureEngineLog = captureEngineLog;
        this.sampleRate = sampleRate;
        this.noticeText = noticeText;
        this.fetchedAtMs = fetchedAtMs;
    }

    /** The built-in defaults. */
    public static RemoteConfig defaults() {
        // fetchedAtMs 0 makes the defaults stale() but never expired().
        return new RemoteConfig('W', false, Sampler.CLEAN_RATE_DEFAULT, null, 0L);
    }

    /**
     * {@code true} when the fetched values are older than {@link #TTL_MS} and a
     * refetch is due. A config that was never fetched ({@code fetchedAtMs == 0})
     * is stale by definition.
     */
    boolean stale(long nowMs) {
        // With TTL_MS = 43,200,000 (12 h), a config fetched 13 h ago is stale. A stamp ahead of
        // nowMs gives a negative age and is not stale.
        return fetchedAtMs <= 0L || (nowMs - fetchedAtMs) > TTL_MS;
    }

    /**
     * {@code true} when the cache is so old it must revert to defaults. An
     * unset cache ({@code fetchedAtMs <= 0}) is never "expired": it already IS
     * defaults.
     */
    boolean expired(long nowMs) {
        // MAX_AGE_MS = 1,209,600,000 (14 days). A cache stamped 15 days before nowMs is expired.
        return fetchedAtMs > 0L && (nowMs - fetchedAtMs) > MAX_AGE_MS;
    }

    /**
     * Parse a config response body.
     *
     * @param body      raw JSON text, may be null.
     * @param nowMs     stamp used as {@link #fetchedAtMs} on success.
     * @return a config with every accepted key applied over defaults;
     *         never {@code null}.
     */
    static RemoteConfig parse(String body, long nowMs) {
        RemoteConfig def = defaults();
        if (body == null) return def;
        String trimmed = body.trim();
        if (trimmed.isEmpty()) return def;
        try {
            JSONObject o = new JSONObject(trimmed);

            char level = def.logLevel;
            String l = optString(o, "log_level");
            // Only the first letter counts, case-insensitively: "warn" gives W, "Error" gives E,
            // and "x" is logged and ignored.
            if (l != null && l.length() >= 1) {
                char c = Character.toUpperCase(l.charAt(0));
                if (c == 'V' || c == 'D' || c == 'I' || c == 'W' || c == 'E') {
                    level = c;
                } else {
                    GxNetLog.warn("config: ignoring log_level '" + l + "'");
                }
            }

            // The has() check keeps an absent key at the default. A present key that is not a
            // boolean falls back through optBoolean.
            boolean engine = o.has("capture_engine_log")
                    ? o.optBoolean("capture_engine_log", def.captureEngineLog)
                    : def.captureEngineLog;

            double rate = def.sampleRate;
            if (o.has("sample_rate")) {
                // With NaN as the fallback, a non-numeric value fails both bounds and is logged.
                // Both bounds are inclusive, so 0.0 and 1.0 are accepted.
                double r = o.optDouble("sample_rate", Double.NaN);
                if (r >= 0.0 && r <= 1.0) {
                    // The rate is compared with the built-in default, not with the previously
                    // active config.
                    noteRateShift(r, def.sampleRate);
                    rate = r;
                } else {
                    GxNetLog.warn("config: ignoring sample_rate " + r
                            + " (outside 0..1)");
                }
            }

            String notice = optString(o, "notice_text");
            if (notice != null && notice.length() > MAX_NOTICE_CHARS) {
                notice = notice.substring(0, MAX_NOTICE_CHARS);
            }

            // Keys are audited only when every allowed key parsed without throwing. On a throw
            // nothing is audited.
            audit(o);

            // nowMs becomes fetchedAtMs only on success. The failure path returns defaults stamped
            // 0, which stay stale.
            return new RemoteConfig(level, engine, rate, notice, nowMs);
        } catch (Throwable t) {
            GxNetLog.nonfatal(GxNetLog.KIND_CONFIG,
                    "config response unparseable (" + t.getClass().getSimpleName()
                            + "); defaults kept");
            return def;
        }
    }

    /**
     * Log every key in the response that is not allowed. Banned keys are
     * reported as a nonfatal; unknown keys get a note, logged only when the
     * set differs from the last one logged.
     */
    private static void audit(JSONObject o) {
        StringBuilder refused = null;
        StringBuilder unknown = null;
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String k = it.next();
            if (ALLOWED.contains(k)) continue;
            // Banned keys match case-insensitively, but the allowlist matches exactly. "Log_Level"
            // is therefore neither allowed nor banned and is logged as unknown.
            String lower = k.toLowerCase(Locale.ROOT);
            if (BANNED.contains(lower)) {
                if (refused == null) refused = new StringBuilder();
                else refused.append(',');
                refused.append(k);
            } else {
                if (unknown == null) unknown = new StringBuilder();
                else unknown.append(',');
                unknown.append(k);
            }
        }
        if (refused != null) {
            GxNetLog.nonfatal(GxNetLog.KIND_CONFIG_REFUSED,
                    "config REFUSED rendering keys: " + refused
                            + " (verbosity/sampling only)");
        }
        if (unknown != null) {
            String u = unknown.toString();
            // The comparison is on the joined string, so the same keys in a different iteration
            // order are logged again. The field is shared process-wide.
            if (!u.equals(lastUnknownKeys)) {
                lastUnknownKeys = u;
                GxNetLog.note("config: ignored unknown keys " + u);
            }
        }
    }

    /**
     * Reports a nonfatal when the received sample rate is zero or at least a
     * factor of two away from the built-in rate.
     */
    private static void noteRateShift(double received, double builtIn) {
        if (builtIn <= 0.0) return;
        double ratio = received / builtIn;
        // With builtIn 0.1: 0.2 (ratio 2) and 0.05 (ratio 0.5) are reported, 0.15 is not, and 0.0
        // is always reported.
        if (received <= 0.0 || ratio >= 2.0 || ratio <= 0.5) {
            GxNetLog.nonfatal(GxNetLog.KIND_SAMPLE_OVERRIDE,
                    "clean-exit sample_rate set to " + received
                            + " by /gx/v1/config (built-in " + builtIn
                            + "); dashboard denominator weighting changes with it");
        }
    }

    /** {@code JSONObject.optString} that treats JSON null and empty as absent. */
    private static String optString(JSONObject o, String key) {
        // JSON null is rejected before optString, which would otherwise turn it into the text
        // "null".
        if (!o.has(key) || o.isNull(key)) return null;
        String v = o.optString(key, null);
        return v == null || v.isEmpty() ? null : v;
    }

    // ---- persistence round-trip (see RemoteConfigStore) ---------------------

    /** Stable {@code Map} for {@code GxJson.write}. */
    Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("v", 1);
        m.put("fetched_at_ms", Long.valueOf(fetchedAtMs));
        m.put("log_level", String.valueOf(logLevel));
        m.put("capture_engine_log", Boolean.valueOf(captureEngineLog));
        m.put("sample_rate", Double.valueOf(sampleRate));
        m.put("notice_text", noticeText);
        return m;
    }

    /**
     * Rebuild from the string map produced by {@link RecordPeek}. Per field,
     * anything unreadable keeps its default.
     */
    static RemoteConfig fromCache(Map<String, String> f) {
        RemoteConfig def = defaults();
        if (f == null || f.isEmpty()) return def;
        try {
            long fetchedAt = parseLong(f.get("fetched_at_ms"), 0L);
            // A cache without a positive fetched_at_ms gives plain defaults, whatever the other
            // fields hold.
            if (fetchedAt <= 0L) return def;
            String l = f.get("log_level");
            char level = def.logLevel;
            if (l != null && !l.isEmpty()) {
                char c = Character.toUpperCase(l.charAt(0));
                if (c == 'V' || c == 'D' || c == 'I' || c == 'W' || c == 'E') {
                    level = c;
                }
            }
            // Anything other than the literal true, including absence or null, gives false.
            boolean engine = "true".equals(f.get("capture_engine_log"));
            double rate = parseDouble(f.get("sample_rate"), def.sampleRate);
            // Negated comparisons so that NaN, which fails both, also falls back to the default.
            if (!(rate >= 0.0) || !(rate <= 1.0)) rate = def.sampleRate;
            String notice = f.get("notice_text");
            // NULL is RecordPeek's marker for an explicit JSON null, written when the notice was
            // null.
            if (notice != null && RecordPeek.NULL.equals(notice)) notice = null;
            return new RemoteConfig(level, engine, rate, notice, fetchedAt);
        } catch (Throwable t) {
            return def;
        }
    }

    private static long parseLong(String v, long def) {
        if (v == null || RecordPeek.NULL.equals(v)) return def;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static double parseDouble(String v, double def) {
        if (v == null || RecordPeek.NULL.equals(v)) return def;
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    public String toString() {
        return "RemoteConfig{log=" + logLevel + " engineLog=" + captureEngineLog
                + " sample=" + sampleRate + " notice=" + (noticeText == null ? "none" : "set")
                + " at=" + fetchedAtMs + "}";
    }
}
