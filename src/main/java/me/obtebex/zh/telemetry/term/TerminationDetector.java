package me.obtebex.zh.telemetry.term;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import me.obtebex.zh.telemetry.core.GxJson;
import me.obtebex.zh.telemetry.core.GxSession;
import me.obtebex.zh.telemetry.core.Redact;

/**
 * Installs the termination detection layers and resolves how prior sessions ended.
 * Failures are caught and reported as nonfatals rather than thrown.
 */
public final class TerminationDetector {

    private static final String TAG = "GxTel/Term";
    private static final String FORCE_MARKER = "gx-force-sighandler";

    /** How long installBlocking() waits for the session folder to appear. */
    private static final long STORAGE_WAIT_MS = 10_000L;

    private static volatile boolean installed;
    private static volatile boolean sweeping;

    /** Arms the native handler even when NativeCrashHandler.wanted() says it is not needed. */
    public static volatile boolean forceNativeHandler;

    private TerminationDetector() {}

    /** Returns immediately; the storage-dependent part runs on a background thread. */
    public static synchronized void install(Context ctx) {
        // The flag is set before any step can fail, so a failed install is never retried in this
        // process.
        if (installed) return;
        installed = true;
        try {
            JavaCrashHandler.install();
            FreezeWatchdog.start(ctx);
            // The marker is consulted only when the caller has not already forced the handler.
            if (!forceNativeHandler && forceMarkerPresent(ctx)) {
                forceNativeHandler = true;
                Log.w(TAG, "native signal handler FORCED by " + FORCE_MARKER +
                        " marker (API " + android.os.Build.VERSION.SDK_INT + ")");
            }
            Thread t = new Thread(() -> installBlocking(null), "gxtel-term-install");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        } catch (Throwable t) {
            Log.w(TAG, "install failed", t);
            GxSession.get().nonfatal("term_install_failed", t.getClass().getSimpleName());
        }
    }

    /**
     * The part of {@link #install} that needs the session folder. Waits for it unless a
     * directory is passed in directly.
     */
    static void installBlocking(File testDir) {
        final GxSession s = GxSession.get();
        try {
            // A directory passed in skips the wait entirely.
            File dir = testDir != null ? testDir : s.awaitStorage(STORAGE_WAIT_MS);
            if (dir == null) {
                s.nonfatal("term_storage_unavailable",
                        "session dir not ready after " + STORAGE_WAIT_MS +
                        " ms; native crash handler not armed");
                return;
            }
            // The pid written here is what resolveOne later reads back to match this session to an
            // exit record.
            SessionRecordFile.writeMarker(dir, android.os.Process.myPid(), System.currentTimeMillis());
            if (!GxNative.load()) {
                s.nonfatal("gxtel_lib_unavailable", "libgxtel.so could not be loaded on API " +
                        android.os.Build.VERSION.SDK_INT + "; native frame counter and the " +
                        "API 26-29 signal handler are both absent");
            }
            // forceNativeHandler may have been set by install() just before this thread started.
            if (NativeCrashHandler.wanted() || forceNativeHandler) {
                if (!NativeCrashHandler.install(dir)) {
                    s.nonfatal("sighandler_unavailable", "native crash handler not armed on API "
                            + android.os.Build.VERSION.SDK_INT);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "install failed", t);
            s.nonfatal("term_install_failed", t.getClass().getSimpleName());
        }
    }

    public static void setForeground(boolean fg) { FreezeWatchdog.setForeground(fg); }

    /** Per-frame hook. */
    public static void frameTick() { FrameStats.tick(); }

    public static void setFrameSource(int source) { FrameStats.setSource(source); }

    @Deprecated
    public static void setFrameSourceWired(boolean wired) {
        // true maps to source 1 and false to source 0.
        FrameStats.setSource(wired ? FrameStats.SOURCE_UNSPECIFIED : FrameStats.SOURCE_NONE);
    }

    public static long nativeFrameCount() { return FrameStats.nativeCount(); }

    public static void publishFrames() { FreezeWatchdog.publishFrames(); }

    public static void shutdown() { FreezeWatchdog.stop(); }

    /**
     * Background sweep of every prior session directory. No-op while a sweep is already
     * running or when no context is given.
     */
    public static synchronized void sweepPrevious(Context ctx) {
        if (sweeping || ctx == null) return;
        sweeping = true;
        // The sweep thread holds only the application context, falling back to the given one when
        // that is null.
        final Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        try {
            // The flag is reset in finally so a thrown sweep does not block every later
            // sweepPrevious call.
            Thread t = new Thread(() -> { try { sweepBlocking(app); } finally { sweeping = false; } }, "gxtel-term-sweep");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        } catch (Throwable th) {
            // The thread never started, so nothing else will clear the flag.
            sweeping = false;
            Log.w(TAG, "sweep not started", th);
            GxSession.get().nonfatal("term_sweep_failed", th.getClass().getSimpleName());
        }
    }

    static void sweepBlocking(Context ctx) {
        final GxSession s = GxSession.get();
        try {
            List<SessionRecordFile> prior = new ArrayList<>();
            int unreadable = 0;
            for (File d : SessionRecordFile.priorDirs(ctx, s.sessionId())) {
                SessionRecordFile f = SessionRecordFile.open(d);
                if (f == null) unreadable++;
                else prior.add(f);
            }
            if (prior.isEmpty()) {
                // With nothing readable there is nothing to resolve, so only the unreadable count
                // is reported.
                if (unreadable > 0) s.event('I', "gxtel", "term sweep: " + unreadable
                        + " unreadable session dirs");
                return;
            }
            // Ascending start order is what lets the loop below treat the next entry's start as
            // the end of this session's window.
            prior.sort(Comparator.comparingLong(SessionRecordFile::startedAtMs));

            ExitInfoReader exits = ExitInfoReader.open(ctx);
            if (exits == null) {
                // A missing exit history is reported but does not stop the sweep. Sessions can
                // still resolve from native dumps or watchdog blocks.
                s.nonfatal("exit_info_unavailable", Build.VERSION.SDK_INT < 30
                        ? "API " + Build.VERSION.SDK_INT + " has no ApplicationExitInfo"
                        : "no exit history returned");
            }

            int resolved = 0, stillUnknown = 0;
            for (int i = 0; i < prior.size(); i++) {
                SessionRecordFile f = prior.get(i);
                // Sessions that already ended are skipped and not counted as resolved or
                // unresolved.
                if (!f.isRunning()) continue;
                // An exit record is looked for only between this session's start and the next
                // session's start. The newest prior session has no successor, so its window stays
                // open-ended.
                long nextStart = i + 1 < prior.size() ? prior.get(i + 1).startedAtMs() : Long.MAX_VALUE;
                // A missing start time on the next session leaves the window open-ended.
                if (nextStart <= 0L) nextStart = Long.MAX_VALUE;
                if (resolveOne(f, exits, nextStart)) resolved++; else stillUnknown++;
            }
            if (resolved > 0 || unreadable > 0 || stillUnknown > 0) {
                // The event is a warning as soon as any session stays unresolved.
                s.event(stillUnknown > 0 ? 'W' : 'I', "gxtel", "term sweep: resolved "
                        + resolved + ", unresolved " + stillUnknown + ", unreadable "
                        + unreadable + ", exits " + (exits != null ? exits.size() : 0));
            }
        } catch (Throwable t) {
            Log.w(TAG, "sweep failed", t);
            s.nonfatal("term_sweep_failed", t.getClass().getSimpleName());
        }
    }

    private static boolean resolveOne(SessionRecordFile f, ExitInfoReader exits, long nextStartMs) {
        File dir = f.dir();
        long started = f.startedAtMs();
        int pid = SessionRecordFile.readMarkerPid(dir);

        LinkedHashMap<String, Object> crash = NativeCrashHandler.read(dir);
        Long crashWallMs = NativeCrashHandler.takeWallMs(crash);

        // A block already written by the watchdog is a hypothesis, not yet a verdict.
        LinkedHashMap<String, Object> fromWatchdog = "watchdog".equals(f.terminationDetectedBy())
                ? f.terminationBlock() : null;

        ExitInfoReader.Verdict v = exits != null ? exits.match(pid, started, nextStartMs, dir) : null;
        // The matcher's note is recorded against the prior session's file, not the current
        // session.
        if (v != null && v.note != null) f.addNonfatal(v.noteKind, v.note);
        boolean osFault = v != null && isFault(v.state);

        String state;
        LinkedHashMap<String, Object> termination;
        Long endedAtMs;

        // The watchdog's freeze wins only when neither the exit record nor the native dump reports
        // a fault. Either fault overrides the freeze, and the freeze is then only appended as a
        // note.
        if (fromWatchdog != null && !osFault && crash == null) {
            // The watchdog captured a freeze and neither the OS nor the native handler
            // reported a fault: the freeze is the verdict, enriched by the exit record.
            state = "hung";
            termination = fromWatchdog;
            // Prefer the OS end time. Otherwise fall back to the session file's last write.
            endedAtMs = v != null && v.endedAtMs != null ? v.endedAtMs : f.lastWrittenMs();
            corroborate(termination, v != null ? v.termination : null);
        } else {
            state = "unknown";
            termination = null;
            // The native dump's wall time is the default end time. When an exit record carries a
            // time, that time replaces it.
            endedAtMs = crashWallMs;
            if (v != null) {
                // An exit record without a state is read as clean_exit only if the session reached
                // a shutdown phase.
                state = v.state != null ? v.state : (f.hasShutdownPhase() ? "clean_exit" : "unknown");
                termination = v.termination;
                fillFrom(termination, crash);
                noteWatchdogCapture(termination, fromWatchdog);
                if (v.endedAtMs != null) endedAtMs = v.endedAtMs;
            } else if (crash != null) {
                state = "crash_native";
                termination = crash;
                noteWatchdogCapture(termination, fromWatchdog);
            } else if (fromWatchdog != null) {
                // No exit record and no native dump: the watchdog's block is all there is.
                state = "hung";
                termination = fromWatchdog;
                endedAtMs = f.lastWrittenMs();
            } else {
                // No layer produced a signal for this session.
                termination = GxJson.terminationSkeleton();
                termination.put("detected_by", "state_machine");
                termination.put("description", "no detection layer classified this ending; last_phase="
                        + f.lastPhase());
                endedAtMs = f.lastWrittenMs();
            }
        }

        // A zero or negative end time is stored as null, never as a timestamp. If resolve refuses,
        // nothing is saved or cleared and the session counts as unresolved.
        if (!f.resolve(state, endedAtMs != null && endedAtMs <= 0 ? null : endedAtMs, termination)) {
            return false;
        }
        // Remember endings that count as failures of the previous session.
        if ("crash_native".equals(state) || "hung".equals(state) || "lowmem_kill".equals(state)) {
            ProblemReporter.notePreviousFailure(dir.getName(), state);
        }
        if (!f.save()) {
            GxSession.get().nonfatal("term_resolve_write_failed",
                    "resolved " + dir.getName() + " to " + state
                            + " but session.json could not be rewritten");
            return false;
        }
        // The dump is cleared only after a successful save. A failed write leaves it for the next
        // sweep to read again.
        NativeCrashHandler.clear(dir);
        Log.i(TAG, "resolved " + dir.getName() + " -> " + state);
        return true;
    }

    /**
     * These states override a watchdog freeze. Any other state, such as clean_exit, lets the
     * freeze stand.
     */
    private static boolean isFault(String s) {
        return "crash_native".equals(s) || "crash_java".equals(s)
                || "anr".equals(s) || "lowmem_kill".equals(s);
    }

    /** Copy the native fault fields that are null in {@code dst} from {@code src}. */
    private static void fillFrom(LinkedHashMap<String, Object> dst, LinkedHashMap<String, Object> src) {
        if (dst == null || src == null) return;
        for (String k : new String[] {"signal", "fault_addr", "pc_module", "pc_offset"}) {
            // Only null fields are filled, so values from the exit record win over the native
            // dump.
            if (dst.get(k) == null && src.get(k) != null) dst.put(k, src.get(k));
        }
    }

    /**
     * Fill fields that are null in {@code dst} from another layer's capture of the same
     * ending; values already present in {@code dst} are kept.
     */
    private static void corroborate(LinkedHashMap<String, Object> dst, LinkedHashMap<String, Object> src) {
        if (dst == null || src == null) return;
        for (String k : new String[] {"reason_system", "importance", "pss_kb",
                "signal", "fault_addr", "pc_module", "pc_offset", "backtrace", "java_stack",
                "tombstone_ref"}) {
            // Values already in the watchdog block are kept, and the exit record only fills gaps.
            if (dst.get(k) == null && src.get(k) != null) dst.put(k, src.get(k));
        }
    }

    /** Append a note to the description when the watchdog also caught this ending. */
    private static void noteWatchdogCapture(LinkedHashMap<String, Object> dst,
                                            LinkedHashMap<String, Object> watchdog) {
        if (dst == null || watchdog == null) return;
        Object ref = watchdog.get("tombstone_ref");
        Object desc = dst.get("description");
        String note = " [watchdog also captured a freeze"
                + (ref instanceof String ? ": " + ref : "") + "]";
        // The clamp is applied after appending, so the note cannot push the description past 512.
        dst.put("description", Redact.clamp(
                (desc instanceof String ? (String) desc : "") + note, 512));
    }

    private static boolean forceMarkerPresent(Context ctx) {
        return false;
    }
}
