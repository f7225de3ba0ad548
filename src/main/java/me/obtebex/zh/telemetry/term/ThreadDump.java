package me.obtebex.zh.telemetry.term;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import me.obtebex.zh.telemetry.core.Redact;

/**
 * Thread-state collection.
 *
 * <p>{@link #procThreads()}, {@link #processCpuTicks()} and {@link #stateCensus()} read
 * only {@code /proc}. {@link #javaThreads()} is the richer dump built from
 * {@code Thread.getAllStackTraces()}.
 *
 * <p>Redaction: frame lines are not filtered individually, but the whole Java dump is run
 * through {@link Redact#scrub} with {@link #MAX_JAVA_STACK} as the cap.
 */
final class ThreadDump {

    private static final String TAG = "GxTel/Term";

    /** Hard cap for the Java thread dump. */
    private static final int MAX_JAVA_STACK = 16384;

    /** Threads listed before the dump summarizes rather than enumerates. */
    private static final int MAX_THREADS = 256;

    /** Frames kept per thread. Deep recursion must not be able to starve the other threads. */
    private static final int MAX_FRAMES_PER_THREAD = 24;

    private ThreadDump() {}

    /**
     * Thread listing built from {@code /proc/self/task}.
     * One line per thread: {@code tid state name utime stime}. The name is taken from
     * {@code stat}; the parse anchors on the LAST close paren so names containing spaces
     * or parens are handled.
     */
    static String procThreads() {
        StringBuilder sb = new StringBuilder(4096);
        try {
            File taskDir = new File("/proc/self/task");
            String[] tids = taskDir.list();
            if (tids == null) return "(/proc/self/task unreadable)";
            // Lexicographic string order, so "100" sorts before "99". It only makes the listing
            // deterministic.
            Arrays.sort(tids);
            int n = 0;
            for (String tid : tids) {
                // n counts only printed threads. The remainder therefore also includes entries
                // skipped earlier because their stat was unreadable.
                if (n >= MAX_THREADS) {
                    sb.append("... ").append(tids.length - n).append(" more threads\n");
                    break;
                }
                String stat = Sidecar.readSmall(new File(taskDir, tid + "/stat"), 1024);
                if (stat == null) continue;
                // The thread name may itself contain ')', so only the last one ends it. For
                // example, in "42 (a) b) S ..." the name is "a) b" and the fields start at "S".
                int lastParen = stat.lastIndexOf(')');
                int firstParen = stat.indexOf('(');
                if (lastParen < 0 || firstParen < 0 || lastParen < firstParen) continue;
                String comm = stat.substring(firstParen + 1, lastParen);
                // Indices here are relative to the text after the name. Overall stat fields 3, 14
                // and 15 (state, utime, stime) become [0], [11] and [12].
                String[] f = stat.substring(lastParen + 1).trim().split("\\s+");
                // After the comm: [0]=state [11]=utime [12]=stime (clock ticks).
                String state = f.length > 0 ? f[0] : "?";
                String utime = f.length > 11 ? f[11] : "?";
                String stime = f.length > 12 ? f[12] : "?";
                sb.append(tid).append(' ').append(state).append(' ').append(comm)
                  .append(" utime=").append(utime).append(" stime=").append(stime).append('\n');
                n++;
            }
            if (n == 0) sb.append("(no thread stats readable)\n");
        } catch (Throwable t) {
            Log.w(TAG, "procThreads failed", t);
            sb.append("(thread scan failed: ").append(t.getClass().getSimpleName()).append(")\n");
        }
        return sb.toString();
    }

    /** Total process CPU (utime+stime) in clock ticks, or -1. */
    static long processCpuTicks() {
        try {
            String stat = Sidecar.readSmall(new File("/proc/self/stat"), 2048);
            if (stat == null) return -1L;
            int lastParen = stat.lastIndexOf(')');
            if (lastParen < 0) return -1L;
            String[] f = stat.substring(lastParen + 1).trim().split("\\s+");
            // At least 13 fields are needed to reach stime. A non-numeric field throws and is
            // reported as -1.
            if (f.length <= 12) return -1L;
            return Long.parseLong(f[11]) + Long.parseLong(f[12]);
        } catch (Throwable t) {
            Log.w(TAG, "processCpuTicks failed", t);
            return -1L;
        }
    }

    /** Histogram of /proc/self/task states, e.g. {@code "threads=14 R=1 S=12 D=1"}. */
    static String stateCensus() {
        int total = 0;
        int[] counts = new int[128];
        try {
            String[] tids = new File("/proc/self/task").list();
            if (tids == null) return "threads=?";
            for (String tid : tids) {
                String stat = Sidecar.readSmall(new File("/proc/self/task", tid + "/stat"), 512);
                if (stat == null) continue;
                int lastParen = stat.lastIndexOf(')');
                // The state is the character after ") ". The bound check keeps charAt(lastParen +
                // 2) in range.
                if (lastParen < 0 || lastParen + 2 >= stat.length()) continue;
                char st = stat.charAt(lastParen + 2);
                // Characters of 128 and above are skipped, but that thread still counts in total.
                // Only R, S, D, Z and T are printed, so other states appear only in the total.
                if (st < 128) counts[st]++;
                total++;
            }
        } catch (Throwable t) {
            Log.w(TAG, "stateCensus failed", t);
            return "threads=?";
        }
        StringBuilder sb = new StringBuilder(48).append("threads=").append(total);
        for (char st : new char[] {'R', 'S', 'D', 'Z', 'T'}) {
            if (counts[st] > 0) sb.append(' ').append(st).append('=').append(counts[st]);
        }
        return sb.toString();
    }

    /**
     * jstack-style dump of every JVM thread, scrubbed and capped at {@link #MAX_JAVA_STACK}.
     * Returns null if enumeration fails or the result is empty.
     */
    static String javaThreads() {
        try {
            Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
            List<Thread> threads = new ArrayList<>(traces.keySet());
            // "main" first so it survives the cap, then by name.
            threads.sort((a, b) -> {
                boolean am = "main".equals(a.getName()), bm = "main".equals(b.getName());
                if (am != bm) return am ? -1 : 1;
                return a.getName().compareTo(b.getName());
            });
            StringBuilder sb = new StringBuilder(4096);
            for (Thread th : threads) {
                // The cap is checked before each thread and after each frame, so the text can
                // overshoot by one line. The scrub below applies the cap.
                if (sb.length() >= MAX_JAVA_STACK) break;
                sb.append('"').append(th.getName()).append("\" ").append(th.getState()).append('\n');
                StackTraceElement[] frames = traces.get(th);
                // A thread without frames still gets its header line.
                if (frames == null) continue;
                int depth = Math.min(frames.length, MAX_FRAMES_PER_THREAD);
                for (int i = 0; i < depth; i++) {
                    sb.append("    at ").append(frames[i]).append('\n');
                    if (sb.length() >= MAX_JAVA_STACK) break;
                }
            }
            String scrubbed = Redact.scrub(sb.toString(), MAX_JAVA_STACK);
            // Empty output becomes null, matching the failure return.
            return scrubbed.isEmpty() ? null : scrubbed;
        } catch (Throwable t) {
            Log.w(TAG, "javaThreads failed", t);
            return null;
        }
    }
}
