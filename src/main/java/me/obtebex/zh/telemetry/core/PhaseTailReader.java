package me.obtebex.zh.telemetry.core;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Tails the engine phase log ({@link EngineLogWatch}) for {@code GXPHASE<TAB>} lines and stamps each
 * accepted line via {@link GxSession#enginePhase}.
 *
 * <p>A malformed line is recorded as a nonfatal and dropped; the read position still advances past
 * it. This thread never throws out of {@link #run}. It is a single background daemon thread polling
 * the log on a fixed delay.
 */
final class PhaseTailReader implements Runnable {

    private static final String TAG = "GxTel";
    /** Phase-fact line prefix. */
    private static final String PREFIX = "GXPHASE\t";
    /** Cap on a partial line carried across reads. */
    private static final int MAX_LINE = 8192;
    /** A single read chunk. */
    private static final int CHUNK = 65536;
    /** Cadence of the engine-log poll. */
    private static final long POLL_MS = 750L;

    private final GxSession session;

    private final File logFile;
    private final Thread thread;

    /** Reusable line accumulator across polls (a line can straddle two reads). */
    private final StringBuilder carry = new StringBuilder(256);

    /** Watch over the engine log, used to decide whether the file belongs to this launch. */
    private EngineLogWatch watch;
    /** True once a stat on the phase log has failed with a non-ENOENT error. Never retried; rotation
     *  detection then degrades to file length. */
    private boolean statBroken;

    // Poller-thread-confined state.
    private long offset;
    private long dev, ino;

    PhaseTailReader(GxSession session, File logFile) {
        this.session = session;
        this.logFile = logFile;
        // A Thread can be started only once. A second start() throws, and that is caught and
        // recorded as a nonfatal.
        this.thread = new Thread(this, "gxtel-phase-tail");
        this.thread.setDaemon(true);
    }

    /** Starts the reader thread. Never throws into the caller. */
    void start() {
        try {
            thread.start();
        } catch (Throwable t) {
            Log.w(TAG, "phase tail reader could not start", t);
            session.nonfatal("phase_tail_failed",
                    "tail reader not started: " + t.getClass().getSimpleName());
        }
    }

    /** Asks the reader to stop. Idempotent. */
    void stop() {
        // Set before the interrupt so the loop sees it even if the interrupt lands outside sleep.
        stop = true;
        try {
            thread.interrupt();
        } catch (Throwable ignored) {
            // Interrupting the helper thread is best-effort.
        }
    }

    @Override
    public void run() {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        } catch (Throwable ignored) {
            // Priority is a scheduling preference; a refused hint must not stop the reader.
        }
        try {
            attach();
        } catch (Throwable t) {
            Log.w(TAG, "phase tail attach failed", t);
            session.nonfatal("phase_tail_failed",
                    "attach failed: " + t.getClass().getSimpleName());
            // An attach failure ends the reader for good. There is no retry.
            return;
        }
        while (!stop) {
            try {
                pump();
            } catch (Throwable t) {
                // One poll's fault is recorded and survived — the next poll retries.
                Log.w(TAG, "phase tail poll failed", t);
                session.nonfatal("phase_tail_failed",
                        "tail poll failed: " + t.getClass().getSimpleName());
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag. break ends the loop even when stop was not set.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /** Records the starting position in the engine phase log. If the file belongs to this launch
     *  ({@code watch.isThisLaunch()}) it is read from the start; otherwise reading starts at its end
     *  so the previous launch's lines are not replayed. */
    private void attach() {
        watch = EngineLogWatch.attach(logFile);
        FileIdent st = identOf(logFile);
        // No file yet: reading starts at 0 once it appears, so a file created after attach is read
        // in full.
        if (st == null) {
            dev = ino = 0L;
            offset = 0L;
            return;
        }
        dev = st.dev;
        ino = st.ino;
        if (watch.isThisLaunch()) {
            offset = 0L;
        } else {
            // Previous launch's file: start at the end and record the skipped bytes.
            offset = st.size;
            session.event('I', "gxtel", "engine log at attach belongs to the previous launch;"
                    + " skipping " + st.size + " bytes until the engine rotates it");
        }
    }

    /**
     * One poll: re-check the file identity, then consume from the recorded offset to the current end,
     * handling newline-terminated lines and carrying any partial tail forward.
     *
     * <ul>
     *   <li><b>Missing file</b>: drop the position and identity.</li>
     *   <li><b>New/replaced inode</b>: adopt the new identity and read from its beginning.</li>
     *   <li><b>Shrink in place</b>: truncated — read from 0.</li>
     * </ul>
     */
    private void pump() throws Exception {
        FileIdent st = identOf(logFile);
        if (st == null) {
            if (dev != 0L || ino != 0L || offset != 0L) {
                dev = ino = 0L;
                offset = 0L;
                carry.setLength(0);
            }
            return;
        }
        // 0/0 means no identity latched. On the stat fallback ino is always 0, so the replacement
        // branch never fires and only shrinkage resets the offset.
        if (dev == 0L && ino == 0L) {
            // First identity seen: latch it, the read position is unchanged.
            dev = st.dev;
            ino = st.ino;
        } else if (st.ino != 0L && (st.ino != ino || st.dev != dev)) {
            // A different file now owns the path: never reuse an offset from the previous file.
            dev = st.dev;
            ino = st.ino;
            offset = 0L;
            carry.setLength(0);
        }

        final long size = st.size;
        if (size == offset) return;

        // Shrank in place: the file was truncated/rewritten — re-read from the start.
        if (size < offset) {
            // Only shrinkage is caught here. A same-inode rewrite that ends at or past the old
            // offset is read on from the old offset.
            offset = 0L;
            carry.setLength(0);
        }

        // Backlog cap: skip to the newest BACKLOG_CAP bytes and record the gap.
        if (size - offset > BACKLOG_CAP) {
            // Example: size 10 MiB, offset 1 MiB. newStart = 10 - 4 = 6 MiB, so skipped = 5 MiB
            // and the last 4 MiB (4194304 bytes) are read.
            long newStart = size - BACKLOG_CAP;
            long skipped = newStart - offset;
            offset = newStart;
            // The first line after a skip may start mid-line. handleLine looks for the prefix
            // anywhere in a line, so that line is lost only if the cut falls inside the prefix.
            carry.setLength(0); // a half-line in hand belongs to the skipped span
            session.nonfatal("engine_log_backlog",
                    "engine log backlog skipped: " + skipped + " bytes");
        }

        try (RandomAccessFile rafLog = new RandomAccessFile(logFile, "r")) {
            rafLog.seek(offset);
            byte[] chunk = new byte[CHUNK];
            // Reads only up to the size stat reported this poll. Bytes appended meanwhile wait for
            // the next poll.
            while (offset < size) {
                if (stop) return;
                int want = (int) Math.min(CHUNK, size - offset);
                int n = rafLog.read(chunk, 0, want);
                if (n <= 0) return; // racing truncation; retry next poll
                // The offset advances before decoding, so consumed bytes are never re-read even if
                // handling a line fails.
                offset += n;
                // Each chunk is decoded on its own, so a multi-byte character split at a chunk
                // edge becomes replacement characters. The ASCII prefix, tab and digits are
                // unaffected.
                feed(new String(chunk, 0, n, StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Splits {@code chunk} into newline-terminated lines and handles each. A trailing partial line is
     * carried forward; if the carry exceeds {@link #MAX_LINE} it is discarded.
     */
    private void feed(String chunk) {
        int lineStart = 0;
        for (int i = 0; i < chunk.length(); i++) {
            if (chunk.charAt(i) != '\n') continue;
            // carry holds the partial line left over from the previous chunk or poll.
            carry.append(chunk, lineStart, i);
            String line = carry.toString();
            carry.setLength(0);
            lineStart = i + 1;
            handleLine(line);
        }
        carry.append(chunk, lineStart, chunk.length());
        // Only the carried partial is capped. A complete line inside one chunk is handled at any
        // length. After a discard, the line's remainder is handled as a line of its own when its
        // newline arrives.
        if (carry.length() > MAX_LINE) carry.setLength(0);
    }

    /** Parses one complete log line. Tolerates non-GXPHASE lines and CRLF; never throws. */
    private void handleLine(String line) {
        if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
        int idx = line.indexOf(PREFIX);
        if (idx < 0) return; // not a phase line
        String rest = line.substring(idx + PREFIX.length());
        int tab = rest.indexOf('\t');
        // Rejects a missing tab, an empty phase name (tab at 0) or an empty value. Example:
        // "GXPHASE\tSDL_INIT\t1234" gives SDL_INIT and 1234.
        if (tab <= 0 || tab == rest.length() - 1) {
            session.nonfatal("phase_parse_failed", Redact.clamp(line, 200));
            return;
        }
        String phaseStr = rest.substring(0, tab);
        // trim drops surrounding spaces only. A further tab inside the value makes parseLong fail.
        String valStr = rest.substring(tab + 1).trim();

        Phase phase = Phase.fromWire(phaseStr);
        if (phase == null) {
            // Unknown phase name; recorded name-capped.
            session.nonfatal("phase_unknown", Redact.clamp(phaseStr, 64));
            return;
        }
        long val;
        try {
            val = Long.parseLong(valStr);
        } catch (NumberFormatException nfe) {
            session.nonfatal("phase_parse_failed", Redact.clamp(line, 200));
            return;
        }
        if (val < 0) {
            session.nonfatal("phase_parse_failed", Redact.clamp(line, 200));
            return;
        }
        session.enginePhase(phase, val);
    }

    /**
     * Stats {@code f}. Returns null when the file is absent. After a non-ENOENT stat failure the
     * failure is recorded once and identity falls back to the File API (dev/ino 0, length only).
     */
    private FileIdent identOf(File f) {
        if (f == null) return null;
        if (!statBroken) {
            try {
                StructStat st = Os.stat(f.getPath());
                return new FileIdent(st.st_dev, st.st_ino, st.st_size, f.lastModified());
            } catch (ErrnoException e) {
                // ENOENT does not set statBroken, so an absent file never disables stat.
                if (e.errno == OsConstants.ENOENT) return null; // absence is state, not error
                // Never retried. From here on dev/ino are 0, so a replaced file is noticed only if
                // it is shorter than the offset.
                statBroken = true;
                session.nonfatal("phase_tail_failed",
                        "stat unusable (errno " + e.errno + "); rotation detection degraded to length");
            } catch (Throwable t) {
                statBroken = true;
                session.nonfatal("phase_tail_failed",
                        "stat unusable: " + t.getClass().getSimpleName()
                                + "; rotation detection degraded to length");
            }
        }
        // isFile() is false for a directory as well as an absent path, so both read as absent.
        if (!f.isFile()) return null;
        return new FileIdent(0L, 0L, f.length(), f.lastModified());
    }

    /** File identity. {@code dev}+{@code ino} are 0 on the File API fallback. */
    private static final class FileIdent {
        final long dev;
        final long ino;
        final long size;
        final long mtimeMs;

        FileIdent(long dev, long ino, long size, long mtimeMs) {
            this.dev = dev;
            this.ino = ino;
            this.size = size;
            this.mtimeMs = mtimeMs;
        }
    }

    /** Backlog bound per pump: at most this many of the newest unread bytes are read, the rest
     *  skipped (nonfatal-recorded). */
    private static final int BACKLOG_CAP = 4 * 1024 * 1024;

    /** Set by {@link #stop()} to end the polling loop. */
    private volatile boolean stop;
}
