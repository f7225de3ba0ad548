package me.obtebex.zh.telemetry.probe;

import android.util.Log;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.obtebex.zh.telemetry.core.GxSession;

/**
 * The ONLY sanctioned way the probe surfaces its own failures.
 *
 * <p>A probe that throws and dies takes the benchmark with it. A probe that
 * swallows silently hides drift: the field it feeds goes null and nothing says
 * why. So every capture site degrades to {@code null}, and the cause is logged
 * here.
 *
 * <p>Two sinks:
 * <ul>
 * <li><b>logcat tag {@value #TAG}</b> — used when the session cannot be reached.</li>
 * <li><b>the session's events</b> via {@link GxSession#nonfatal} /
 *     {@link GxSession#event}.</li>
 * </ul>
 *
 * <p>{@link #nonfatalOnce} matters for the repeating sites: a per-tick capture
 * that fails would otherwise append identical rows over and over. It latches by
 * (type,msg) and hard-caps the latch set, so a loop that varies its message
 * each time cannot grow memory without bound.
 */
final class ProbeLog {

    static final String TAG = "GxProbe";

    /** Hard cap on latched once-keys. Past it, nothing more is latched and every call logs. */
    private static final int MAX_LATCHED = 64;

    private static final Set<String> ONCE = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private ProbeLog() {}

    /** Record a nonfatal; never throws, never recurses into itself. */
    static void nonfatal(String type, String msg) {
        try {
            GxSession.get().nonfatal(type, msg);
        } catch (Throwable dead) {
            // GxSession itself is what failed. Surface it out-of-band; a probe
            // failure must never mask the one it was reporting.
            Log.w(TAG, "nonfatal(" + type + ") could not reach GxSession: " + msg, dead);
        }
    }

    /** Record an info event; never throws. */
    static void note(String msg) {
        try {
            GxSession.get().event('I', TAG, msg);
        } catch (Throwable dead) {
            Log.i(TAG, msg);
        }
    }

    /** Record a warning event; never throws. */
    static void warn(String msg) {
        try {
            GxSession.get().event('W', TAG, msg);
        } catch (Throwable dead) {
            Log.w(TAG, msg);
        }
    }

    /**
     * Like {@link #nonfatal} but latched by {@code type + msg}: logs once per
     * distinct cause for the life of the process, until the latch cap is hit.
     */
    static void nonfatalOnce(String type, String msg) {
        if (latch('N', type, msg)) nonfatal(type, msg);
    }

    /** Info-channel counterpart of {@link #nonfatalOnce}. */
    static void noteOnce(String msg) {
        if (latch('I', "", msg)) note(msg);
    }

    /**
     * @return true the first time {@code kind|type|msg} is seen, and always once
     *         the cap is reached or the set fails.
     */
    private static boolean latch(char kind, String type, String msg) {
        try {
            if (ONCE.size() >= MAX_LATCHED) return true;   // cap reached: stop latching
            return ONCE.add(kind + "\u0000" + type + "\u0000" + msg);
        } catch (Throwable dead) {
            return true;                                   // a probe must not throw here
        }
    }
}
