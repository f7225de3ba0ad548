package me.obtebex.zh.telemetry.probe;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Map;

import me.obtebex.zh.VulkanGate;
import me.obtebex.zh.telemetry.core.GxJson;
import me.obtebex.zh.telemetry.core.GxSession;

/**
 * The native probe's Java side. Once per process it gathers the device/gpu/config blocks and
 * attaches them to the {@link GxSession} singleton.
 *
 * An early pass publishes device and config right after attach. A worker thread then rescans the
 * engine log, the DXVK logs, {@code dxvk.conf} and {@code gxprobe.json} with a geometric back-off
 * and re-publishes gpu/config whenever they change, until the GPU facts settle or the scan budget
 * runs out.
 */
public final class GxProbe {

    private static final String TAG = "GxProbe";

    /** A gxprobe.json older than the attach wall clock by more than this is noted as a prior launch's. */
    private static final long STALE_PROBE_MS = 60_000L;

    /** Geometric retry spacing: first wait and cap. */
    private static final long POLL_START_MS = 750;
    private static final long POLL_MAX_MS = 8000;
    /**
     * Total budget, measured from {@code engineStarting()} (or from the start of the worker when
     * that is later).
     */
    private static final long POLL_BUDGET_MS = 120_000;

    /**
     * Hard cap on scans per attach. Each scan is preceded by a size/mtime guard, so an unchanged
     * engine log does not use one up.
     */
    private static final int MAX_SCANS = 8;

    /** Engine log identity captured at attach, compared each pass without re-reading content. */
    private static volatile long logLenAtAttach;
    private static volatile long logMtimeAtAttach;
    private static volatile boolean logExistedAtAttach;
    /**
     * A pre-existing log whose stat() THREW at attach carries no usable identity:
     * {@code logExistedAtAttach} is forced true but the stored len/mtime are left at their defaults.
     * Latch that, or a retry pass compares the real length/mtime against those defaults, finds them
     * unequal, and calls a stale prior-launch log current. With the latch the check falls back to a
     * pure mtime test.
     */
    private static volatile boolean logIdentityUnknown;

    /** Set once the derivation carries a Vulkan API version. */
    private static volatile boolean gpuSettled;
    /**
     * Counts loop iterations, including those the freshness gate rejected; zero at the end means
     * the loop body never ran.
     */
    private static volatile int latePasses;
    /**
     * True once any pass found the engine log to be this launch's. Diagnostic only: it tells a
     * freshness-gate miss apart from a current log that carried no GPU fact.
     */
    private static volatile boolean sawCurrentEngineLog;

    private static final Object LOCK = new Object();
    private static final Object WAKE = new Object();
    /**
     * Non-null once the worker is running. Written under {@link #LOCK}; {@link #shutdown()} reads it
     * with no lock for a one-time interrupt, which is why it is {@code volatile}.
     */
    private static volatile Thread worker;
    private static volatile boolean stop;
    private static volatile boolean attached;
    /** Context captured at {@link #attach}: the application context when there is one. */
    private static volatile Context appCtx;
    /** The context passed to {@link #attach}, used for ONE DeviceProbe read, then cleared so the worker holds no Activity. */
    private static volatile Context visualCtx;
    /** Wall clock at attach; a gxprobe.json much older than it is reported as a prior launch's. */
    private static volatile long attachWallMs;
    /** Whether no options file existed at attach; null when that check failed. */
    private static volatile Boolean firstRun;
    /**
     * Concatenated JSON of gpu and config; the blocks are re-published only when this string
     * changes.
     */
    private static volatile String lastPublished;
    /** Last logged derivation sources, so each distinct set is noted once. */
    private static volatile String lastSources;
    /**
     * Absolute deadline of the retry loop, set by {@code engineStarting()} and at the start of the
     * worker's loop.
     */
    private static volatile long deadlineMs;
    private static volatile int scanCount;
    /**
     * Starts at -1, the same value latePass uses for an absent log, but the first scan never
     * consults it because the guard also requires scanCount > 0.
     */
    private static volatile long lastLogLen = -1;
    private static volatile long lastLogMtime;

    private GxProbe() {}

    /** Idempotent; starts the probe worker on the first call with a non-null context. */
    public static void attach(android.content.Context ctx) {
        if (ctx == null) return;
        try {
            synchronized (LOCK) {
                // The flag is set before the worker starts, so a failure further down this block
                // is not retried by a later attach.
                if (attached) return;
                attached = true;
                android.content.Context app = ctx.getApplicationContext();
                appCtx = app != null ? app : ctx;
                visualCtx = ctx;
                attachWallMs = System.currentTimeMillis();
                stop = false;
                // Low-priority daemon: the probe must never hold up the game or process exit.
                Thread t = new Thread(GxProbe::run, "gxtel-probe");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
                // Assigned after start(); a shutdown() before this line finds no thread to
                // interrupt and relies on the stop flag alone.
                worker = t;
            }
        } catch (Throwable e) {
            Log.e(TAG, "GxProbe.attach failed; device/gpu/config blocks stay null", e);
            ProbeLog.nonfatal("probe_failed", "attach failed: " + e.getClass().getSimpleName());
        }
    }

    /** Wake the worker for an immediate rescan. */
    public static void refresh() {
        // notifyAll must hold the WAKE monitor, or it throws IllegalMonitorStateException.
        try { synchronized (WAKE) { WAKE.notifyAll(); } } catch (Throwable e) { Log.w(TAG, "refresh failed", e); }
    }

    /**
     * Restart the retry loop's deadline clock from now and wake the worker.
     */
    public static void engineStarting() {
        // No lock needed: the worker reads this volatile field afresh on every loop iteration, so
        // a later deadline extends the running loop.
        deadlineMs = System.currentTimeMillis() + POLL_BUDGET_MS;
        refresh();
    }

    /**
     * Records an Android trim level: the RUNNING_* levels are reported as non-fatal memory
     * pressure, every other level only as a lifecycle note.
     */
    public static void trimMemory(int level) {
        try {
            String name = trimLevelName(level);
            if (level == TRIM_RUNNING_MODERATE || level == TRIM_RUNNING_LOW || level == TRIM_RUNNING_CRITICAL) {
                ProbeLog.nonfatal("trim_memory", "onTrimMemory " + name + " (" + level + ")");
            } else {
                ProbeLog.note("onTrimMemory " + name + " (" + level + "): lifecycle trim, not memory pressure");
            }
        } catch (Throwable e) { Log.w(TAG, "trimMemory failed", e); }
    }

    // The levels sent while the app is still running in the foreground.
    private static final int TRIM_RUNNING_MODERATE = 5;
    private static final int TRIM_RUNNING_LOW = 10;
    private static final int TRIM_RUNNING_CRITICAL = 15;

    /**
     * Maps the ComponentCallbacks2 trim levels to their names; any other value is shown as "level
     * N".
     */
    private static String trimLevelName(int level) {
        switch (level) {
            case TRIM_RUNNING_MODERATE: return "RUNNING_MODERATE";  case TRIM_RUNNING_LOW: return "RUNNING_LOW";
            case TRIM_RUNNING_CRITICAL: return "RUNNING_CRITICAL"; case 20: return "UI_HIDDEN";
            case 40: return "BACKGROUND";       case 60: return "MODERATE";
            case 80: return "COMPLETE";         default: return "level " + level;
        }
    }

    /** A compile failure of a game pipeline. */
    public static void pipelineCompileFailed(String what) {
        try { ProbeLog.nonfatal("pipeline_compile_failed", what); } catch (Throwable e) { Log.w(TAG, "pipelineCompileFailed failed", e); }
    }

    /** Stop the worker: flags it, wakes it and interrupts it. */
    public static void shutdown() {
        try {
            stop = true;
            refresh();
            Thread t = worker;
            // The interrupt breaks WAKE.wait with InterruptedException, which makes the worker
            // return at once.
            if (t != null) t.interrupt();
        } catch (Throwable e) { Log.w(TAG, "shutdown failed", e); }
    }

    private static void run() {
        android.content.Context ctx = appCtx;
        captureAttachState(ctx);

        DeviceProbe.Screen screen = null;
        Integer ramMb = null;
        // The early pass runs under one guard; a failure here still leaves the retry loop below.
        try {
            // One display snapshot feeds both the device block and the config's screen tier. Fall
            // back to the application context when the attach context is already gone.
            try {
                android.content.Context dctx = visualCtx != null ? visualCtx : ctx;
                screen = DeviceProbe.screen(dctx);
                Map<String, Object> device = DeviceProbe.collect(dctx, screen);
                Object r = device.get("ram_mb");
                // Stays null when the device block has no ram_mb or it is not numeric.
                ramMb = r instanceof Number ? ((Number) r).intValue() : null;
                GxSession.get().setDevice(device);
            } finally {
                visualCtx = null; // the only Activity the probe touches; the retries below hold none.
            }
            // An empty derivation: the early config is built before any GPU fact is known.
            GpuProbe.Derived derived = new GpuProbe.Derived();
            GxSession.get().setConfig(ConfigProbe.collect(ctx, ramMb, derived, screen, firstRun));
        } catch (Throwable e) {
            Log.e(TAG, "early probe pass failed", e);
            ProbeLog.nonfatal("probe_failed", "early pass failed: " + e.getClass().getSimpleName());
        }

        // Resets the budget from now, so an engineStarting() call made before this point counts
        // only if it came later.
        deadlineMs = System.currentTimeMillis() + POLL_BUDGET_MS;
        long wait = POLL_START_MS;
        while (!stop && scanCount < MAX_SCANS && System.currentTimeMillis() < deadlineMs) {
            try {
                latePasses++;
                // Only a log confirmed to be this launch's is scanned.
                if (engineLogIsThisLaunch(ctx)) {
                    sawCurrentEngineLog = true;
                    // Returning here skips the "never resolved" report below.
                    if (latePass(ctx, ramMb, screen)) return; // settled
                }
            } catch (Throwable e) {
                Log.w(TAG, "late probe pass failed", e);
                ProbeLog.nonfatalOnce("probe_failed", "late pass failed: " + e.getClass().getSimpleName());
            }
            try {
                synchronized (WAKE) { WAKE.wait(wait); }
            } catch (InterruptedException ie) {
                // Keep the interrupt flag set for anything later on this thread.
                Thread.currentThread().interrupt();
                return;
            } catch (Throwable e) { return; }
            // Double the wait each pass, capped at POLL_MAX_MS.
            wait = Math.min(wait * 2, POLL_MAX_MS);
        }
        // A GPU name already known to the Vulkan gate means a missing log fact is not reported as
        // a failure.
        boolean gateSuppliedGpu = gateSuppliedGpu();
        if (!gpuSettled && !stop && !gateSuppliedGpu) {
            // Name WHY:
            //  * latePasses==0: the loop never ran (budget already spent at engineStarting);
            //  * sawCurrentEngineLog never set: the freshness gate rejected EVERY pass;
            //  * it did run and a current log was read: the log really carried no GPU fact.
            ProbeLog.nonfatal("probe_failed", "gpu{} never resolved: "
                    + (latePasses == 0 ? "the late-pass loop never ran (budget already spent at engineStarting)"
                       : !sawCurrentEngineLog ? "engineLogIsThisLaunch() never agreed in " + latePasses + " pass(es) - the engine log looked stale or absent for the whole budget"
                       : "the log was current but carried no GPU fact")
                    + "; scans=" + scanCount + " passes=" + latePasses
                    + "; no gxprobe.json and no GPU line in generals-stderr.log (DXVK logs to logcat only unless DXVK_LOG_PATH is set)");
        }
    }

    // ---------- late pass -----------------------------------------------------------------

    private static void captureAttachState(android.content.Context ctx) {
        // First-run is decided by whether an options file exists at attach.
        try {
            // Stays null when locating the options file throws.
            firstRun = OptionsIni.locate(ctx) == null;
        } catch (Throwable e) {
            ProbeLog.nonfatalOnce("probe_failed", "first_run snapshot failed: " + e.getClass().getSimpleName());
        }
        // Engine log identity is stat()-only, never a content read. A throwing stat() defaults to
        // "exists" so a pass can never mistake a pre-existing log for a fresh one.
        try {
            File log = engineLog(ctx);
            logExistedAtAttach = log != null && log.isFile();
            logLenAtAttach = logExistedAtAttach ? log.length() : -1;
            logMtimeAtAttach = logExistedAtAttach ? log.lastModified() : 0L;
        } catch (Throwable e) {
            // Sticky for the whole attach: the freshness check falls back to mtime only.
            logIdentityUnknown = true;
            // Treating the log as pre-existing makes a stale log need proof of freshness rather
            // than pass as new.
            logExistedAtAttach = true;
            ProbeLog.nonfatalOnce("probe_failed", "engine log identity snapshot failed: " + e.getClass().getSimpleName());
        }
    }

    /** @return true once the loop can stop: the API version is known and dxvk.conf was loaded. */
    private static boolean latePass(android.content.Context ctx, Integer ramMb, DeviceProbe.Screen screen) {
        File log = engineLog(ctx);
        // run() has already confirmed this log is this launch's.
        long len = -1, mtime = 0;
        if (log != null && log.isFile()) { len = log.length(); mtime = log.lastModified(); }
        // Skip the rescan when neither size nor mtime moved since the last one.
        if (scanCount > 0 && len == lastLogLen && mtime == lastLogMtime) return false;
        lastLogLen = len;
        lastLogMtime = mtime;
        scanCount++;

        GxProbeFile probe = GxProbeFile.load(ctx);
        // A probe written long before this launch is only noted here.
        if (probe.present() && probe.modifiedAt() > 0 && probe.modifiedAt() < attachWallMs - STALE_PROBE_MS) {
            ProbeLog.noteOnce("gxprobe.json predates this launch by " + ((attachWallMs - probe.modifiedAt()) / 1000)
                    + "s; treated as device-constant only");
        }

        // A null second argument starts a fresh result; the DXVK scans below add to this one.
        EngineLogScan.Result res = EngineLogScan.scan(log, null);
        File liveDir = null;
        try {
            File extDir = ctx.getExternalFilesDir(null);
            liveDir = extDir != null ? new File(extDir, "GameData") : null;
        } catch (Throwable ignored) {}
        // Fold the DXVK logs into the same scan result.
        for (File dx : EngineLogScan.dxvkLogFiles(4, liveDir)) {
            EngineLogScan.scan(dx, res);
        }
        DxvkConf.Result conf = DxvkConf.resolve(ctx);

        GpuProbe.Derived derived = new GpuProbe.Derived();
        Map<String, Object> gpu = GpuProbe.collect(probe, res, conf, derived);
        Map<String, Object> config = ConfigProbe.collect(ctx, ramMb, derived, screen, firstRun);

        // The string compare stops an unchanged pass from re-publishing identical blocks.
        String sig = GxJson.write(gpu) + GxJson.write(config);
        if (!sig.equals(lastPublished)) {
            lastPublished = sig;
            GxSession.get().setGpu(gpu);
            GxSession.get().setConfig(config);
            if (derived.sources != null && !derived.sources.equals(lastSources)) {
                lastSources = derived.sources;
                ProbeLog.note("gpu{} sources: " + derived.sources);
            }
        }
        String probeTier = probe.str("tier");
        Object resolved = config.get("tier");
        // resolved is an Object, so a tier value that is not a String never equals probeTier and
        // is reported as a disagreement.
        if (probeTier != null && resolved != null && !probeTier.equals(resolved)) {
            ProbeLog.nonfatalOnce("probe_failed", "tier disagreement: gxprobe.json says '" + probeTier + "', MemTotal says '" + resolved + "'");
        }
        // Settled on values: the derived Vulkan API version.
        boolean settledByFile = derived.apiVersion != null;
        if (settledByFile) gpuSettled = true;
        // Keep scanning until dxvk.conf has been loaded as well.
        if (settledByFile && gpu.get("dxvk_conf_loaded") == null) return false;
        return settledByFile;
    }

    private static File engineLog(android.content.Context ctx) {
        // Resolving the path can throw; every caller treats null as "no log".
        try {
            return GxSession.engineLog(ctx);
        } catch (Throwable t) {
            ProbeLog.nonfatalOnce("probe_failed", "engine log path unresolved: " + t.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * True when the Vulkan gate supplied a known GPU name. Never throws.
     */
    private static boolean gateSuppliedGpu() {
        try {
            VulkanGate.Verdict v = VulkanGate.peek();
            // The gate's "unknown" string counts as no GPU name.
            return v != null && v.gpu != null && !"unknown".equals(v.gpu);
        } catch (Throwable t) { return false; }
    }

    /**
     * True only when the engine log is taken to be THIS launch's: absent logs answer no, a log
     * created after attach answers yes, and a log that existed at attach must have changed size or
     * mtime, or carry an mtime at or after attach.
     */
    private static boolean engineLogIsThisLaunch(android.content.Context ctx) {
        File log = engineLog(ctx);
        if (log == null || !log.isFile()) return false;
        if (logIdentityUnknown) {
            // Attach could not stat this log; only an mtime at or after attach proves it current.
            return log.lastModified() >= attachWallMs;
        }
        // A brand-new log has no predecessor to reject.
        if (!logExistedAtAttach) return true;
        long len = log.length();
        long mtime = log.lastModified();
        if (len == logLenAtAttach && mtime == logMtimeAtAttach) {
            // With an unchanged size and mtime, only an mtime at or after attach marks the log as
            // this launch's.
            return mtime >= attachWallMs;
        }
        return true;
    }
}
