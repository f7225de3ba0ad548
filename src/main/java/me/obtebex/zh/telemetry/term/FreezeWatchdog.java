/*
 * Runs a low-priority daemon thread that polls frame progress and the session phase once a second
 * and turns a lack of progress into telemetry. A stall past its threshold while the process is
 * using CPU is reported once as a spin. A stall without CPU use goes to capture(), which confirms
 * the app is visible, writes a thread-dump sidecar and sets a termination block. If progress
 * resumes the block is withdrawn, and if the stall outlasts confirmMs after capture the session
 * ends HUNG. Progress after that is recorded as a wrong verdict and ends the loop. Frame stats are
 * published every 30 s and on stop().
 */
package me.obtebex.zh.telemetry.term;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.LinkedHashMap;

import me.obtebex.zh.telemetry.core.GxJson;
import me.obtebex.zh.telemetry.core.GxSession;
import me.obtebex.zh.telemetry.core.Phase;
import me.obtebex.zh.telemetry.core.SessionState;

public final class FreezeWatchdog {

    private static final String TAG = "GxTel/Term";

    /**
     * stallMs applies once frames are counted in MAIN_MENU or IN_GAME, and bootStallMs applies
     * otherwise. confirmMs is the wait from capture to the HUNG verdict.
     */
    public static final long DEFAULT_STALL_MS     = 10_000L;
    public static final long DEFAULT_BOOT_STALL_MS = 120_000L;
    public static final long DEFAULT_CONFIRM_MS   = 20_000L;

    private static final long POLL_MS              = 1_000L;
    private static final long FRAMES_PUBLISH_MS    = 30_000L;
    private static final long IMPORTANCE_DEADLINE_MS = 1_000L;

    /**
     * Taken in cpuIsBusy as the number of ticks per second in the values from
     * ThreadDump.processCpuTicks.
     */
    private static final long CLK_TCK = 100L;
    /**
     * A stall is counted as busy when the process used at least this share of one CPU's ticks over
     * the stalled time.
     */
    private static final long LIVE_CPU_PERCENT = 50L;

    private static volatile long   stallMs     = DEFAULT_STALL_MS;
    private static volatile long   bootStallMs = DEFAULT_BOOT_STALL_MS;
    private static volatile long   confirmMs   = DEFAULT_CONFIRM_MS;
    private static volatile boolean foreground = true;

    private static volatile boolean stopRequested;
    private static volatile Thread  thread;

    /**
     * Limits spin reporting to one report per stall. It is cleared on progress, or when the
     * detection gate closes.
     */
    private static volatile boolean busyStallReported;
    private static volatile boolean sourceComplaintMade;

    private FreezeWatchdog() {}

    /**
     * Non-positive thresholds are ignored. A confirm window of 0 is accepted, and then the first
     * poll after a capture closes the session as hung.
     */
    public static void configure(long thresholdMs, long bootThresholdMs, long confirmWindowMs) {
        if (thresholdMs > 0L) stallMs = thresholdMs;
        if (bootThresholdMs > 0L) bootStallMs = bootThresholdMs;
        if (confirmWindowMs >= 0L) confirmMs = confirmWindowMs;
    }

    /**
     * Synchronized with stop(), and it does nothing while a thread is already recorded.
     */
    public static synchronized void start(Context context) {
        try {
            if (thread != null) return;
            // Prefers the application context, falling back to the given one when that is null.
            final Context ctx = context == null ? null : context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            stopRequested = false;
            Thread t = new Thread(() -> loop(ctx), "gxtel-watchdog");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            thread = t;
        } catch (Throwable t) {
            Log.w(TAG, "watchdog start failed", t);
            GxSession.get().nonfatal("watchdog_unavailable",
                    "watchdog thread not started: " + t.getClass().getSimpleName());
        }
    }

    /**
     * The interrupt wakes the loop's sleep so it returns at once. The final frame publish runs on
     * the caller's thread.
     */
    public static synchronized void stop() {
        try {
            stopRequested = true;
            Thread t = thread;
            thread = null;
            if (t != null) t.interrupt();
            publishFrames();
        } catch (Throwable t) {
            Log.w(TAG, "watchdog stop failed", t);
        }
    }

    public static void setForeground(boolean fg) {
        foreground = fg;
    }

    public static void publishFrames() {
        try {
            LinkedHashMap<String, Object> frames = FrameStats.snapshot();
            if (frames != null) GxSession.get().setFrames(frames);
        } catch (Throwable t) {
            Log.w(TAG, "publishFrames failed", t);
        }
    }

    private static void loop(Context ctx) {
        // elapsedRealtime keeps counting through deep sleep, unlike the uptimeMillis clock used by
        // FrameStats.
        long lastPublish = android.os.SystemClock.elapsedRealtime();
        long lastSeen = lastPublish;
        long lastCpu = ThreadDump.processCpuTicks();
        // totalTicks() never returns a negative value, so the first poll always takes the progress
        // branch and sets the baselines.
        long lastTotal = -1L;
        Phase lastPhase = livePhase();
        // set once the record has been closed hung; any later progress proves that verdict wrong
        boolean inFreeze = false;
        boolean captured = false;
        long capturedAt = 0L;
        while (!stopRequested) {
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return;
            }
            if (stopRequested) break;
            try {
                long now = android.os.SystemClock.elapsedRealtime();
                long total = FrameStats.totalTicks();
                Phase phase = livePhase();
                // Progress means the tick count or the session phase changed since the last poll.
                if (total != lastTotal || phase != lastPhase) {
                    if (inFreeze) {
                        boolean advanced = total != lastTotal;
                        long gapMs = now - lastSeen;
                        noteFalseHung(gapMs, advanced, total, phase);
                        // Ends the watchdog thread once the wrong hung verdict has been recorded.
                        return;
                    }
                    if (captured) {
                        withdraw(now - lastSeen);
                        captured = false;
                    }
                    if (busyStallReported) {
                        noteBusyStallEnded(now - lastSeen);
                        busyStallReported = false;
                    }
                    // Restarts the CPU baseline so cpuIsBusy measures only the next stall.
                    lastCpu = ThreadDump.processCpuTicks();
                    lastPhase = phase;
                    lastSeen = now;
                    lastTotal = total;
                } else if (!inFreeze) {
                    long stalled = now - lastSeen;
                    boolean measuring = total > 0L;
                    // For example, with frames counted during IN_GAME the limit is 10000 ms, and
                    // before the first frame it is 120000 ms.
                    long threshold = shortThresholdApplies(measuring, phase) ? stallMs : bootStallMs;
                    boolean busy = cpuIsBusy(lastCpu, stalled);
                    // Detection needs the app in the foreground and not shutting down. Without
                    // counted frames it also needs a readable declared source and a phase at or
                    // past SDL_INIT.
                    if (foreground && phase != Phase.SHUTDOWN && (measuring || bootPathArmed())
                            && (measuring || pastSdlInit())) {
                        if (busy) {
                            // Busy stalls are reported only under the short threshold, so a
                            // CPU-heavy boot or load is never flagged. After a capture, a busy
                            // poll takes this branch and delays the close.
                            if (!busyStallReported && shortThresholdApplies(measuring, phase)
                                    && stalled >= threshold) {
                                busyStallReported = true;
                                noteBusyStall(stalled, phase);
                            }
                        } else if (!captured && stalled >= threshold) {
                            if (capture(stalled, measuring, ctx)) {
                                captured = true;
                                capturedAt = now;
                            } else {
                                // The stall was in the background, so the baselines are reset and
                                // a full threshold must pass again.
                                lastCpu = ThreadDump.processCpuTicks();
                                lastSeen = now;
                            }
                        } else if (captured && now - capturedAt >= confirmMs) {
                            closeAsHung(stalled);
                            inFreeze = true;
                        }
                    } else {
                        // While the gate is closed, the stall clock keeps restarting, so time in
                        // the background or during shutdown never counts toward a freeze.
                        lastCpu = ThreadDump.processCpuTicks();
                        busyStallReported = false;
                        lastSeen = now;
                    }
                }
                // Runs every 30 s in every state, including after the hung verdict.
                if (now - lastPublish >= FRAMES_PUBLISH_MS) {
                    lastPublish = now;
                    publishFrames();
                }
            } catch (Throwable t) {
                Log.w(TAG, "watchdog iteration failed", t);
            }
        }
    }

    private static Phase livePhase() {
        try {
            // A null phase on failure still compares as a change against a real phase.
            return GxSession.get().lastPhase();
        } catch (Throwable t) {
            return null;
        }
    }

    private static void noteBusyStall(long stalledMs, Phase phase) {
        try {
            String detail = "render stalled " + stalledMs + " ms at " + phase
                    + " with CPU BUSY (spin, not a block); threads="
                    + ThreadDump.stateCensus() + "; cpu_ticks=" + ThreadDump.processCpuTicks();
            Log.w(TAG, "GX-TEL: " + detail);
            GxSession.get().nonfatal("watchdog_spin", detail);
        } catch (Throwable t) {
            Log.w(TAG, "could not record a busy stall", t);
        }
    }

    private static void noteBusyStallEnded(long ms) {
        try {
            GxSession.get().nonfatal("watchdog_spin_recovered",
                    "frames resumed after " + ms + " ms of CPU-busy stall");
        } catch (Throwable t) {
            Log.w(TAG, "could not record a busy-stall recovery", t);
        }
    }

    private static boolean shortThresholdApplies(boolean measuring, Phase phase) {
        return measuring && (phase == Phase.MAIN_MENU || phase == Phase.IN_GAME);
    }

    /**
     * Returns false for SOURCE_NONE and for an unreadable declared source. The unreadable case is
     * reported once per process through the static flag.
     */
    private static boolean bootPathArmed() {
        if (FrameStats.source() == FrameStats.SOURCE_NONE) return false;
        if (FrameStats.sourceObservable()) return true;
        if (!sourceComplaintMade) {
            sourceComplaintMade = true;
            try {
                GxSession.get().nonfatal("frame_source_unreadable",
                        "a frame tick source was declared but cannot be read from Java (libgxtel.so loaded="
                                + GxNative.isLoaded()
                                + "); the boot-stall freeze detector is disabled for this session rather than calling it hung");
            } catch (Throwable t) {
                Log.w(TAG, "could not record frame_source_unreadable", t);
            }
        }
        return false;
    }

    /**
     * Returns false for a missing baseline, a stall under one poll, or an unreadable or backward
     * counter. For a 10000 ms stall the budget is 10000*50*100/(1000*100) = 500 ticks.
     */
    private static boolean cpuIsBusy(long ticksAtStallStart, long stalledMs) {
        if (ticksAtStallStart < 0L || stalledMs < POLL_MS) return false;
        long now = ThreadDump.processCpuTicks();
        if (now < 0L) return false;
        long delta = now - ticksAtStallStart;
        if (delta < 0L) return false;
        long busyTickBudget = stalledMs * LIVE_CPU_PERCENT * CLK_TCK / (POLL_MS * 100L);
        return delta >= busyTickBudget;
    }

    private static boolean pastSdlInit() {
        try {
            Phase p = GxSession.get().lastPhase();
            // Relies on the Phase declaration order, with every phase after SDL_INIT counting as
            // past it.
            return p != null && p.ordinal() >= Phase.SDL_INIT.ordinal();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Checks the process importance on a separate thread and waits at most IMPORTANCE_DEADLINE_MS.
     * A value no higher than IMPORTANCE_VISIBLE counts as foreground. On a failure or timeout it
     * falls back to the lifecycle flag.
     */
    private static boolean confirmForeground(final Context ctx) {
        if (ctx == null) return foreground;
        final boolean[] answer = { true };
        final boolean[] answered = { false };
        try {
            Thread importance = new Thread(() -> {
                try {
                    ActivityManager.RunningAppProcessInfo info =
                            new ActivityManager.RunningAppProcessInfo();
                    ActivityManager.getMyMemoryState(info);
                    // Both arrays are guarded by answer's monitor, so the waiting thread sees the
                    // flag and the value together.
                    synchronized (answer) {
                        answer[0] = info.importance
                                <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
                        answered[0] = true;
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "importance check failed; trusting the lifecycle flag", t);
                }
            }, "gxtel-importance");
            importance.setDaemon(true);
            importance.start();
            // The bounded join keeps a blocked system call from holding up the watchdog loop.
            importance.join(IMPORTANCE_DEADLINE_MS);
        } catch (Throwable t) {
            Log.w(TAG, "importance check not run; trusting the lifecycle flag", t);
            return foreground;
        }
        synchronized (answer) {
            if (!answered[0]) {
                Log.w(TAG, "importance check did not answer in "
                        + IMPORTANCE_DEADLINE_MS + " ms; trusting the lifecycle flag");
                return foreground;
            }
            return answer[0];
        }
    }

    /**
     * Thread state is gathered before the foreground check, which can take up to a second. A false
     * return means the stall happened in the background, and nothing is recorded.
     */
    private static boolean capture(long stalledMs, boolean measuring, Context ctx) {
        GxSession session = GxSession.get();
        String census = ThreadDump.stateCensus();
        String phaseName = String.valueOf(session.lastPhase());
        String procThreads = ThreadDump.procThreads();
        String javaThreads = ThreadDump.javaThreads();
        long framesAtFreeze = FrameStats.totalTicks();

        if (!confirmForeground(ctx)) {
            Log.i(TAG, "stall of " + stalledMs + " ms while not foregrounded; not a freeze");
            return false;
        }

        String what = (measuring ? "render loop" : "no first frame")
                + " stalled " + stalledMs + " ms at " + phaseName + "; " + census;
        Log.w(TAG, "FREEZE: " + what);
        session.nonfatal("watchdog_stall", what);

        String ref = null;
        try {
            File dir = session.sessionDir();
            // The sidecar is written only when the session has a directory. If the write fails,
            // tombstone_ref stays null and the failure is noted as a nonfatal.
            if (dir != null) {
                StringBuilder sidecar = new StringBuilder(8 * 1024)
                        .append("gxtel freeze capture\n")
                        .append("pid ").append(android.os.Process.myPid()).append('\n')
                        .append("t_ms ").append(session.nowMs()).append('\n')
                        .append("last_phase ").append(phaseName).append('\n')
                        .append("stalled_ms ").append(stalledMs).append('\n')
                        .append("cpu_ticks ").append(ThreadDump.processCpuTicks()).append('\n')
                        .append("frames ").append(framesAtFreeze).append('\n')
                        .append("\n--- /proc/self/task/*/stat ---\n").append(procThreads).append('\n')
                        .append("--- jvm threads ---\n")
                        .append(javaThreads == null ? "(unavailable)\n" : javaThreads);
                boolean wrote = Sidecar.writeGz(dir, "threads.txt.gz", sidecar.toString());
                if (wrote) {
                    ref = "threads.txt.gz";
                } else {
                    session.nonfatal("tombstone_capture_failed",
                            "threads.txt.gz could not be written for a confirmed freeze");
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "freeze sidecar failed", t);
            session.nonfatal("tombstone_capture_failed",
                    "freeze capture threw " + t.getClass().getSimpleName());
        }

        LinkedHashMap<String, Object> termination = GxJson.terminationSkeleton();
        termination.put("description", "watchdog: " + what);
        termination.put("detected_by", "watchdog");
        termination.put("java_stack", javaThreads);
        termination.put("tombstone_ref", ref);
        // The termination block and fresh frame stats are in the session before the bounded flush
        // of up to 2000 ms.
        session.setTermination(termination);
        publishFrames();
        session.flushBlocking(2000);
        return true;
    }

    /**
     * Called once the record was already closed HUNG. It records the wrong verdict as both an
     * event and a nonfatal, then flushes.
     */
    private static void noteFalseHung(long gapMs, boolean framesAdvanced,
                                      long framesNow, Phase phaseNow) {
        try {
            GxSession session = GxSession.get();
            String what = (framesAdvanced ? "frames resumed" : "the phase advanced")
                    + " " + gapMs + " ms after the record was closed hung"
                    + " (frames=" + framesNow + ", phase=" + phaseNow
                    + "); the hung verdict is wrong and the session continued";
            Log.w(TAG, what);
            session.event('E', "gxtel", what);
            session.nonfatal("watchdog_hung_recovered", what);
            session.flushBlocking(2000);
        } catch (Throwable t) {
            Log.w(TAG, "noteFalseHung failed", t);
        }
    }

    private static void withdraw(long stalledMs) {
        try {
            Log.i(TAG, "freeze recovered after " + stalledMs + " ms; withdrawing termination block");
            GxSession s = GxSession.get();
            s.event('W', "gxtel", "freeze recovered after " + stalledMs + " ms");
            // Setting null clears the termination block that capture() set.
            s.setTermination(null);
        } catch (Throwable t) {
            Log.w(TAG, "withdraw failed", t);
        }
    }

    /**
     * Publishes frames before end(HUNG) so the closed record carries the latest stats.
     */
    private static void closeAsHung(long stalledMs) {
        try {
            Log.w(TAG, "freeze confirmed after " + stalledMs + " ms; state=hung");
            GxSession s = GxSession.get();
            publishFrames();
            s.end(SessionState.HUNG);
            s.flushBlocking(2000);
        } catch (Throwable t) {
            Log.w(TAG, "closeAsHung failed", t);
        }
    }
}
