/*
 * Reads a record file into memory, gzips it and wraps the result in a Prepared that holds the
 * compressed bytes, a fatal reason, or neither. Size checks limit the raw input to MAX_RAW_BYTES
 * and the compressed output to GxNet.MAX_BODY_BYTES. A missing, empty or oversized file gives a
 * fatal result. An error thrown while reading or compressing is logged through GxNetLog.internal
 * and gives a deferred result, so the caller can try again later.
 */
package me.obtebex.zh.telemetry.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

final class Body {

    /**
     * 8 MiB, or 8,388,608 bytes, checked against File.length() before any byte is read.
     */
    static final long MAX_RAW_BYTES = 8L * 1024L * 1024L;

    private Body() {
    }

    static Prepared gzip(File file) {

        InputStream in = null;
        GZIPOutputStream gz = null;
        try {
            if (file == null || !file.isFile()) {
                return Prepared.fatal("record file missing");
            }

            long rawLen = file.length();
            // File.length() also returns 0 when the length cannot be determined, so that case is
            // reported as empty too.
            if (rawLen <= 0) {
                return Prepared.fatal("record file empty");
            }
            if (rawLen > MAX_RAW_BYTES) {
                return Prepared.fatal("record " + rawLen + " B exceeds the "
                        + MAX_RAW_BYTES + " B read cap");
            }

            // Initial capacity is a quarter of the raw size plus 1 KiB, capped at 256 KiB, which
            // keeps the cast within int range; a 400,000-byte file gives 101,024 and an 8 MiB file
            // gives 262,144.
            ByteArrayOutputStream sink =
                    new ByteArrayOutputStream((int) Math.min(rawLen / 4 + 1024, 256 * 1024));
            gz = new GZIPOutputStream(sink, 8 * 1024);
            in = new BufferedInputStream(new FileInputStream(file), 8 * 1024);

            byte[] buf = new byte[8 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                gz.write(buf, 0, n);
            }

            // finish writes the gzip trailer, so the sink holds a complete stream before
            // toByteArray copies it.
            gz.finish();
            gz.close();

            byte[] packed = sink.toByteArray();
            if (packed.length > GxNet.MAX_BODY_BYTES) {
                return Prepared.fatal("gzipped body " + packed.length + " B exceeds the "
                        + GxNet.MAX_BODY_BYTES + " B cap");
            }
            return Prepared.ok(packed);
        } catch (Throwable t) {
            GxNetLog.internal("could not gzip " + (file == null ? "?" : file.getPath()), t);
            return Prepared.deferred();
        } finally {
            // Closing again after the close above is harmless; on a failure it frees the
            // compressor.
            if (gz != null) {
                try {
                    gz.close();
                } catch (IOException ignored) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Three states: ok has non-null bytes; fatal has null bytes and a reason; deferred has both
     * null, so isOk and isFatal are both false for it.
     */
    static final class Prepared {
        final byte[] bytes;
        final String fatalReason;

        private Prepared(byte[] bytes, String fatalReason) {
            this.bytes = bytes;
            this.fatalReason = fatalReason;
        }

        static Prepared ok(byte[] bytes) {
            return new Prepared(bytes, null);
        }

        static Prepared fatal(String reason) {
            return new Prepared(null, reason);
        }

        static Prepared deferred() {
            return new Prepared(null, null);
        }

        boolean isOk() {
            return bytes != null;
        }

        boolean isFatal() {
            return bytes == null && fatalReason != null;
        }
    }
}
