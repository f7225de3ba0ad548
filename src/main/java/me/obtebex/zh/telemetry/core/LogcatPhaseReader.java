package me.obtebex.zh.telemetry.core;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Watches this process's own logcat on a daemon thread for the four engine boot-chain markers:
 *
 * <pre>  ANativeWindow ready         → Phase.VK_INSTANCE
 *  GXPREFLIGHT ok              → Phase.VK_DEVICE_CREATE
 *  GameMain: creating engine   → Phase.ENGINE_INIT
 *  GE::init: ThingFactory done → Phase.SHELL_MAP </pre>
 *
 * <p>Each matched marker is stamped as a {@code gxphase-derived} event, the phase is entered and
 * marked successful. {@code start()}/{@code stop()} are idempotent and never throw; reader faults
 * are recorded as a nonfatal.
 */
public final class LogcatPhaseReader {

    private static final String TAG = "GxTel";

    /** Marker substring → phase, in boot-chain order. */
    private static final Map<String, Phase> MARKERS = new LinkedHashMap<>();
    static {
        // LinkedHashMap keeps this order, so a line containing two markers is credited to the
        // earlier phase.
        MARKERS.put("ANativeWindow ready",      Phase.VK_INSTANCE);
        MARKERS.put("GXPREFLIGHT ok",           Phase.VK_DEVICE_CREATE);
        MARKERS.put("GameMain: creating engine", Phase.ENGINE_INIT);
        MARKERS.put("GE::init: ThingFactory done", Phase.SHELL_MAP);
    }

    /** The live reader, or null while stopped. {@code start()}/{@code stop()} synchronize on the class. */
    private static volatile Thread reader;

    private LogcatPhaseReader() {}

    /**
     * Starts the logcat watcher if not already running. Idempotent — a second call is a no-op.
     * Never throws.
     */
    public static synchronized void start() {
        // pump() never clears reader when it ends, so after it finishes start() stays a no-op
        // until stop() is called.
        if (reader != null) return;
        Thread t = new Thread(new Runnable() {
            @Override public void run() { pump(); }
        }, "gxtel-logcat-phases");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        // Set before start() so the loop's reader check already holds on the new thread's first
        // pass. It is reset if the spawn fails.
        reader = t;
        try {
            t.start();
        } catch (Throwable x) {
            reader = null;
            // A failed spawn costs the engine-side phase stream, not the boot; recorded.
            GxSession.get().nonfatal("logcat_phases_failed",
                    "could not start the reader: " + x.getClass().getSimpleName()
                            + " — engine-side phases will be absent, boot still works");
        }
    }

    /**
     * Stops the watcher. Idempotent. Clears the live reader and interrupts its thread; the read loop
     * ends on its next check. Never throws.
     */
    public static synchronized void stop() {
        Thread t = reader;
        // The loop tests reader only between lines, so the thread ends after the next line arrives
        // or when logcat's output ends.
        reader = null;
        if (t != null) t.interrupt();
    }

    /** Body of the daemon thread. */
    private static void pump() {
        Process proc = null;
        BufferedReader in = null;
        try {
            // -T 1 starts at the current end; --pid confines the read to this process; ObteBex:I
            // admits the engine tag at Info and *:S silences everything else.
            final String[] argv = {"logcat", "-T", "1",
                    "--pid=" + android.os.Process.myPid(), "-v", "brief", "ObteBex:I", "*:S"};
            // stderr is merged into the same stream, so logcat's own error text is read (and
            // scanned for markers) rather than left in a separate pipe.
            proc = new ProcessBuilder(argv).redirectErrorStream(true).start();
            in = new BufferedReader(new InputStreamReader(proc.getInputStream()), 8192);
            // Markers seen so far; one logged again (a window made ready anew) is not counted twice.
            java.util.Set<String> emitted = new java.util.HashSet<>();
            String line;
            // A reader replaced by stop() and a later start() ends too, so two never stamp a line.
            while ((line = in.readLine()) != null && reader == Thread.currentThread()) {
                for (Map.Entry<String, Phase> m : MARKERS.entrySet()) {
                    if (line.contains(m.getKey())) {
                        GxSession s = GxSession.get();
                        // Each matched line is stamped, then the phase is entered, then marked ok,
                        // in that order.
                        s.event('I', "gxphase-derived", "matched \"" + m.getKey() + "\"");
                        s.phase(m.getValue());
                        // The engine emitting the marker is the success fact for that boot step.
                        s.phaseOk(m.getValue(), Boolean.TRUE);
                        emitted.add(m.getKey());
                        break;
                    }
                }
                // Ends the read once every marker has matched, which lets finally kill the logcat
                // child.
                if (emitted.size() >= MARKERS.size()) break; // all four matched; nothing further to capture
            }
        } catch (Throwable x) {
            // Nested so that a failure while recording still lets the log line and the cleanup in
            // finally run.
            try {
                GxSession.get().nonfatal("logcat_phases_failed",
                        x.getClass().getSimpleName() + ": engine-side phases unavailable this session");
            } catch (Throwable ignored) {}
            Log.w(TAG, "logcat phase reader stopped", x);
        } finally {
            // Closing the stream and destroying the process keeps the logcat child from outliving
            // this thread.
            if (in != null) { try { in.close(); } catch (Throwable ignored) {} }
            if (proc != null) { try { proc.destroy(); } catch (Throwable ignored) {} }
        }
    }
}
