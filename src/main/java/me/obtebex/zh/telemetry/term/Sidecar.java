package me.obtebex.zh.telemetry.term;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import me.obtebex.zh.telemetry.core.Redact;

/**
 * Streamed bounded capture of a trace stream → redacted {@code .gz}.
 *
 * <p>The trace is never buffered whole: it is read in 16 KiB chunks (at most
 * 2 MB) and gzip-written to a temp file as it flows, and a bounded
 * first-{@link #MAX_PARSE_BYTES} prefix is kept for parsing before the temp
 * is renamed into place.</p>
 *
 * <p>Text redaction needs whole lines, so complete {@code \n}-terminated runs
 * are scrubbed and written as they accumulate; the tail without a newline is
 * scrubbed and flushed at EOF. Binary streams skip redaction; the first 4 KiB
 * decide text vs binary via {@link TombstoneParser#hasTextMarker}. Every
 * failure is logged and swallowed.</p>
 */
final class Sidecar {

    private static final String TAG = "GxTel/Term";

    /** Hard cap on one trace stream's raw bytes. */
    static final int MAX_RAW_BYTES = 2 * 1024 * 1024;

    /** Cap on the head retained for parsing. */
    static final int MAX_PARSE_BYTES = 512 * 1024;

    /** Buffered text size at which everything is scrubbed and flushed, newline or not. */
    private static final int MAX_CARRY = 64 * 1024;

    /** Binary-vs-text probe depth. */
    private static final int SNIFF_BYTES = 4096;

    private static final int BUF = 16 * 1024;

    private Sidecar() {}

    /** What {@link #captureGz} produced beyond the .gz itself. */
    static final class Capture {
        /** First ≤ MAX_PARSE_BYTES raw bytes. */
        byte[] head;
        /** True iff the stream was treated as text and scrubbed (also for an empty stream). */
        boolean redacted;
    }

    /**
     * Stream {@code in} into {@code dir/name} (gzip, scrubbed for text,
     * raw for binary) and close it. Null if the directory can't be made, or
     * if a failed capture kept no bytes. Never throws.
     */
    static Capture captureGz(File dir, String name, InputStream in) {
        if (dir == null || in == null) return null;
        File tmp = new File(dir, name + ".tmp");
        File dest = new File(dir, name);
        ByteArrayOutputStream head = new ByteArrayOutputStream(BUF);
        Capture capture = new Capture();
        boolean renamed = false;
        GZIPOutputStream gz = null;
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            gz = new GZIPOutputStream(new FileOutputStream(tmp), 16 * 1024);
            byte[] buf = new byte[BUF];
            ByteArrayOutputStream carry = new ByteArrayOutputStream(8 * 1024);
            // null until the first chunk decides text-vs-binary: an empty
            // stream counts as textual, so it is reported as redacted.
            Boolean textual = null;
            int total = 0;
            // Stops at MAX_RAW_BYTES without draining. Bytes past 2 MiB are never read, and the
            // .gz holds only the prefix.
            while (total < MAX_RAW_BYTES) {
                int want = Math.min(BUF, MAX_RAW_BYTES - total);
                int n = in.read(buf, 0, want); // loop tolerates short reads
                if (n < 0) break;
                if (n == 0) continue;
                // head keeps the first 512 KiB whatever the text/binary decision, and is returned
                // even when the capture fails.
                if (head.size() < MAX_PARSE_BYTES) {
                    head.write(buf, 0, Math.min(n, MAX_PARSE_BYTES - head.size()));
                }
                total += n;
                if (textual == null) {
                    // Decided once, from the first non-empty read only. A short first read probes
                    // fewer than 4 KiB.
                    textual = looksTextual(buf, Math.min(n, SNIFF_BYTES));
                    capture.redacted = textual;
                }
                if (!textual) { // binary: raw, unredacted
                    gz.write(buf, 0, n);
                    continue;
                }
                carry.write(buf, 0, n);
                // A line longer than 64 KiB is flushed mid-line so carry stays bounded. Redaction
                // then sees that line in pieces.
                if (carry.size() >= MAX_CARRY) {
                    flushRedacted(gz, carry, false); // everything buffered
                } else {
                    flushRedacted(gz, carry, true);  // complete \n-lines only; tail waits
                }
            }
            if (Boolean.TRUE.equals(textual)) flushRedacted(gz, carry, false); // force tail
            if (textual == null) capture.redacted = true;
            gz.close(); // finishes the gzip trailer
            gz = null;
            // A failed rename still returns the Capture with head, so a non-null result does not
            // prove the .gz exists.
            renamed = tmp.renameTo(dest);
            if (!renamed) Log.w(TAG, "sidecar rename failed: " + name);
            capture.head = head.toByteArray();
            return capture;
        } catch (Throwable t) {
            Log.w(TAG, "sidecar capture failed: " + name, t);
            // A failure after any bytes arrived still yields the head for parsing.
            if (head.size() == 0) return null;
            capture.head = head.toByteArray();
            return capture;
        } finally {
            closeQuietly(gz);
            closeQuietly(in);
            if (!renamed) deleteQuietly(tmp); // only failed captures leave a temp
        }
    }

    /**
     * Drain complete {@code \n}-terminated lines from {@code carry} (or all
     * buffered bytes unless {@code linesOnly}), scrub them, and write the
     * result to {@code out}; leftover partial-line bytes stay in the buffer.
     */
    private static void flushRedacted(OutputStream out, ByteArrayOutputStream carry, boolean linesOnly)
            throws IOException {
        byte[] b = carry.toByteArray();
        int cut = b.length;
        if (linesOnly) {
            // Cut at the last newline; without one, wait for more bytes.
            for (cut = b.length - 1; cut >= 0; cut--) {
                if (b[cut] == '\n') break;
            }
            // With no newline, cut ends at -1 and becomes 0, so nothing is written and all bytes
            // return to carry. Example: "ab\ncd" gives cut 3, writing "ab\n" and keeping "cd".
            cut += 1;
        } else if (b.length >= MAX_CARRY) {
            // A forced mid-line flush stops before the last character's lead byte, so no UTF-8
            // character is split; its bytes wait in carry.
            for (int k = b.length - 1; k >= 0 && k >= b.length - 4; k--) {
                if ((b[k] & 0xC0) != 0x80) { if ((b[k] & 0xC0) == 0xC0) cut = k; break; }
            }
        }
        if (cut > 0) {
            // UTF-8 continuation bytes never collide with ASCII '\n' (0x0A), so
            // a line-aligned split cannot strand a partial sequence.
            out.write(Redact.scrub(new String(b, 0, cut, StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8));
        }
        // carry is rebuilt from the copy b, so only the unwritten tail survives.
        carry.reset();
        if (cut < b.length) carry.write(b, cut, b.length - cut);
    }

    /** NUL-free probe with a text marker = text tombstone. */
    private static boolean looksTextual(byte[] b, int n) {
        for (int i = 0; i < n; i++) {
            if (b[i] == 0) return false; // binary — never scan it for markers
        }
        // The copy trims the array to the probe length, since the marker check takes a whole
        // array.
        return TombstoneParser.hasTextMarker(java.util.Arrays.copyOf(b, n));
    }

    /**
     * Scrub and gzip an in-memory UTF-8 text into {@code dir/name} via a
     * temp file that is renamed into place.
     */
    static boolean writeGz(File dir, String name, String text) {
        if (dir == null || text == null) return false;
        String scrubbed = Redact.scrub(text);
        File tmp = new File(dir, name + ".tmp");
        File dest = new File(dir, name);
        GZIPOutputStream gz = null;
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) return false;
            gz = new GZIPOutputStream(new FileOutputStream(tmp), 16 * 1024);
            byte[] b = scrubbed.getBytes(StandardCharsets.UTF_8);
            // The cap applies to the scrubbed bytes, not to the input text.
            gz.write(b, 0, Math.min(b.length, MAX_RAW_BYTES)); // same cap as captureGz
            gz.close();
            gz = null;
            if (!tmp.renameTo(dest)) {
                Log.w(TAG, "sidecar rename failed: " + name);
                return false;
            }
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "sidecar write failed: " + name, t);
            return false;
        } finally {
            closeQuietly(gz);
            deleteQuietly(tmp); // only failed writes leave a temp
        }
    }

    /** Read a captured {@code .gz} back (≤ {@code max} final bytes), or null. */
    static byte[] readGzAll(File gz, int max) {
        if (gz == null || !gz.isFile() || max <= 0) return null;
        GZIPInputStream in = null;
        try {
            in = new GZIPInputStream(new FileInputStream(gz), BUF);
            ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
            byte[] buf = new byte[BUF];
            int total = 0;
            while (total < max) {
                int n = in.read(buf, 0, Math.min(BUF, max - total));
                if (n < 0) break;
                out.write(buf, 0, n);
                total += n;
            }
            // An empty decompressed result is reported as null, the same as a failure.
            return out.size() == 0 ? null : out.toByteArray();
        } catch (Throwable t) {
            Log.w(TAG, "sidecar re-read failed: " + gz.getName(), t);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /** Bounded text read (plain file) for prior-session records. */
    static String readSmall(File f, int max) {
        if (f == null || !f.isFile()) return null;
        InputStream in = null;
        try {
            in = new java.io.FileInputStream(f);
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(max, 8 * 1024));
            byte[] buf = new byte[8 * 1024];
            int total = 0;
            while (total < max) {
                // The cap bounds memory. Bytes beyond max are left unread, which is not treated as
                // an error.
                int n = in.read(buf, 0, Math.min(buf.length, max - total));
                if (n < 0) break;
                out.write(buf, 0, n);
                total += n;
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            Log.w(TAG, "read failed: " + f, t);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            // Only IOException is swallowed; runtime exceptions from close propagate.
            c.close();
        } catch (IOException ignored) {
        }
    }

    static void deleteQuietly(File f) {
        try {
            // An absent file is a no-op. A failed delete is logged and never thrown.
            if (f != null && f.exists() && !f.delete()) {
                Log.w(TAG, "could not delete " + f.getName());
            }
        } catch (Throwable ignored) {
        }
    }
}
