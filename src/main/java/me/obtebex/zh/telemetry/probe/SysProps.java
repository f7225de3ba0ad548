package me.obtebex.zh.telemetry.probe;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * {@code android.os.SystemProperties.get} via reflection, memoized.
 *
 * <p><b>Crash policy.</b> The game process is the one that must survive; only the Java-side probe
 * degrades. Every fallible call is {@code Throwable}-wide and returns {@code null}, and the
 * resolution of the method itself is memoized too — a device without it pays the reflection cost
 * exactly once.
 */
final class SysProps {

    private static final String TAG = "GxProbe";

    /** Key → value, where value may be {@code null} (looked up, absent). */
    private static final Map<String, String> CACHE = new HashMap<>(16);

    /* ---- resolution of the hidden method, memoized across the whole process ---- */

    private static volatile boolean sResolved;      // resolution attempted
    /**
     * Set together with sResolved, so a failed lookup is never retried for the life of the
     * process.
     */
    private static volatile boolean sBroken;        // attempted and failed
    private static volatile Method sGet;

    private SysProps() {}

    /**
     * The property value, trimmed, or {@code null} if the key is absent, empty, {@code "unknown"},
     * or reflection failed. Every result, {@code null} included, is cached per key.
     */
    static synchronized String get(String key) {
        // Null and empty keys are not cached; they return null without any lookup.
        if (key == null || key.isEmpty()) return null;
        // The cache stores nulls, so containsKey separates "looked up, absent" from "not looked up
        // yet".
        if (CACHE.containsKey(key)) return CACHE.get(key);
        String raw = read(key);
        String value = (raw == null) ? null : raw.trim();
        // Absent, blank and "unknown" all collapse to null, so callers test only for null.
        if (value == null || value.isEmpty() || "unknown".equalsIgnoreCase(value)) value = null;
        CACHE.put(key, value);
        return value;
    }

    /** {@code get(key)} is literally {@code "1"} (or {@code "true"}). Never NPEs, never throws. */
    static boolean isTrue(String key) {
        String v = get(key);
        // Accepts only "1" or "true" in any case; "yes" and "0" both give false.
        return "1".equals(v) || "true".equalsIgnoreCase(v);
    }

    /** {@link #get} yields a value. Cheap existence probe for keys whose value is not needed. */
    static boolean isSet(String key) {
        return get(key) != null;
    }

    @SuppressWarnings("JavaReflectionMemberAccess")
    private static String read(String key) {
        Method m = resolve();
        if (m == null) return null;
        try {
            // The default "" makes an absent property come back empty, which get() turns into
            // null.
            Object r = m.invoke(null, key, "");
            return (r instanceof String) ? (String) r : null;
        } catch (Throwable t) {
            // Not marked broken: a failure here affects only this key.
            ProbeLog.nonfatal("probe_failed",
                    "SystemProperties.get(" + key + ") failed: " + t.getClass().getSimpleName());
            return null;
        }
    }

    /** Resolve and memoize {@code SystemProperties.get(String,String)}. */
    @SuppressWarnings("JavaReflectionMemberAccess")
    private static Method resolve() {
        // Once resolution has been attempted the answer is read without taking the lock.
        if (sResolved) return sBroken ? null : sGet;

        // One-shot resolution under the class lock; a thread that gets the lock afterwards
        // takes the settled answer instead of resolving again.
        synchronized (SysProps.class) {
            // get() is static synchronized and already holds this lock, so this block is
            // re-entered rather than contended.
            if (sResolved) return sBroken ? null : sGet;
            // Marked resolved before trying, so a throw below still counts as the one attempt.
            sResolved = true;
            try {
                Class<?> sp = Class.forName("android.os.SystemProperties");
                Method m = sp.getMethod("get", String.class, String.class);
                m.setAccessible(true);
                sGet = m;
            } catch (Throwable t) {
                sBroken = true;
                // Every property-derived field reads as null from now on; say so once, here.
                Log.w(TAG, "SystemProperties unavailable; property-derived fields degrade to null", t);
                ProbeLog.nonfatal("probe_failed",
                        "android.os.SystemProperties unavailable: " + t.getClass().getSimpleName());
            }
            return sBroken ? null : sGet;
        }
    }
}
