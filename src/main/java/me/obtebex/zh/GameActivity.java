/*
 * Hosts the game inside SDL's activity and prepares what the native engine reads at start:
 * language override files, a staged font, the display size in the environment and in Options.ini,
 * and a TEST_LOOP flag. onCreate runs these steps before super.onCreate hands control to SDL, then
 * adds the touch overlay and, for a TEST_LOOP launch, a watcher thread that copies the result file
 * and ends the process. Telemetry runs alongside: a Choreographer ticker counts frames until a
 * delayed probe sees the native frame counter advance, and a main-thread poll asks for a store
 * rating once a match returns to the main menu. onResume and onPause start and stop the ticker and
 * the rating poll and credit play time, while onDestroy stops telemetry and marks a clean exit
 * only when finishing. Static helpers reach the current activity through sInstance to show and
 * hide tutorial clips on the UI thread.
 */
package me.obtebex.zh;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.obtebex.zh.telemetry.core.GxSession;
import me.obtebex.zh.telemetry.core.LogcatPhaseReader;
import me.obtebex.zh.telemetry.core.Phase;
import me.obtebex.zh.telemetry.term.FrameStats;
import me.obtebex.zh.telemetry.term.RuntimeHealth;
import me.obtebex.zh.telemetry.term.TerminationDetector;

import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity {

    /**
     * Values stored under PREF_LANG; applyLanguageFiles and the RTL switch treat any value other
     * than LANG_FA as English.
     */
    public static final String LANG_EN = "english";
    public static final String LANG_FA = "persian";
    /**
     * Private preferences file shared by the language and subtitle-size settings.
     */
    private static final String PREFS = "gx";
    private static final String PREF_LANG = "lang";
    private static final String PREF_SUBSCALE = "subscale";
    /**
     * Subtitle multipliers picked by the stored index 0..2; buildPersianLanguageIni scales its 12,
     * 10 and 8 point base sizes by them.
     */
    private static final float[] SUB_SCALES = {0.85f, 1.0f, 1.3f};
    /**
     * Set after super.onCreate and cleared in onDestroy only while it still points at that
     * activity, so a newer instance is not lost; the static clip helpers read it.
     */
    private static GameActivity sInstance;
    // True from super.onCreate until onDestroy: the engine's native session is running.
    private static volatile boolean sNativeSession;
    /**
     * One gate for the whole process; this class only calls repaired() on it.
     */
    private static final NexusStartupGate sStartupGate = new NexusStartupGate();

    public static boolean hasNativeSession() {
        return sNativeSession;
    }

    /** Tells a startup waiting on the game folder that its files are in place; never blocks. */
    public static void startupPreparationRepaired() {
        sStartupGate.repaired();
    }

    public static String getLanguage(Context c) {
        // Defaults to LANG_EN when nothing has been stored.
        return c.getSharedPreferences(PREFS, MODE_PRIVATE).getString(PREF_LANG, LANG_EN);
    }

    public static void setLanguage(Context c, String lang) {
        c.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(PREF_LANG, lang).apply();
    }

    public static int getSubtitleSizeIndex(Context c) {
        // Clamps into 0..2 so the result can index SUB_SCALES: a missing value gives 1 (scale
        // 1.0), a stored 5 reads as 2 and -1 as 0.
        return Math.max(0, Math.min(2,
                c.getSharedPreferences(PREFS, MODE_PRIVATE).getInt(PREF_SUBSCALE, 1)));
    }

    public static void setSubtitleSizeIndex(Context c, int idx) {
        // Clamps before storing, so a request of 3 is saved as 2.
        c.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putInt(PREF_SUBSCALE, Math.max(0, Math.min(2, idx))).apply();
    }

    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these in array order, so dependencies come first and the game's own
        // library last.
        return new String[] {
            "SDL3",
            "SDL3_image",
            "openal",
            "dxvk_d3d9",
            "dxvk_d3d8",
            "main"
        };
    }

    @Override
    protected String getMainFunction() {
        // Name of the entry symbol SDL looks up in the main library to start the engine.
        return "SDL_main";
    }

    /**
     * Launch action that switches on TEST_LOOP mode in detectTestLoopLaunch.
     */
    private static final String ACTION_TEST_LOOP = "com.google.intent.action.TEST_LOOP";
    /**
     * The watcher gives up after 300 s; polling every 5 s, that is at most 60 checks before
     * results are delivered anyway.
     */
    private static final int TEST_LOOP_TIMEOUT_MS = 300_000;
    private static final int TEST_LOOP_POLL_MS = 5_000;
    /**
     * Time finish() gets on the UI thread before the watcher kills the process.
     */
    private static final int TEST_LOOP_EXIT_GRACE_MS = 1_000;
    private static final String TEST_LOOP_RESULT_FILE = "gx-testloop.json";

    /**
     * Both are set only by detectTestLoopLaunch during onCreate; the Uri may stay null, and then
     * no copy is made.
     */
    private boolean mTestLoopMode = false;
    private android.net.Uri mTestLoopResultsUri = null;

    // Choreographer-driven frame ticker; null while stopped.
    private android.view.Choreographer.FrameCallback gxFrameCb;
    // Start of the current foreground run, fed to the rating prompt; 0 when not running.
    private long playStartedMs = 0;
    // True once the rating watch has seen the IN_GAME phase.
    private boolean gxSawInGame = false;
    // Native frame-source probe state, resolved once per process.
    private static boolean gxNativeFramesChecked = false;
    /**
     * Once true, startFrameTicker no longer starts the Choreographer ticker for the rest of the
     * process.
     */
    private static volatile boolean gxNativeFramesActive = false;
    /**
     * elapsedRealtime at probe start; the retry limit and the unproven report both measure from
     * it.
     */
    private static long gxFrameProbeStartedMs = 0;
    /**
     * Timeline: first sample at 45 s, compared 2 s later at 47 s; if unchanged, the next sample is
     * at 57 s, compared at 59 s, and so on until a comparison finds 240 s have passed, which
     * reports frame_source_native_unproven instead of retrying.
     */
    private static final long GX_FRAME_PROBE_DELAY_MS = 45_000;
    private static final long GX_FRAME_PROBE_GAP_MS = 2_000;
    private static final long GX_FRAME_PROBE_RETRY_MS = 10_000;
    private static final long GX_FRAME_PROBE_MAX_MS = 240_000;
    /**
     * Static, so once a prompt has been shown, no later activity in this process asks again.
     */
    private static boolean gxRatingAsked = false;
    private static final long GX_RATING_POLL_MS = 3_000;
    /**
     * Main-looper handler, so the poll runs on the UI thread every GX_RATING_POLL_MS while the
     * activity is resumed.
     */
    private final Handler gxRatingWatch = new Handler(Looper.getMainLooper());
    private final Runnable gxRatingPoll = new Runnable() {
        @Override public void run() {
            try {
                if (!gxRatingAsked) {
                    // Ask for a rating when the main menu comes back after a match.
                    me.obtebex.zh.telemetry.core.Phase phase =
                        me.obtebex.zh.telemetry.core.GxSession.get().lastPhase();
                    // Any IN_GAME sample arms the prompt; other phases are ignored until MAIN_MENU
                    // follows.
                    if (phase == me.obtebex.zh.telemetry.core.Phase.IN_GAME) {
                        gxSawInGame = true;
                    } else if (phase == me.obtebex.zh.telemetry.core.Phase.MAIN_MENU && gxSawInGame) {
                        // Set before asking; reset below if the prompt was not shown.
                        gxRatingAsked = true;
                        // Counts only this foreground run; it is 0 if no start was recorded.
                        long playedMs = playStartedMs > 0
                            ? SystemClock.elapsedRealtime() - playStartedMs : 0;
                        boolean ok = me.obtebex.zh.StoreRating.maybeAskInGame(
                            GameActivity.this, playedMs);
                        // Prompt not shown: clearing both flags means the next full match, IN_GAME
                        // then MAIN_MENU, tries again.
                        if (!ok) {
                            gxRatingAsked = false;
                            gxSawInGame = false;
                        }
                    }
                }
            } catch (Throwable t) {
                // Failures are reported as nonfatal and stop the watch.
                me.obtebex.zh.telemetry.core.GxSession.get()
                    .nonfatal("rating_watch_failed", String.valueOf(t));
                return;
            }
            // Re-arms itself until stopRatingWatch removes it or an exception returns early.
            gxRatingWatch.postDelayed(this, GX_RATING_POLL_MS);
        }
    };
    // Promotes the native frame counter to frame source once it is seen advancing;
    // retries until GX_FRAME_PROBE_MAX_MS has passed, then reports it as unproven.
    private final Handler gxFrameProbe = new Handler(Looper.getMainLooper());
    private final Runnable gxFrameProbeTick = new Runnable() {
        @Override public void run() {
            // First sample; the inner runnable captures it and compares it GX_FRAME_PROBE_GAP_MS
            // later.
            long before = TerminationDetector.nativeFrameCount();
            // A negative count ends the probe for good, since nothing is re-posted.
            if (before < 0) return; // no native counter: the ticker keeps the frames
            gxFrameProbe.postDelayed(new Runnable() {
                @Override public void run() {
                    try {
                        long after = TerminationDetector.nativeFrameCount();
                        // Any increase over the 2 s gap counts as proof, e.g. 900 -> 1020; an
                        // equal or lower count falls through to the retry check.
                        if (after > before) {
                            // Set before the ticker stops, so a later onResume does not restart
                            // it.
                            gxNativeFramesActive = true;
                            TerminationDetector.setFrameSource(FrameStats.SOURCE_NATIVE);
                            stopFrameTicker();
                            long secs = (android.os.SystemClock.elapsedRealtime()
                                - gxFrameProbeStartedMs) / 1000L;
                            Log.i("ObteBex", "GX-TEL: frame source promoted to native ("
                                + before + " -> " + after + ") at t+" + secs + "s");
                            return;
                        }
                        long elapsedMs = android.os.SystemClock.elapsedRealtime()
                            - gxFrameProbeStartedMs;
                        if (elapsedMs < GX_FRAME_PROBE_MAX_MS) {
                            // Retries the whole tick, including a fresh before-sample, not just
                            // the comparison.
                            gxFrameProbe.postDelayed(gxFrameProbeTick, GX_FRAME_PROBE_RETRY_MS);
                            return;
                        }
                        // Past the limit the probe stops and the Java ticker stays the frame
                        // source.
                        me.obtebex.zh.telemetry.core.GxSession.get().nonfatal(
                            "frame_source_native_unproven",
                            "count=" + after + "; waited=" + (elapsedMs / 1000L) + "s"
                        );
                    } catch (Throwable t) {
                        // An exception also ends the probe with no retry.
                        me.obtebex.zh.telemetry.core.GxSession.get()
                            .nonfatal("frame_source_probe_failed", String.valueOf(t));
                    }
                }
            }, GX_FRAME_PROBE_GAP_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Telemetry starts first so the session exists even if later setup fails.
        GxSession.get().phase(Phase.SDL_INIT);
        LogcatPhaseReader.start();
        // Choreographer ticker until native frames are proven.
        startFrameTicker();
        // Only the first onCreate in a process posts the probe; meanwhile the ticker started above
        // counts frames.
        promoteNativeFramesWhenProven();
        RuntimeHealth.start(this);
        me.obtebex.zh.telemetry.probe.GxProbe.engineStarting();

        // A TEST_LOOP launch sets GX_TEST_LOOP before the native code starts;
        // a normal launch is unaffected.
        detectTestLoopLaunch();

        // Runs before super.onCreate, like the environment exports below, so the staged files are
        // in place when SDL starts.
        applyLanguageFiles();
        // Both read the real display size; done before SDL starts the engine.
        exportDisplayResolutionEnv();
        syncOptionsResolution();
        // Set before super.onCreate, so hasNativeSession already reads true while SDL's setup
        // runs.
        sNativeSession = true;
        super.onCreate(savedInstanceState);
        // Assigned only after super.onCreate, so static helpers called during SDL setup see the
        // previous value or null.
        sInstance = this;
        BootChrome.applyImmersive(this);
        try {
            // Right-to-left UI only for Persian; the call is guarded so a link failure cannot stop
            // the activity.
            nativeSetRtlUi(LANG_FA.equals(getLanguage(this)));
        } catch (Throwable t) { Log.e("ObteBex", "nativeSetRtlUi failed", t); }
        // Copies the Tahoma font named by the Persian Language.ini into GameData/fonts when it is
        // missing.
        ensureAssetFont("tahoma.ttf");
        try {
            // Full-size overlay over SDL's layout; on failure sOverlay stays null and
            // dispatchTouchEvent skips it.
            sOverlay = new TouchOverlayView(this);
            mLayout.addView(sOverlay, new FrameLayout.LayoutParams(-1, -1));
        } catch (Throwable t) {
            Log.e("ObteBex", "touch overlay init failed", t);
            sOverlay = null;
        }

        if (mTestLoopMode) {
            // Started last, once the engine is launching, so the watcher waits on the engine's
            // result file.
            startTestLoopWatcher();
        }
    }

    // --- TEST_LOOP ---------------------------------------------------------
    //
    // A TEST_LOOP launch carries action=com.google.intent.action.TEST_LOOP and an
    // optional data Uri for the results. The native side reads GX_TEST_LOOP from
    // the environment; this side waits for the result file, copies it to the Uri
    // and exits. A non-TEST_LOOP launch is a no-op (mTestLoopMode stays false).

    // Reads the launching intent for a TEST_LOOP action + results Uri, and sets
    // GX_TEST_LOOP=1 when detected. Best-effort, never throws.
    private void detectTestLoopLaunch() {
        try {
            Intent intent = getIntent();
            if (intent == null) return;
            // Any other action leaves TEST_LOOP mode off and the environment unchanged.
            if (!ACTION_TEST_LOOP.equals(intent.getAction())) return;
            mTestLoopMode = true;
            mTestLoopResultsUri = intent.getData();
            Log.i("ObteBex", "TEST_LOOP launch: scenario="
                + intent.getIntExtra("scenario", 1) + " resultsUri=" + mTestLoopResultsUri);
            try {
                // overwrite=true replaces any GX_TEST_LOOP value already present.
                android.system.Os.setenv("GX_TEST_LOOP", "1", true);
            } catch (android.system.ErrnoException e) {
                Log.e("ObteBex", "TEST_LOOP setenv failed", e);
            }
        } catch (Throwable t) {
            Log.e("ObteBex", "TEST_LOOP detection failed", t);
        }
    }

    // Polls for gx-testloop.json on app-scoped storage; once it reports done, or
    // the time box elapses, copies it to the intent's results Uri (best-effort)
    // and exits. Runs on a background daemon thread.
    private void startTestLoopWatcher() {
        // Prefers app-scoped external storage and falls back to internal files when it is
        // unavailable (null).
        final java.io.File base = getExternalFilesDir(null);
        final java.io.File resultFile = new java.io.File(
            base != null ? base : getFilesDir(), TEST_LOOP_RESULT_FILE);
        // Polls on its own thread, so sleeping never blocks the UI thread.
        Thread watcher = new Thread(() -> {
            // uptimeMillis does not advance during deep sleep, so device sleep stretches the 300 s
            // box in wall time.
            final long deadline = android.os.SystemClock.uptimeMillis() + TEST_LOOP_TIMEOUT_MS;
            boolean doneByNative = false;
            while (android.os.SystemClock.uptimeMillis() < deadline) {
                try {
                    // Sleeps before each check, so the first check comes 5 s after start.
                    Thread.sleep(TEST_LOOP_POLL_MS);
                } catch (InterruptedException e) {
                    // An interrupt ends waiting early, but results are still delivered and the
                    // process still exits.
                    break;
                }
                if (fileSaysDone(resultFile)) {
                    doneByNative = true;
                    break;
                }
            }
            Log.i("ObteBex", "TEST_LOOP watcher: done=" + doneByNative
                + ", delivering results");
            // Also runs on the timeout path, where a missing file becomes a failure marker.
            deliverTestLoopResults(resultFile);

            // Ask the activity to finish on the UI thread, give it a brief grace
            // period, then hard-exit the process.
            runOnUiThread(this::finish);
            try { Thread.sleep(TEST_LOOP_EXIT_GRACE_MS); } catch (InterruptedException ignored) {}
            // The process ends even if finish() has not completed within the grace period.
            android.os.Process.killProcess(android.os.Process.myPid());
        }, "GxTestLoopWatcher");
        // Daemon, so this thread alone never keeps the VM alive.
        watcher.setDaemon(true);
        watcher.start();
    }

    // True when the result JSON contains the literal "done": true marker.
    // Plain String.contains on "\"done\": true" — no JSONObject parse.
    private static boolean fileSaysDone(java.io.File f) {
        byte[] bytes = readFileBytes(f);
        if (bytes == null) return false;
        // Spacing must match exactly: "done":true without the space does not count.
        return new String(bytes, StandardCharsets.UTF_8).contains("\"done\": true");
    }

    // Reads the whole file into a byte[], or null if missing / unreadable.
    private static byte[] readFileBytes(java.io.File f) {
        // A missing file or a directory gives null, which callers treat as not done or not
        // present.
        if (!f.isFile()) return null;
        try (java.io.InputStream in = new java.io.FileInputStream(f);
             java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            Log.e("ObteBex", "TEST_LOOP result read failed", e);
            return null;
        }
    }

    // Copies the result JSON to the launching intent's data Uri.
    // Best-effort — every failure is logged, never thrown.
    private void deliverTestLoopResults(java.io.File resultFile) {
        // Without a data Uri the result file stays where the engine wrote it.
        if (mTestLoopResultsUri == null) {
            Log.i("ObteBex", "TEST_LOOP: no results Uri (manual launch), skipping copy");
            return;
        }
        byte[] payload = readFileBytes(resultFile);
        if (payload == null) {
            // No result file: deliver a failure marker so the caller still gets a file.
            payload = "{\"done\": false, \"error\": \"timeout\"}\n"
                .getBytes(StandardCharsets.UTF_8);
        }
        // openOutputStream may return null; then nothing is written and nothing is logged.
        try (java.io.OutputStream out = getContentResolver().openOutputStream(mTestLoopResultsUri)) {
            if (out != null) {
                out.write(payload);
                out.flush();
            }
        } catch (Throwable t) {
            Log.e("ObteBex", "TEST_LOOP results copy failed", t);
        }
    }

    public static boolean hasClip(Context c, String id) { return TutorialClipView.clipExists(c, id); }
    private static TutorialClipView sClipView;
    private static TouchOverlayView sOverlay;
    public static void showClip(String idOrPath, String title) {
        // Static entry point usable from any thread; it does nothing before the first onCreate or
        // after onDestroy.
        final GameActivity act = sInstance;
        if (act == null) return;
        act.runOnUiThread(() -> {
            try {
                // Created lazily on first use and reused after that; it is added full size (-1 is
                // MATCH_PARENT) over SDL's layout.
                if (sClipView == null) {
                    sClipView = new TutorialClipView(act);
                    mLayout.addView(sClipView, new FrameLayout.LayoutParams(-1, -1));
                }
                sClipView.show(idOrPath, title);
            } catch (Throwable t) { Log.e("ObteBex", "showClip failed", t); }
        });
    }
    public static void hideClip() {
        // Captures the view now, so the runnable detaches this one even if sClipView changes
        // before it runs.
        final TutorialClipView cv = sClipView;
        final GameActivity act = sInstance;
        if (cv == null || act == null) return;
        act.runOnUiThread(() -> {
            cv.hide();
            try { ViewGroup p = (ViewGroup) cv.getParent(); if (p != null) p.removeView(cv); }
            catch (Throwable t) { /* best-effort detach */ }
            // Cleared on the UI thread; the next showClip builds a fresh view.
            sClipView = null;
        });
    }
    /**
     * Reads the view from the calling thread without posting to the UI thread.
     */
    public static boolean isClipShowing() { return sClipView != null && sClipView.isShowing(); }

    /**
     * Bound to functions in the loaded native libraries; calling one before they load throws
     * UnsatisfiedLinkError.
     */
    public static native void nativeSkipCinematic();
    public static native void nativeSendEscape();
    public static native void nativeSetScrollVector(float dx, float dy);
    public static native boolean nativeIsMainMenuVisible();
    public static native boolean nativeIsCinematicActive();
    public static native boolean nativeIsPauseMenuOpen();
    public static native boolean nativeHasSelection();
    public static native boolean nativeIsInGameplay();
    public static native float nativeControlBarTopFrac();
    public static native boolean nativeHasCancellableState();
    public static native void nativeSendCancel();
    public static native void nativeSetRtlUi(boolean rtl);
    public static native String nativeGetCoachState();
    public static native boolean nativeConsumeComingSoon();
    public static native String nativeGetOptionsOverlay();

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies immersive mode each time the window regains focus.
        if (hasFocus) BootChrome.applyImmersive(this);
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) sInstance = null;
        // A clip view of this activity goes with it; the next clip gets a view in the new layout.
        if (sClipView != null && sClipView.getContext() == this) { sClipView.hide(); sClipView = null; }
        // Cleared before SDL teardown, so hasNativeSession reads false while super.onDestroy runs.
        sNativeSession = false;
        // Stop telemetry bound to this activity before SDLActivity tears it down.
        gxFrameProbe.removeCallbacksAndMessages(null);
        stopFrameTicker();
        LogcatPhaseReader.stop();
        TerminationDetector.shutdown();
        // Only a finishing activity counts as a clean exit.
        if (isFinishing()) {
            GxSession.get().phase(Phase.SHUTDOWN);
            GxSession.get().markCleanExit();
        }
        // super.onDestroy runs last, after all telemetry above has stopped.
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TerminationDetector.setForeground(true);
        FrameStats.onForegrounded();
        // Start of this foreground run; onPause credits the elapsed time and resets it.
        playStartedMs = SystemClock.elapsedRealtime();
        // Does nothing when native frames own the counter or a ticker is already running.
        startFrameTicker();
        startRatingWatch();
    }

    @Override
    protected void onPause() {
        TerminationDetector.setForeground(false);
        // Flush frame state before the telemetry writer stops.
        TerminationDetector.publishFrames();
        FrameStats.onBackgrounded();
        GxSession.get().flushAsync();
        // Credit this foreground run to the rating policy.
        if (playStartedMs > 0) {
            me.obtebex.zh.StoreRating.notePlayed(this,
                SystemClock.elapsedRealtime() - playStartedMs);
            playStartedMs = 0;
        }
        RuntimeHealth.publish();
        me.obtebex.zh.telemetry.net.GxUploader.onSessionEnd(this);
        stopRatingWatch();
        stopFrameTicker();
        // super.onPause runs last, after telemetry has been flushed.
        super.onPause();
    }

    private void startRatingWatch() {
        // Removing first keeps at most one poll queued even if onResume runs twice.
        gxRatingWatch.removeCallbacks(gxRatingPoll);
        gxRatingWatch.postDelayed(gxRatingPoll, GX_RATING_POLL_MS);
    }

    private void stopRatingWatch() {
        gxRatingWatch.removeCallbacks(gxRatingPoll);
    }

    /**
     * Starts the native frame-source probe once per process. The Choreographer
     * ticker stays in place until native frames are seen advancing.
     */
    private void promoteNativeFramesWhenProven() {
        // Static flag, so the probe runs once per process, not once per activity.
        if (gxNativeFramesChecked) {
            return;
        }
        gxNativeFramesChecked = true;
        gxFrameProbeStartedMs = android.os.SystemClock.elapsedRealtime();
        gxFrameProbe.postDelayed(gxFrameProbeTick,
            GX_FRAME_PROBE_DELAY_MS);
    }

    /**
     * Feeds TerminationDetector's frame counter from Choreographer callbacks on
     * the UI thread, unless native frames already own it.
     */
    private void startFrameTicker() {
        // Native frames own the counter, so the Java ticker stays off.
        if (gxNativeFramesActive) {
            return;
        }
        // A ticker is already posted; a second one would count each frame twice.
        if (gxFrameCb != null) {
            return;
        }
        TerminationDetector.setFrameSource(FrameStats.SOURCE_JAVA);
        gxFrameCb = new android.view.Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                TerminationDetector.frameTick();
                // Re-posts only while it is still the current callback, so stopFrameTicker or a
                // newer ticker ends this chain.
                if (gxFrameCb == this) {
                    android.view.Choreographer.getInstance().postFrameCallback(this);
                }
            }
        };
        try {
            android.view.Choreographer.getInstance().postFrameCallback(gxFrameCb);
        } catch (Throwable t) {
            // Telemetry must never break the game.
            gxFrameCb = null;
            GxSession.get().nonfatal("frame_ticker_failed", String.valueOf(t));
        }
    }

    private void stopFrameTicker() {
        android.view.Choreographer.FrameCallback cb = gxFrameCb;
        gxFrameCb = null; // the doFrame re-post loop tests this before re-arming
        if (cb != null) {
            try {
                // Also drops a callback already queued for the next frame.
                android.view.Choreographer.getInstance().removeFrameCallback(cb);
            } catch (Throwable ignored) {}
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // The overlay sees every touch before SDL's normal dispatch, whose result is returned
        // unchanged.
        if (sOverlay != null) {
            sOverlay.notifyExternalTouch();
            sOverlay.observeTouch(e);
        }
        return super.dispatchTouchEvent(e);
    }

    private int[] realDisplaySizeLandscape() {
        try {
            int w, h;
            // API 30 and later use the current window bounds; older versions read the display's
            // real metrics.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                android.graphics.Rect r = getWindowManager().getCurrentWindowMetrics().getBounds();
                w = r.width(); h = r.height();
            } else {
                DisplayMetrics m = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getRealMetrics(m);
                w = m.widthPixels; h = m.heightPixels;
            }
            // A non-positive size gives null, so callers skip exporting and patching.
            if (w <= 0 || h <= 0) return null;
            // E.g. a portrait reading of 1080 x 2400 becomes {2400, 1080}.
            if (h > w) { int t = w; w = h; h = t; } // normalize landscape (w >= h)
            return new int[] { w, h };
        } catch (Throwable t) {
            Log.e("ObteBex", "realDisplaySizeLandscape failed", t);
            return null;
        }
    }

    // Exports the real landscape display size as GX_DISPLAY_RES for the native side.
    private void exportDisplayResolutionEnv() {
        try {
            int[] res = realDisplaySizeLandscape();
            if (res == null) return;
            // Width, a space, then height, e.g. "2400 1080"; overwrites any earlier value.
            android.system.Os.setenv("GX_DISPLAY_RES", res[0] + " " + res[1], true);
            Log.i("ObteBex", "GX_DISPLAY_RES=" + res[0] + " " + res[1]);
        } catch (Throwable t) {
            Log.e("ObteBex", "exportDisplayResolutionEnv failed", t);
        }
    }

    // Keeps the Resolution line of GameData/Options.ini equal to the real landscape
    // display size, appending it when missing. Does nothing if the file is absent.
    private void syncOptionsResolution() {
        try {
            java.io.File base = getExternalFilesDir(null);
            // Unlike language and font staging, there is no internal-storage fallback: without
            // external files there is nothing to patch.
            if (base == null) return;
            java.io.File optionsIni = new java.io.File(new java.io.File(base, "GameData"), "Options.ini");
            if (!optionsIni.isFile()) return;
            int[] res = realDisplaySizeLandscape();
            if (res == null) return;
            int w = res[0];
            int h = res[1];
            List<String> lines = new ArrayList<>();
            BufferedReader br = new BufferedReader(new FileReader(optionsIni));
            String line;
            boolean found = false;
            boolean changed = false;
            try {
                while ((line = br.readLine()) != null) {
                    // Matches every line whose trimmed text starts with resolution in any case; on
                    // a 2400 x 1080 screen, "  resolution=1920 1080" becomes "Resolution = 2400
                    // 1080".
                    if (line.trim().toLowerCase(Locale.ROOT).startsWith("resolution")) {
                        found = true;
                        String replacement = "Resolution = " + w + " " + h;
                        if (!line.equals(replacement)) {
                            line = replacement;
                            changed = true;
                        }
                    }
                    // Other lines are kept exactly as read.
                    lines.add(line);
                }
            } finally {
                br.close();
            }
            if (!found) { // append when missing
                lines.add("Resolution = " + w + " " + h);
                changed = true;
            }
            // The file already matches, so nothing is written.
            if (!changed) return;

            // Atomic in-place rewrite: write a temp, rename over (never truncate the live file).
            java.io.File tmp = new java.io.File(optionsIni.getPath() + ".tmp");
            try (java.io.PrintWriter pw = new java.io.PrintWriter(tmp)) {
                for (String l : lines) pw.println(l);
            }
            // On failure the temp file is deleted and the original stays untouched.
            if (!tmp.renameTo(optionsIni)) {
                tmp.delete();
                Log.w("ObteBex", "Options.ini resolution patch: rename failed");
                return;
            }
            Log.i("ObteBex", "Options.ini resolution synced to display: " + w + "x" + h);
        } catch (Throwable t) {
            Log.e("ObteBex", "syncOptionsResolution failed", t);
        }
    }

    private void applyLanguageFiles() {
        try {
            java.io.File base = getExternalFilesDir(null);
            if (base == null) base = getFilesDir();
            java.io.File dataDir = new java.io.File(base, "GameData/Data");
            // Both override files live in the English folder; for Persian they are filled from the
            // Persian folder, otherwise removed.
            java.io.File enDir = new java.io.File(dataDir, "English");
            java.io.File engCsf = new java.io.File(enDir, "generals.csf");
            java.io.File engLang = new java.io.File(enDir, "Language.ini");

            String lang = getLanguage(this);
            // Any language except LANG_FA, unknown values included, removes the overrides; a
            // failed delete is logged and does not stop the other.
            if (!LANG_FA.equals(lang)) {
                if (engCsf.exists() && !engCsf.delete())
                    Log.w("ObteBex", "could not delete " + engCsf);
                if (engLang.exists() && !engLang.delete())
                    Log.w("ObteBex", "could not delete " + engLang);
                return;
            }

            java.io.File faDir = new java.io.File(dataDir, "Persian");
            // Does nothing if the Persian csf is absent; otherwise copies it unless the English
            // copy already has the same length.
            copyIfDifferent(new java.io.File(faDir, "generals.csf"), engCsf);
            // Language.ini is rebuilt from the current subtitle size on each launch;
            // writeStringFile skips the write when the byte counts match.
            writeStringFile(engLang, buildPersianLanguageIni(SUB_SCALES[getSubtitleSizeIndex(this)]));
        } catch (Throwable e) {
            Log.e("ObteBex", "applyLanguageFiles failed", e);
        }
    }

    private static String buildPersianLanguageIni(float s) {
        // Each size has a floor of 7: scale 0.85 gives sub 10, cap 9 (8.5 rounds up) and tip 7
        // (6.8 rounds to 7); scale 1.3 gives 16, 13 and 10.
        int sub = Math.max(7, Math.round(12 * s));
        int cap = Math.max(7, Math.round(10 * s));
        int tip = Math.max(7, Math.round(8 * s));
        return "Language\n"
            + "  UnicodeFontName = \"Tahoma\"\n"
            + "  MilitaryCaptionSpeed = 1\n"
            + "  CopyrightFont = Courier 12 Yes\n"
            + "  MessageFont = Arial " + cap + " Yes\n"
            + "  MilitaryCaptionTitleFont = \"Courier New\" " + sub + " Yes\n"
            + "  MilitaryCaptionFont = \"Courier New\" " + sub + " No\n"
            + "  MilitaryCaptionDelayMS = 750\n"
            + "  SuperweaponCountdownNormalFont = Arial 10 No\n"
            + "  SuperweaponCountdownReadyFont = Arial 10 Yes\n"
            + "  NamedTimerCountdownNormalFont = Arial 10 No\n"
            + "  NamedTimerCountdownReadyFont = Arial 10 No\n"
            + "  DrawableCaptionFont = Arial 10 No\n"
            + "  DefaultWindowFont = \"Times New Roman\" 14 No\n"
            + "  DefaultDisplayStringFont = \"Times New Roman\" 12 No\n"
            + "  TooltipFontName = Arial " + tip + " No\n"
            + "  NativeDebugDisplay = FixedSys 8 No\n"
            + "  DrawGroupInfoFont = Arial 10 No\n"
            + "  CreditsTitleFont = Arial 22 No\n"
            + "  CreditsMinorTitleFont = Arial 16 Yes\n"
            + "  CreditsNormalFont = Arial 14 No\n"
            + "  ResolutionFontAdjustment = 0.7\n"
            + "End\n";
    }

    private static void writeStringFile(java.io.File dst, String content) throws IOException {
        // Encoded as US-ASCII; the length check below compares this byte count.
        byte[] bytes = content.getBytes(StandardCharsets.US_ASCII);
        // An existing file of the same length is kept without comparing contents; switching scale
        // 0.85 to 1.0 turns cap 9 into 10, changing the length by one and forcing a rewrite.
        if (dst.isFile() && dst.length() == bytes.length) return;
        java.io.File dstDir = dst.getParentFile();
        // If the folder cannot be created, it returns without writing or throwing.
        if (dstDir != null && !dstDir.isDirectory() && !dstDir.mkdirs()) return;
        // Writes a .part file and renames it over dst, so a partial write never replaces the
        // existing file.
        java.io.File tmp = new java.io.File(dst.getPath() + ".part");
        try (java.io.OutputStream out = new java.io.FileOutputStream(tmp)) {
            out.write(bytes);
        }
        // A failed rename throws up to applyLanguageFiles, which logs it.
        if (!tmp.renameTo(dst)) throw new IOException("rename failed: " + dst);
    }

    private static void copyIfDifferent(java.io.File src, java.io.File dst) throws IOException {
        if (!src.isFile()) return;
        // Same length is taken as same content; only a size change triggers the copy.
        if (dst.isFile() && dst.length() == src.length()) return;
        java.io.File dstDir = dst.getParentFile();
        if (dstDir != null && !dstDir.isDirectory() && !dstDir.mkdirs()) return;
        java.io.File tmp = new java.io.File(dst.getPath() + ".part");
        try (java.io.InputStream in = new java.io.FileInputStream(src);
             java.io.OutputStream out = new java.io.FileOutputStream(tmp)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        if (!tmp.renameTo(dst)) throw new IOException("rename failed: " + dst);
        Log.i("ObteBex", "language override staged: " + dst);
    }

    private void ensureAssetFont(String fileName) {
        try {
            java.io.File base = getExternalFilesDir(null);
            if (base == null) base = getFilesDir();
            java.io.File fontsDir = new java.io.File(base, "GameData/fonts");
            java.io.File out = new java.io.File(fontsDir, fileName);
            // length() is 0 for a missing file, so missing and empty files are both copied again,
            // and any non-empty file is kept.
            if (out.length() > 0) return;
            if (!fontsDir.isDirectory() && !fontsDir.mkdirs()) return;
            // Source is the asset fonts folder; it is written directly to the target, with no temp
            // file.
            try (java.io.InputStream in = getAssets().open("fonts/" + fileName);
                 java.io.OutputStream os = new java.io.FileOutputStream(out)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            }
            Log.i("ObteBex", "staged font " + out);
        } catch (Throwable t) {
            Log.e("ObteBex", "font staging failed: " + fileName, t);
        }
    }
}
