package me.obtebex.zh.telemetry.term;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import me.obtebex.zh.telemetry.core.GxSession;

/**
 * The menu "Report a problem" path: the previous run's failed session id and
 * state are noted locally; the player can then send exactly one
 * {@code gx_user_report} about it, optionally with a bounded note.
 */
public final class ProblemReporter {

    private static final String TAG = "GxTel/Report";

    /**
     * Only the application context is kept, so no Activity is held for the life of the process.
     */
    private static Context appCtx;

    private ProblemReporter() {
    }

    /**
     * Arm the reporter once at startup. Stores only the application context.
     * Idempotent.
     */
    public static void attach(Context context) {
        // The first non-null context wins, and later calls are ignored.
        if (context == null || appCtx != null) return;
        appCtx = context.getApplicationContext();
    }

    /** The bounded free-text report body's hard cap. */
    public static final int NOTE_MAX = 300;

    private static final String PREFS = "gx_report";
    private static final String K_SESSION = "bad_session";
    private static final String K_STATE = "bad_state";
    private static final String FORCED_SESSION = "forced-test";
    private static final String FORCE_MARKER = "gx-force-report";

    /**
     * Remember the previous run's session id and state key as the pending
     * failure. No-op before {@link #attach} or without a session id.
     */
    static void notePreviousFailure(String sessionId, String stateKey) {
        try {
            Context c = appCtx;
            if (c == null || sessionId == null) return;
            // Each call replaces the stored pair, so only the most recent failure stays pending.
            // apply() writes asynchronously.
            prefs(c).edit().putString(K_SESSION, sessionId).putString(K_STATE, stateKey).apply();
        } catch (Throwable t) {
            Log.w(TAG, "could not note the previous failure", t);
        }
    }

    /**
     * The previous run's session id when it ended in a failure the player has
     * not yet reported, else null.
     */
    public static String pending(Context context) {
        try {
            // A null context throws here and is absorbed, which reads as "nothing pending".
            String s = prefs(context).getString(K_SESSION, null);
            if (s != null) return s;
            // Testing hook; never armed in this build.
            return forcedForTesting(context) ? FORCED_SESSION : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** The state key of the pending failure; null when none. */
    public static String pendingState(Context context) {
        try {
            return prefs(context).getString(K_STATE, null);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Send one {@code gx_user_report} about the pending failure with an
     * optional player note, then clear it so a report is sent at most once. A
     * no-op when no failure is pending. The note is trimmed, capped at
     * {@link #NOTE_MAX} characters and never logged.
     */
    public static void send(Context context, String note) {
        try {
            String about = pending(context);
            String stateKey = pendingState(context);
            // The marker is cleared before sending. Even if queuing the report throws, the same
            // failure cannot be reported twice.
            clear(context);
            if (about == null) return;
            String n = note == null ? "" : note.trim();
            // The trim happens before the cap, so a 400-character note is sent as its first 300
            // characters.
            if (n.length() > NOTE_MAX) n = n.substring(0, NOTE_MAX);
            // The bounded note rides inside the payload, never a log.
            GxSession.get().nonfatal("gx_user_report", "about=" + about + " state=" + stateKey + " note=" + n);
            Log.i(TAG, "user report queued for session " + about);
        } catch (Throwable t) {
            Log.w(TAG, "send failed", t);
        }
    }

    /** Drop the marker for the current report. No-op when none. */
    public static void clear(Context context) {
        try {
            prefs(context).edit().remove(K_SESSION).remove(K_STATE).apply();
        } catch (Throwable t) {
            // No marker is the safe default; there is simply nothing to report.
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static boolean forcedForTesting(Context context) {
        return false;
    }
}
