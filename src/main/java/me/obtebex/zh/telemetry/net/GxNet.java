/*
 * Holds the telemetry upload constants and reads the runtime settings once, in the static
 * initializer, from BuildConfig fields found by reflection. Upload is enabled only when the upload
 * flag is true, the endpoint and HMAC key are non-empty, and the flavor is not "personal";
 * otherwise dryRun reports true. The settings do not change after class load, and a summary is
 * logged through describe, which shows only the key length.
 */
package me.obtebex.zh.telemetry.net;

import android.util.Log;

import java.util.Locale;

public final class GxNet {

    public static final String TAG = "GxNet";

    public static final String DEFAULT_ENDPOINT = "https://telemetry.example:8092";

    /**
     * 2,097,152 bytes; Body rejects a gzipped record larger than this.
     */
    public static final int MAX_BODY_BYTES = 2 * 1024 * 1024;

    public static final String PATH_REPORT = "/gx/v1/report";

    public static final String PATH_CONFIG = "/gx/v1/config";

    public static final int SCHEMA_VERSION = 1;

    public static final int MAX_KEPT = 50;

    public static final int MAX_PENDING = 50;

    public static final int MAX_UPLOADS_PER_LAUNCH = 5;

    /**
     * Seven days, or 604,800,000 ms.
     */
    public static final long RETAIN_UPLOADED_MS = 7L * 24 * 60 * 60 * 1000;

    /**
     * Five minutes, or 300,000 ms.
     */
    public static final long BACKOFF_BASE_MS = 5L * 60 * 1000;

    /**
     * 24 hours, or 86,400,000 ms.
     */
    public static final long BACKOFF_CAP_MS = 24L * 60 * 60 * 1000;

    public static final long START_DELAY_MS = 5_000L;

    /**
     * Used by GxHttp.open for both the connect and read timeouts.
     */
    public static final int TIMEOUT_MS = 30_000;

    private static final boolean FLAG_SET;

    private static final String ENDPOINT;

    private static final String HMAC_KEY;

    private static final String FLAVOR;

    private static final boolean ENABLED;

    static {
        FLAG_SET = bc("GX_TEL_UPLOAD", false);
        ENDPOINT = str("GX_TEL_ENDPOINT", DEFAULT_ENDPOINT);
        HMAC_KEY = str("GX_TEL_HMAC_KEY", "");
        FLAVOR = str("FLAVOR", "");
        // Computed after the four fields it depends on, so it must stay below them in this block.
        ENABLED = FLAG_SET
                && !ENDPOINT.isEmpty()
                && !HMAC_KEY.isEmpty()
                && !"personal".equals(FLAVOR);

        Log.i(TAG, describe());
    }

    private GxNet() {
    }

    public static boolean uploadEnabled() {
        return ENABLED;
    }

    public static boolean dryRun() {
        return !ENABLED;
    }

    public static String endpoint() {
        return ENDPOINT;
    }

    static String hmacKey() {
        return HMAC_KEY;
    }

    public static String flavor() {
        return FLAVOR;
    }

    public static String describe() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("upload=").append(ENABLED ? "ENABLED" : "disabled(dry-run)")
                .append(" flag=").append(FLAG_SET)
                .append(" endpoint=").append(ENDPOINT.isEmpty() ? "<none>" : ENDPOINT)
                .append(" key=").append(HMAC_KEY.isEmpty() ? "<none>"
                        : "set/" + HMAC_KEY.length() + "ch")
                .append(" flavor=").append(FLAVOR.isEmpty() ? "<unknown>" : FLAVOR);
        return sb.toString();
    }

    /**
     * Only a Boolean field counts; a missing class, a missing field or any other type returns the
     * fallback.
     */
    private static boolean bc(String name, boolean fallback) {
        try {
            Class<?> cfg = Class.forName("me.obtebex.zh.BuildConfig");
            Object v = cfg.getField(name).get(null);
            if (v instanceof Boolean) {
                return (Boolean) v;
            }
        } catch (Throwable ignored) {
        }
        return fallback;
    }

    /**
     * A null, blank or unreadable value returns the fallback. Values are trimmed, and only FLAVOR
     * is lowercased with Locale.ROOT, so "Personal" still matches the check in the static block.
     */
    private static String str(String name, String fallback) {
        try {
            Class<?> cfg = Class.forName("me.obtebex.zh.BuildConfig");
            Object v = cfg.getField(name).get(null);
            if (v == null) {
                return fallback;
            }
            String s = String.valueOf(v).trim();
            if (s.isEmpty()) {
                return fallback;
            }

            return "FLAVOR".equals(name) ? s.toLowerCase(Locale.ROOT) : s;
        } catch (Throwable ignored) {
            return fallback;
        }
    }
}
