package me.obtebex.zh.telemetry.term;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;

import me.obtebex.zh.telemetry.core.GxJson;
import me.obtebex.zh.telemetry.core.GxSession;
import me.obtebex.zh.telemetry.core.Redact;
import me.obtebex.zh.telemetry.core.SessionState;

/**
 * Uncaught-exception handler: stamp {@code session.termination} with CRASH_JAVA
 * and persist synchronously, including the redacted {@code java_stack}. Chains to
 * the previous handler so a co-resident crash reporter keeps working — we record
 * and then get out of the way.
 */
final class JavaCrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "GxTel/Term";
    /**
     * Upper bound on the blocking flush, so a stuck write cannot keep a dying process alive for
     * more than 1.5 s.
     */
    private static final long FLUSH_TIMEOUT_MS = 1500L;
    /** Stack text cap, so a pathological chain cannot bloat the payload. */
    private static final int MAX_STACK = 16 * 1024;

    private final Thread.UncaughtExceptionHandler previous;
    /**
     * Set on the first call and never reset. A second uncaught exception in this process,
     * including one thrown while recording, skips recording but is still chained.
     */
    private volatile boolean reentered;

    private JavaCrashHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    static void install() {
        try {
            Thread.UncaughtExceptionHandler cur = Thread.getDefaultUncaughtExceptionHandler();
            // Only the current default handler is checked. An instance of this class wrapped by a
            // later handler is not detected here.
            if (cur instanceof JavaCrashHandler) {
                return; // already installed — do not chain to ourselves
            }
            // With no prior default handler, previous is null, and uncaughtException ends the
            // process itself.
            Thread.setDefaultUncaughtExceptionHandler(new JavaCrashHandler(cur));
            Log.i(TAG, "java crash handler installed");
        } catch (Throwable t) {
            // Not being able to install is reported, never thrown.
            Log.w(TAG, "java crash handler not installed", t);
            GxSession.get().nonfatal("java_handler_unavailable",
                    "could not install uncaught-exception handler: "
                            + t.getClass().getSimpleName());
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            if (!reentered) {
                reentered = true;
                record(t, e);
            }
        } catch (Throwable inner) {
            // Recording must never suppress the crash. If the recorder itself throws,
            // the original crash is still handed to the previous handler below.
            Log.e(TAG, "recording the crash failed", inner);
        } finally {
            // Chain so a co-resident crash reporter still fires and the process
            // still dies. With no previous handler, kill the process ourselves
            // rather than swallowing the death.
            if (previous != null) {
                previous.uncaughtException(t, e);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
                // Reached only if killProcess returns without ending the process.
                System.exit(10);
            }
        }
    }

    private void record(Thread t, Throwable e) {
        GxSession s = GxSession.get();

        String cls = e == null ? "null" : e.getClass().getName();
        String msg = e == null ? null : e.getMessage();
        // The description is capped at 512 characters. The thread name falls back to "?", and the
        // message part is left out when the message is null.
        LinkedHashMap<String, Object> info = GxJson.terminationSkeleton();
        // The description is free text on the wire, so it is scrubbed.
        info.put("description", Redact.scrub("uncaught " + cls
                + " on \"" + (t == null ? "?" : t.getName()) + "\""
                + (msg == null ? "" : ": " + msg), 512));
        info.put("java_stack", stackOf(e));
        info.put("detected_by", "state_machine");

        // Publish the recent frames so they reach this session's terminal event.
        s.setTermination(info);
        FreezeWatchdog.publishFrames();
        // end(CRASH_JAVA) follows setTermination, so the termination info is already set when the
        // session is ended.
        s.end(SessionState.CRASH_JAVA);
        // The process is about to die; persist before returning.
        s.flushBlocking(FLUSH_TIMEOUT_MS);
    }

    private static String stackOf(Throwable e) {
        if (e == null) return null;
        // 4096 is only the initial buffer. The text can grow past it and is capped at MAX_STACK
        // (16 KiB) by the scrub call.
        StringWriter sw = new StringWriter(4096);
        PrintWriter pw = new PrintWriter(sw);
        try {
            e.printStackTrace(pw);
            pw.flush();
            return Redact.scrub(sw.toString(), MAX_STACK);
        } catch (Throwable t) {
            // If printing the trace throws, fall back to the one-line toString so some stack text
            // is still recorded.
            return Redact.scrub(e.toString(), MAX_STACK);
        } finally {
            Sidecar.closeQuietly(pw);
        }
    }
}
