package me.obtebex.zh.telemetry.term;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.RandomAccessFile;

import me.obtebex.zh.telemetry.core.GxSession;

/**
 * Runtime-health observation: memory peak, frame stalls, and thermal state.
 *
 * Everything emitted is an aggregate measurement (sizes, counts, enum status):
 * no content and no identity.
 *
 * Every entry point absorbs its own Throwable, and the cost is bounded: one
 * sample per {@link #SAMPLE_MS}, a /proc read and a frame-counter read, with no
 * flush of its own.
 */
public final class RuntimeHealth {

    private static final String TAG = "GxTel/Health";

    /** Sampling period. */
    private static final long SAMPLE_MS = 20_000L;
    private static final long STALL_MS = 250L;

    /**
     * thread doubles as the started flag; start() returns early while it is non-null.
     */
    private static HandlerThread thread;
    private static Handler handler;

    // Native frame counter seen at the previous sample.
    private static long lastFrameCount = -1;
    // Memory peak (RSS, kB) and stall total since arming, for the session aggregate.
    private static long peakRssKb = 0;
    private static int stalls = 0;
    private static long startedAtMs;
    // Thermal state aggregate: the worst severity seen this session.
    private static int worstThermal = -1;
    private static PowerManager powerManager;
    private static PowerManager.OnThermalStatusChangedListener thermalListener;
    // Whether frame progress has been seen at all; stalls only count after that.
    private static boolean everRendered = false;

    private RuntimeHealth() {
    }

    public static synchronized void start(Context context) {
        if (thread != null) return;
        try {
            startedAtMs = SystemClock.elapsedRealtime();
            // A start after stop() observes afresh: no peak, stall or frame baseline carries over.
            lastFrameCount = -1; peakRssKb = 0; stalls = 0; worstThermal = -1; everRendered = false;
            thread = new HandlerThread("gxtel-health", Thread.MIN_PRIORITY);
            thread.start();
            handler = new Handler(thread.getLooper());
            // The first sample runs one full period after start, and sample() then reposts itself.
            handler.postDelayed(RuntimeHealth::sample, SAMPLE_MS);
            armThermal(context);
        } catch (Throwable t) {
            // Failing to start observation is itself reported as one bounded line.
            Log.w(TAG, "start failed", t);
            GxSession.get().nonfatal("gx_health_unavailable", String.valueOf(t));
        }
    }

    /** Record the session memory/thermal aggregate (call before end()). */
    public static synchronized void publish() {
        try {
            // The peak is kept in kB and shown in whole MB. For example, 524288 kB after 600 s
            // reads "peak_rss=512MB over 600s".
            if (peakRssKb > 0) {
                GxSession.get().nonfatal("gx_mem_peak",
                        "peak_rss=" + (peakRssKb / 1024) + "MB over "
                                + ((SystemClock.elapsedRealtime() - startedAtMs) / 1000) + "s");
            }
            // worstThermal starts at -1. With no thermal listener (below API 29, or no
            // PowerManager) nothing is sent, and status NONE is never sent.
            if (worstThermal > PowerManager.THERMAL_STATUS_NONE) {
                GxSession.get().nonfatal("gx_thermal",
                        "worst=" + thermalName(worstThermal) + " (" + worstThermal + ")");
            }
        } catch (Throwable t) {
            Log.w(TAG, "publish failed", t);
        }
    }

    public static synchronized void stop() {
        try {
            // The aggregate is recorded on every stop, in addition to any earlier explicit
            // publish().
            publish();
            if (handler != null) handler.removeCallbacksAndMessages(null);
            // Retract the OS thermal subscription so a stopped observer does not
            // leave a listener registered.
            if (powerManager != null && thermalListener != null
                    && Build.VERSION.SDK_INT >= 29) {
                powerManager.removeThermalStatusListener(thermalListener);
            }
            if (thread != null) thread.quitSafely();
        } catch (Throwable ignored) {
            // best-effort teardown
        } finally {
            // Clearing handler also ends the sampling loop, because sample() reposts only while
            // handler is non-null.
            thread = null;
            handler = null;
            thermalListener = null;
            powerManager = null;
        }
    }

    private static synchronized void sample() {
        try {
            long rss = rssKb();
            if (rss > peakRssKb) peakRssKb = rss;

            long frames = TerminationDetector.nativeFrameCount();
            // The first readable count only sets the baseline. A negative count means the counter
            // is unavailable, and it is neither compared nor stored.
            if (frames >= 0 && lastFrameCount >= 0) {
                long delta = frames - lastFrameCount;
                if (delta > 0) everRendered = true;
                // Stalls count only after some progress has been seen, so time before the first
                // rendered frame is never counted. With the 20 s period, the first stall seen 140
                // s after start reports "no frames for 20s at t+140s; stalls=1".
                if (delta == 0 && everRendered) {
                    // No frame progress across a whole period after rendering
                    // began.
                    stalls++;
                    long at = (SystemClock.elapsedRealtime() - startedAtMs) / 1000;
                    GxSession.get().nonfatal("gx_frame_stall",
                            "no frames for " + (SAMPLE_MS / 1000) + "s at t+"
                                    + at + "s; stalls=" + stalls);
                }
            }
            if (frames >= 0) lastFrameCount = frames;
        } catch (Throwable t) {
            Log.w(TAG, "sample failed", t);
        } finally {
            // The repost sits in finally, so a failed sample does not end the loop.
            if (handler != null) handler.postDelayed(RuntimeHealth::sample, SAMPLE_MS);
        }
    }

    /** Resident set size in kB from /proc/self/statm (pages * 4). */
    private static long rssKb() {
        try (RandomAccessFile rf = new RandomAccessFile("/proc/self/statm", "r")) {
            String line = rf.readLine();
            if (line == null) return 0;
            String[] f = line.split("\\s+");
            if (f.length < 2) return 0;
            // The second statm field is resident pages; for example, "50000 6000 ..." gives 24000
            // kB. Any read or parse failure returns 0, which never raises the peak.
            return Long.parseLong(f[1]) * 4; // resident pages → kB (4 KiB pages)
        } catch (Throwable t) {
            return 0;
        }
    }

    private static void armThermal(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return; // API 29+
        try {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) return;
            // Seeded with the status at arming, so a device that is already hot is counted even if
            // its status never changes.
            worstThermal = powerManager.getCurrentThermalStatus();
            // Retain the listener so stop() can remove it.
            thermalListener = status -> {
                // The message carries the worst status so far, not the one just reported. A drop
                // from severe to moderate still reads "worst=severe (3)".
                if (status > worstThermal) worstThermal = status;
                if (status >= PowerManager.THERMAL_STATUS_MODERATE) {
                    // Only notable severities reach the stream; the aggregate
                    // at terminal covers the rest.
                    GxSession.get().nonfatal("gx_thermal",
                            "worst=" + thermalName(worstThermal) + " (" + worstThermal + ")");
                }
            };
            powerManager.addThermalStatusListener(thermalListener);
        } catch (Throwable t) {
            // A missing listener loses thermal detail, never the session.
            Log.w(TAG, "thermal listener unavailable", t);
        }
    }

    private static String thermalName(int status) {
        switch (status) {
            case PowerManager.THERMAL_STATUS_NONE: return "none";
            case PowerManager.THERMAL_STATUS_LIGHT: return "light";
            case PowerManager.THERMAL_STATUS_MODERATE: return "moderate";
            case PowerManager.THERMAL_STATUS_SEVERE: return "severe";
            case PowerManager.THERMAL_STATUS_CRITICAL: return "critical";
            case PowerManager.THERMAL_STATUS_EMERGENCY: return "emergency";
            case PowerManager.THERMAL_STATUS_SHUTDOWN: return "shutdown";
            default: return "unknown";
        }
    }
}
