package me.obtebex.zh.telemetry.term;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.obtebex.zh.telemetry.core.GxJson;
import me.obtebex.zh.telemetry.core.Redact;

/**
 * Prior-run matching over {@code ActivityManager.getHistoricalProcessExitReasons} (API 30+).
 *
 * <p>
 * Each exit entry can be claimed by {@link #match} only once. For native crashes
 * and ANRs the trace is archived into the session directory through
 * {@link Sidecar#captureGz} and parsed right away. Never throws — on any failure
 * returns what exists plus a distinguishing {@code note}.
 * {@link #open} may return {@code null} (pre-API-30, no reasons, throw) — a
 * normal disposition, not an error.
 */
final class ExitInfoReader {

    private static final String TAG = "GxTel/Term";

    /** Clock-skew slack around the anchor timestamp. */
    private static final long SKEW_MS = 5_000L;
    /** Most exit entries read per {@link #open}. */
    private static final int MAX_INFOS = 32;
    /** Highest {@code REASON_SIGNALED} status accepted as a signal number. */
    private static final int MAX_SIGNAL = 64;

    private final List<ApplicationExitInfo> infos = new ArrayList<>();
    /**
     * Indexed in step with infos; entry i is claimed when claimed[i] is true.
     */
    private final boolean[] claimed;

    private ExitInfoReader(List<ApplicationExitInfo> infos) {
        this.infos.addAll(infos);
        // Sized only after the copy, so both arrays always have the same length.
        this.claimed = new boolean[this.infos.size()];
    }

    /**
     * Open a reader over this package's historical exits. Returns {@code null} when
     * API < 30, the API is unavailable, no reasons are present, or anything throws.
     */
    static ExitInfoReader open(Context ctx) {
        // ApplicationExitInfo exists only from API 30; earlier devices get null here instead of a
        // class-loading failure.
        if (ctx == null || Build.VERSION.SDK_INT < 30) return null;
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return null;
            // A pid of 0 means every pid of this package, and at most 32 entries are read.
            List<ApplicationExitInfo> infos = am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, MAX_INFOS);
            if (infos == null || infos.isEmpty()) return null;
            // Keep only the main process's entries (or those with no process name).
            String pkg = ctx.getPackageName();
            List<ApplicationExitInfo> filtered = new ArrayList<>(infos.size());
            for (ApplicationExitInfo info : infos) {
                if (info == null) continue;
                String proc = info.getProcessName();
                // Entries with no process name are kept, since they cannot be shown to belong to
                // another process.
                if (proc == null || proc.equals(pkg)) filtered.add(info);
            }
            if (filtered.isEmpty()) return null;
            return new ExitInfoReader(filtered);
        } catch (Throwable t) {
            Log.w(TAG, "getHistoricalProcessExitReasons failed", t);
            return null;
        }
    }

    int size() {
        return infos.size();
    }

    /**
     * Match and <em>claim</em> the exit info for a run.
     *
     * <ul>
     * <li><b>pid path</b> ({@code pid > 0}): the oldest unclaimed entry with that
     * pid, no earlier than {@code anchorMs - SKEW_MS} when an anchor is given.</li>
     * <li><b>anchor path</b> (no pid match, {@code anchorMs > 0}): the oldest
     * unclaimed entry in {@code [anchorMs - SKEW_MS, anchorMsMax)}.</li>
     * </ul>
     *
     * Claims the matched entry on success; {@code null} when nothing matches.
     * Never throws.
     */
    Verdict match(int pid, long anchorMs, long anchorMsMax, File sessionDir) {
        try {
            int best = -1;
            long bestT = Long.MAX_VALUE;

            // Pid path: oldest unclaimed entry for this pid that is not older than the anchor.
            if (pid > 0) {
                for (int i = 0; i < infos.size(); i++) {
                    if (claimed[i]) continue;
                    ApplicationExitInfo info = infos.get(i);
                    if (info.getPid() != pid) continue;
                    long t = info.getTimestamp();
                    // A reused pid can match an older run; with anchorMs 100000, entries before
                    // 95000 are skipped. This path has no upper bound.
                    if (anchorMs > 0 && t < anchorMs - SKEW_MS) continue;
                    if (t < bestT) {
                        best = i;
                        bestT = t;
                    }
                }
            }
            // Anchor path: oldest unclaimed entry inside the anchor window.
            if (best < 0 && anchorMs > 0) {
                for (int i = 0; i < infos.size(); i++) {
                    if (claimed[i]) continue;
                    long t = infos.get(i).getTimestamp();
                    if (t < anchorMs - SKEW_MS) continue;
                    // The window is half-open: with anchorMs 100000 and anchorMsMax 160000, 95000
                    // matches and 160000 does not.
                    if (t >= anchorMsMax) continue;
                    if (t < bestT) {
                        best = i;
                        bestT = t;
                    }
                }
            }
            if (best < 0) return null;
            // Claiming keeps two runs from being given the same exit entry.
            claimed[best] = true;
            return verdictOf(infos.get(best), sessionDir);
        } catch (Throwable t) {
            Log.w(TAG, "exit-info match failed", t);
            return null;
        }
    }

    private Verdict verdictOf(ApplicationExitInfo info, File sessionDir) {
        Verdict v = new Verdict();
        LinkedHashMap<String, Object> term = GxJson.terminationSkeleton();
        int reason = info.getReason();
        String systemTok = reasonName(reason);
        term.put("reason_system", systemTok);
        // This note is set first, and note() never overwrites one, so an unmapped reason outranks
        // trace-capture notes.
        if (systemTok == null) {    // reason this build does not name
            v.noteKind = "exit_reason_unmapped";
            v.note = "ApplicationExitInfo.getReason() returned " + reason
                    + ", which schema v1's reason_system enum does not name";
        }
        // description is vendor text; bound and scrub it. An empty one counts as none below.
        String vendor = info.getDescription();
        term.put("description", vendor == null || vendor.isEmpty() ? null : Redact.scrub(vendor, 512));
        int importance = info.getImportance();
        // A value outside 0..1000 becomes null rather than being moved to the nearest bound.
        term.put("importance", inRangeOrNull(importance, 0, 1000));
        term.put("pss_kb", nonNegative(info.getPss()));
        term.put("detected_by", "app_exit_info");

        Integer signal = null;
        // Only REASON_SIGNALED carries a signal number in its status.
        if (reason == ApplicationExitInfo.REASON_SIGNALED) {
            int status = info.getStatus();
            // Only statuses 1..64 count as a signal; anything else leaves signal null.
            if (status >= 1 && status <= MAX_SIGNAL) signal = status;
        }

        // Native crashes and ANRs may carry a trace to archive and parse.
        TombstoneParser.Result parsed = captureTrace(info, reason, sessionDir, term, v);
        if (parsed != null) {
            // A signal taken from the exit status wins over one parsed from the trace.
            if (signal == null) signal = parsed.signal;
            if (parsed.faultAddr != null) term.put("fault_addr", parsed.faultAddr);
            if (parsed.pcModule != null) term.put("pc_module", parsed.pcModule);
            if (parsed.pcOffset != null) term.put("pc_offset", parsed.pcOffset);
            if (parsed.backtrace != null) term.put("backtrace", parsed.backtrace);
            if (parsed.javaStack != null) term.put("java_stack", parsed.javaStack);
            // The abort text is used only when there was no description at all.
            if (parsed.abortMessage != null && term.get("description") == null) {
                // Everything reaching description is scrubbed the same way.
                term.put("description", Redact.scrub("abort: " + parsed.abortMessage, 512));
            }
            // Fill description only when it is null or the generic reason string.
            Object d = term.get("description");
            // Only an exact "crash", after trimming, counts as generic; abort text set just above
            // is not generic, so causeText does not replace it.
            boolean generic = d == null || "crash".contentEquals(String.valueOf(d).trim());
            if (parsed.causeText != null && generic) {
                term.put("description", Redact.scrub(parsed.causeText, 512));
            }
        }
        term.put("signal", signal);

        // Reads the raw description, not the scrubbed one, so kill keywords still match.
        v.state = stateFor(reason, signal, info.getDescription());
        // A timestamp of 0 or below is reported as an unknown end time.
        v.endedAtMs = info.getTimestamp() > 0 ? Long.valueOf(info.getTimestamp()) : null;
        v.termination = term;
        return v;
    }

    private TombstoneParser.Result captureTrace(ApplicationExitInfo info, int reason, File sessionDir,
            Map<String, Object> term, Verdict v) {
        // Without a session directory there is nowhere to archive, so no trace is read or parsed.
        if (sessionDir == null) return null;
        boolean tomb = reason == ApplicationExitInfo.REASON_CRASH_NATIVE;
        boolean anr = reason == ApplicationExitInfo.REASON_ANR;
        // Only native crashes and ANRs carry a trace.
        if (!tomb && !anr) return null;
        InputStream in = null;
        try {
            in = info.getTraceInputStream();
            if (in == null) {
                note(v, "tombstone_capture_failed", "getTraceInputStream() returned null for " + reasonLabel(reason));
                return null;
            }
            Sidecar.Capture cap = Sidecar.captureGz(sessionDir, "tombstone.txt.gz", in);
            // From here the stream is left to captureGz.
            in = null;
            if (cap == null || cap.head == null || cap.head.length == 0) {
                note(v, "tombstone_capture_failed", "the trace stream for " + reasonLabel(reason) + " yielded no bytes");
                return null;
            }
            term.put("tombstone_ref", "tombstone.txt.gz");
            // Binary captures escape write-time redaction; disclose that in the note.
            if (!cap.redacted) {
                note(v, "tombstone_unredacted",
                        "tombstone.txt.gz is binary (protobuf) and was archived verbatim; write-time redaction covers text traces only");
            }
            File sidecar = new File(sessionDir, "tombstone.txt.gz");
            // The archive is passed only if the file exists; the parse still runs on the captured
            // head bytes.
            return TombstoneParser.parse(cap.head, sidecar.isFile() ? sidecar : null);
        } catch (Throwable t) {
            Log.w(TAG, "trace capture failed", t);
            note(v, "tombstone_capture_failed", "trace capture threw " + t.getClass().getSimpleName());
            return null;
        } finally {
            Sidecar.closeQuietly(in);
        }
    }

    private static String reasonLabel(int reason) {
        String c = reasonName(reason);
        return c != null ? c : "reason " + reason;
    }

    /** Sets the verdict's note unless one is already set. */
    private static void note(Verdict v, String kind, String text) {
        // The first note wins; later calls on the same verdict are ignored.
        if (v != null && v.note == null) {
            v.noteKind = kind;
            v.note = text;
        }
    }

    /** Whether vendor exit text reads like a kill or clean-up. */
    private static boolean describesKill(String description) {
        if (description == null) return false;
        String d = description.toLowerCase(Locale.ROOT);
        return d.contains("swipeup") || d.contains("onekeyclean") || d.contains("clean")
                || d.contains("kill") || d.contains("force") || d.contains("user request");
    }

    /** {@link #stateFor(int, Integer, String)} without a description. */
    static String stateFor(int reason, Integer status) {
        return stateFor(reason, status, null);
    }

    /**
     * Terminal state for an exit reason; {@code null} for a self-exit.
     *
     * @param description the vendor-supplied exit description; read only to tell a
     *                    kill apart among reasons that are otherwise unclassified.
     */
    static String stateFor(int reason, Integer status, String description) {
        switch (reason) {
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "lowmem_kill";
            case ApplicationExitInfo.REASON_ANR:
                return "anr";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "crash_native";
            case ApplicationExitInfo.REASON_CRASH:
                return "crash_java";
            case ApplicationExitInfo.REASON_SIGNALED:
                if (status != null) {
                    int s = status;
                    // SIGILL/SIGSEGV/SIGABRT/SIGBUS/SIGFPE = active fatal signals.
                    if (s == 4 || s == 11 || s == 6 || s == 7 || s == 8) return "crash_native";
                    // Any other signal number is an external kill, not a crash.
                    return "killed";
                }
                return "killed";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
            case ApplicationExitInfo.REASON_USER_REQUESTED:
            case ApplicationExitInfo.REASON_USER_STOPPED:
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
            case ApplicationExitInfo.REASON_FREEZER:
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED:
                return "killed";
            case ApplicationExitInfo.REASON_EXIT_SELF:
                // A self-exit has no terminal state here, so callers see null rather than
                // "unknown".
                return null;
            default:
                // Unlisted reasons, including REASON_OTHER, REASON_UNKNOWN and
                // REASON_INITIALIZATION_FAILURE, fall back to a keyword check on the vendor text.
                if (describesKill(description)) return "killed";
                return "unknown";
        }
    }

    /** The constant name of a known reason, or {@code null}. */
    static String reasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "REASON_CRASH_NATIVE";
            case ApplicationExitInfo.REASON_CRASH:
                return "REASON_CRASH";
            case ApplicationExitInfo.REASON_ANR:
                return "REASON_ANR";
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "REASON_LOW_MEMORY";
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return "REASON_EXIT_SELF";
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                return "REASON_USER_REQUESTED";
            case ApplicationExitInfo.REASON_USER_STOPPED:
                return "REASON_USER_STOPPED";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "REASON_INITIALIZATION_FAILURE";
            case ApplicationExitInfo.REASON_SIGNALED:
                return "REASON_SIGNALED";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                return "REASON_DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "REASON_EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED:
                return "REASON_PACKAGE_UPDATED";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                return "REASON_PERMISSION_CHANGE";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:
                return "REASON_PACKAGE_STATE_CHANGE";
            case ApplicationExitInfo.REASON_OTHER:
                return "REASON_OTHER";
            case ApplicationExitInfo.REASON_FREEZER:
                return "REASON_FREEZER";
            case ApplicationExitInfo.REASON_UNKNOWN:
                return "REASON_UNKNOWN";
            default:
                // Reasons outside this list get no name.
                Log.w(TAG, "unmapped ApplicationExitInfo reason " + reason);
                return null;
        }
    }

    private static Integer inRangeOrNull(int v, int lo, int hi) {
        // Out-of-range values become null and are never moved to the nearest bound.
        return (v < lo || v > hi) ? null : Integer.valueOf(v);
    }

    private static Long nonNegative(long v) {
        return v < 0 ? null : Long.valueOf(v);
    }

    /** Result of matching one {@link ApplicationExitInfo}. */
    static final class Verdict {
        String state;
        Long endedAtMs;
        LinkedHashMap<String, Object> termination;
        String note, noteKind;
    }
}
