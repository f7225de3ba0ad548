/*
 * Routes network-layer diagnostics to GxSession and falls back to Android Log when GxSession
 * cannot be reached; the KIND constants label the nonfatal reports. internal always writes to Log
 * first, then files an upload_internal_error nonfatal with the context clipped to 400 characters
 * plus the exception class name. Each method catches failures from GxSession instead of passing
 * them on.
 */
package me.obtebex.zh.telemetry.net;

import android.util.Log;

import me.obtebex.zh.telemetry.core.GxSession;

final class GxNetLog {

    static final String KIND_REJECTED = "upload_rejected";

    static final String KIND_DEFERRED = "upload_deferred";

    static final String KIND_INTERNAL = "upload_internal_error";

    static final String KIND_OVERFLOW = "queue_overflow";

    static final String KIND_CONFIG = "config_fetch_failed";

    static final String KIND_CONFIG_REFUSED = "config_key_refused";

    static final String KIND_SAMPLE_OVERRIDE = "config_sample_override";

    static final String KIND_CONFIG_CACHE = "config_cache_failed";

    private GxNetLog() {
    }

    static void nonfatal(String kind, String detail) {
        try {
            GxSession.get().nonfatal(kind, detail);
        } catch (Throwable ignored) {
            // The failure from GxSession is attached to the log line, with the detail that could
            // not be recorded.
            Log.w(GxNet.TAG, "nonfatal(" + kind + ") could not reach GxSession: " + detail, ignored);
        }
    }

    static void note(String text) {
        try {
            GxSession.get().event('I', GxNet.TAG, text);
        } catch (Throwable ignored) {
            Log.i(GxNet.TAG, text);
        }
    }

    static void warn(String text) {
        try {
            GxSession.get().event('W', GxNet.TAG, text);
        } catch (Throwable ignored) {
            Log.w(GxNet.TAG, text);
        }
    }

    static void internal(String context, Throwable t) {
        Log.w(GxNet.TAG, context, t);
        try {
            nonfatal(KIND_INTERNAL, t == null ? clip(context)
                    : clip(context) + " (" + t.getClass().getSimpleName() + ")");
        } catch (Throwable ignored) {

        }
    }

    /**
     * Null becomes "?" and longer text is cut to its first 400 characters.
     */
    private static String clip(String s) {
        if (s == null) {
            return "?";
        }
        return s.length() > 400 ? s.substring(0, 400) : s;
    }
}
