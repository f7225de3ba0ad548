package me.obtebex.zh.telemetry.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import me.obtebex.zh.telemetry.core.GxJson;

/**
 * Persistence of one {@link QueueEntry}'s upload state in the entry's
 * {@code queue.json}.
 *
 * <p>Writes go to a temp file, are {@code fsync}ed, then renamed over the
 * target. {@link #load} treats an unreadable {@code queue.json} as never
 * attempted.
 */
final class QueueStore {

    static final String FILE = "queue.json";

    private static final String TMP = "queue.json.tmp";

    private QueueStore() {
    }

    /**
     * Load the persisted state for one bundle directory.
     *
     * @param entryDir      bundle directory.
     * @param fileMtimeMs   fallback {@code first_seen_ms} when queue.json is
     *                      absent and there is no {@code session.json}.
     * @return the entry; never {@code null}. Absent/unreadable queue.json
     *         yields a never-attempted entry.
     */
    static QueueEntry load(File entryDir, long fileMtimeMs) {
        QueueEntry e = new QueueEntry(entryDir);
        // Seeded before the try, so a throw anywhere below still returns an entry whose first-seen
        // time is the caller's fallback.
        e.firstSeenMs = fileMtimeMs;
        try {
            File q = new File(entryDir, FILE);
            if (!q.isFile()) {
                /* No queue.json yet: take first_seen from session.json's
                 * mtime when that file exists, otherwise keep the fallback
                 * seeded above. */
                File session = new File(entryDir, "session.json");
                // File.lastModified gives 0 when the time is unknown, so a zero mtime keeps the
                // fallback instead of overwriting it.
                long sessionMtime = session.isFile() ? session.lastModified() : 0L;
                if (sessionMtime > 0L) e.firstSeenMs = sessionMtime;
                return e;
            }
            Map<String, String> v = RecordPeek.read(q,
                    "status", "attempts", "first_seen_ms", "last_attempt_ms",
                    "next_attempt_ms", "uploaded_ms", "sampled", "reason", "http");
            String st = str(v.get("status"));
            // Only a non-empty status replaces the status the constructor set. Absent, null or ""
            // keeps it.
            if (st != null) e.status = st;
            e.attempts = (int) num(v.get("attempts"), 0L);
            // An absent, null or unparseable first_seen_ms keeps the value seeded from
            // fileMtimeMs.
            e.firstSeenMs = num(v.get("first_seen_ms"), e.firstSeenMs);
            e.lastAttemptMs = num(v.get("last_attempt_ms"), 0L);
            e.nextAttemptMs = num(v.get("next_attempt_ms"), 0L);
            e.uploadedMs = num(v.get("uploaded_ms"), 0L);
            // Stays null unless the file holds the exact literal true or false.
            e.sampled = bool(v.get("sampled"));
            e.reason = str(v.get("reason"));
            e.http = (int) num(v.get("http"), 0L);
        } catch (Throwable t) {
            /* A malformed queue.json means "never attempted" for
             * scheduling purposes. */
            GxNetLog.internal("queue.json unreadable in " + entryDir.getName()
                    + "; treating as never attempted", t);
        }
        return e;
    }

    /**
     * Persist one entry atomically. Best-effort: any failure is logged
     * internally and reported via the return value, never thrown.
     *
     * @return {@code true} when the file was written and renamed.
     */
    static boolean save(QueueEntry e) {
        // A null entry, a null dir or a missing dir is reported as not saved and is never thrown.
        if (e == null) return false;
        File tmp = null;
        FileOutputStream fos = null;
        try {
            if (e.dir == null) return false;
            if (!e.dir.isDirectory()) return false;
            tmp = new File(e.dir, TMP);
            byte[] data = GxJson
                    .write(e.toMap()).getBytes(StandardCharsets.UTF_8);
            fos = new FileOutputStream(tmp);
            fos.write(data);
            fos.flush();
            // The data is fsynced before the rename, so a crash cannot leave queue.json naming
            // bytes that never reached disk.
            fos.getFD().sync();
            fos.close();
            // Cleared so the finally block does not close the stream a second time.
            fos = null;
            File dst = new File(e.dir, FILE);
            if (!tmp.renameTo(dst)) {
                // Rename can fail while the target exists, so the target is deleted and the rename
                // retried. If the delete succeeds and the retry fails, no queue.json remains and
                // load treats the entry as never attempted.
                if (!dst.delete() || !tmp.renameTo(dst)) {
                    GxNetLog.internal("queue.json rename failed in "
                            + e.dir.getName(), null);
                    if (tmp.exists()) tmp.delete();
                    return false;
                }
            }
            if (tmp.exists()) tmp.delete();
            return true;
        } catch (Throwable t) {
            GxNetLog.internal("queue.json write failed in "
                    + (e == null || e.dir == null ? "?" : e.dir.getName()), t);
            return false;
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException ioE) {
                /* ignore */
            }
            // After a successful rename the temp file no longer exists. This only removes
            // leftovers from a failed write.
            if (tmp != null && tmp.exists()) tmp.delete();
        }
    }

    /* ---- peek value conversions ---- */

    private static String str(String v) {
        if (v == null || RecordPeek.NULL.equals(v)) return null;
        return v.isEmpty() ? null : v;
    }

    private static long num(String v, long def) {
        if (v == null || RecordPeek.NULL.equals(v)) return def;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static Boolean bool(String v) {
        if (v == null || RecordPeek.NULL.equals(v)) return null;
        return "true".equals(v) ? Boolean.TRUE
                : ("false".equals(v) ? Boolean.FALSE : null);
    }
}
