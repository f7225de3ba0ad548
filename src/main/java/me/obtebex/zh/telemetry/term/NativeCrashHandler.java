package me.obtebex.zh.telemetry.term;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.LinkedHashMap;

import me.obtebex.zh.telemetry.core.GxJson;

/**
 * In-process native crash capture for devices below API 30, where
 * {@code ApplicationExitInfo} does not exist.
 *
 * A native signal handler writes a short record (signal, code, faulting module
 * and offset, fault address, thread id, wall clock) to a well-known file in the
 * session directory. The file is read on the next start and becomes
 * {@code session.termination} with {@code detected_by = "signal_handler"}.
 *
 * The whole path is fail-soft: a missing library, an unwritable directory, or a
 * failed signal registration all degrade to "no native buckets" without
 * affecting the rest of the module.
 */
final class NativeCrashHandler {

    private static final String TAG = "GxTel/Term";

    /** The well-known crash-record file inside a session directory. */
    static final String CRASH_FILE = "native-crash.txt";

    // The record is a handful of short ascii lines; anything beyond this is not
    // read.
    private static final int MAX_CRASH_BYTES = 8 * 1024;

    private NativeCrashHandler() {
    }

    /**
     * Whether native signal capture should be armed on this device. At API 30+
     * {@code ApplicationExitInfo} is available, so the in-process handler is not
     * needed.
     */
    static boolean wanted() {
        // R is API 30, so this is false on API 30 and above.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
    }

    /**
     * Arm the in-process handlers for the current session, writing crash records
     * into {@code sessionDir}. Any failure returns false after logging once; the
     * caller continues without native buckets.
     */
    static boolean install(File sessionDir) {
        if (sessionDir == null) return false;
        try {
            // An existing directory is reused; mkdirs runs only when it is absent.
            if (!sessionDir.isDirectory() && !sessionDir.mkdirs()) {
                Log.w(TAG, "no session dir; native handler not armed");
                return false;
            }
            if (!GxNative.load()) return false;
            File crashFile = new File(sessionDir, CRASH_FILE);
            // The native side receives an absolute path, and any non-zero return counts as
            // failure.
            int rc = GxNative.installSignalHandler(crashFile.getAbsolutePath());
            if (rc != 0) {
                Log.w(TAG, "installSignalHandler failed rc=" + rc);
                return false;
            }
            Log.i(TAG, "native signal handler armed (API " + Build.VERSION.SDK_INT + ")");
            return true;
        } catch (Throwable t) {
            // Arming native capture must never propagate.
            Log.w(TAG, "native handler install failed", t);
            return false;
        }
    }

    /**
     * Read a crash record left by a signal handler in {@code sessionDir}, if any.
     * Returns a populated {@code session.termination} skeleton, or {@code null}
     * when there is no usable record. The private field {@code _wall_ms} carries
     * the wall-clock capture instant; callers must {@link #takeWallMs strip} it
     * before the record is sent.
     */
    static LinkedHashMap<String, Object> read(File sessionDir) {
        if (sessionDir == null) return null;
        File f = new File(sessionDir, CRASH_FILE);
        // An absent or empty file means there is no record. It is not treated as an error and
        // nothing is logged.
        if (!f.isFile() || f.length() == 0) return null;
        String text = Sidecar.readSmall(f, MAX_CRASH_BYTES);
        // The text must begin with the "GXCRASH" marker. An unreadable file or any other content
        // is logged and ignored.
        if (text == null || !text.startsWith("GXCRASH")) {
            Log.w(TAG, "crash record present but unrecognised: " + sessionDir.getName());
            return null;
        }

        LinkedHashMap<String, Object> t = GxJson.terminationSkeleton();
        Integer sig = null;
        Integer code = null;
        String module = null;
        String offset = null;
        int tid = -1;
        long wallMs = -1;
        // Each line is "key<TAB>value". Lines with no tab or an empty key are skipped, unknown
        // keys are ignored, and a repeated key keeps its last value. Values are trimmed, which
        // also drops a trailing CR.
        for (String line : text.split("\n")) {
            int tab = line.indexOf('\t');
            if (tab <= 0) continue;
            String key = line.substring(0, tab);
            String val = line.substring(tab + 1).trim();
            if (val.isEmpty()) continue;
            switch (key) {
                case "sig":
                    sig = parseInt(val);
                    break;
                case "code":
                    code = parseInt(val);
                    break;
                case "module":
                    module = TombstoneParser.basename(val);
                    break;
                case "offset":
                    offset = TombstoneParser.normHex(val);
                    break;
                case "fault":
                    // fault_addr goes into the map at once. If the signal check below fails, the
                    // whole map is discarded with it.
                    t.put("fault_addr", TombstoneParser.normHex(val));
                    break;
                case "tid": {
                    Integer parsedTid = parseInt(val);
                    // An unparsable tid stays at -1, and describe() leaves it out.
                    tid = parsedTid == null ? -1 : parsedTid;
                    break;
                }
                case "wall_ms":
                    // An unparsable wall_ms becomes -1. Only positive values are kept below.
                    wallMs = parseLong(val);
                    break;
                default:
                    break;
            }
        }

        // Only signals 1 to 64 are accepted. A missing or unparsable sig discards the whole
        // record.
        if (sig == null || sig < 1 || sig > 64) {
            Log.w(TAG, "crash record carries no usable signal: " + sessionDir.getName());
            return null;
        }
        t.put("signal", sig);
        t.put("pc_module", module);
        if (module != null) {
            // pc_offset is sent only together with a module name.
            t.put("pc_offset", offset);
        } else if (offset != null) {
            // An offset with no nameable module is meaningless evidence; drop it
            // rather than send a dangling address.
            Log.w(TAG, "pc offset without a nameable module; both dropped: " + sessionDir.getName());
        }
        t.put("detected_by", "signal_handler");
        t.put("description", describe(sig, code, module, tid));
        if (wallMs > 0) t.put("_wall_ms", wallMs);
        return t;
    }

    /** Detach the private wall-clock reading, or null if absent. Never transmitted. */
    static Long takeWallMs(LinkedHashMap<String, Object> t) {
        if (t == null) return null;
        Object o = t.remove("_wall_ms");
        // The key is removed even when its value is not a Number, so the field never survives this
        // call.
        return (o instanceof Number) ? ((Number) o).longValue() : null;
    }

    private static String describe(int sig, Integer code, String module, int tid) {
        StringBuilder b = new StringBuilder(96);
        // For example, sig 11, code 1, no module and tid 1234 on API 28 give "native SIGSEGV code
        // 1 tid 1234 (in-process signal handler; no ApplicationExitInfo on API 28)".
        b.append("native ").append(signalName(sig));
        if (code != null) b.append(" code ").append(code);
        if (module != null) b.append(" in ").append(module);
        if (tid > 0) b.append(" tid ").append(tid);
        b.append(" (in-process signal handler; no ApplicationExitInfo on API ")
                .append(Build.VERSION.SDK_INT).append(")");
        return b.toString();
    }

    private static String signalName(int sig) {
        switch (sig) {
            case 4:
                return "SIGILL";
            case 6:
                return "SIGABRT";
            case 8:
                return "SIGFPE";
            case 11:
                return "SIGSEGV";
            case 7:
                return "SIGBUS";
            default:
                // Signals without a name here are shown by number, for example "signal 5".
                return "signal " + sig;
        }
    }

    /** Remove the record after it has been folded into an event. */
    static void clear(File sessionDir) {
        if (sessionDir == null) return;
        // If the file survives the delete, the next read() of this directory picks it up again.
        Sidecar.deleteQuietly(new File(sessionDir, CRASH_FILE));
    }

    private static Integer parseInt(String s) {
        try {
            // Any parse failure, including a null string, becomes null, so one bad line does not
            // reject the whole record.
            return Integer.valueOf(s);
        } catch (Throwable t) {
            return null;
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (Throwable t) {
            return -1;
        }
    }
}
