/*
 * SHA-256 helpers and a patch applier for the game import. digest and hex produce the lowercase
 * hex form compared with the catalog hashes, and hash streams a whole file through them. patch
 * rebuilds a file from an old file plus a record stream, copying ranges of the old file or literal
 * bytes from the patch.
 */
package me.obtebex.zh;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class ImportBytes {
    static MessageDigest digest() {
        // Every Java platform must provide SHA-256, so failure here is treated as impossible.
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
    }

    static String hex(byte[] value) {
        StringBuilder out = new StringBuilder(64);
        for (byte b : value) out.append(String.format(Locale.ROOT, "%02x", b & 255));
        return out.toString();
    }

    static String hash(File file) throws IOException {
        MessageDigest digest = digest();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[131072];
            for (int n; (n = in.read(buffer)) != -1; ) digest.update(buffer, 0, n);
        }
        return hex(digest.digest());
    }

    /**
     * Each record is a 4-byte big-endian signed offset and a 4-byte length. An offset of -1 copies
     * length literal bytes from the patch; a non-negative offset copies from old at oldStart plus
     * offset. maximum is the remaining output budget and shrinks per record. End of stream is
     * accepted only between records, since readInt and readFully throw on a truncated one.
     */
    static void patch(RandomAccessFile old, long oldStart, long oldLength, InputStream patch,
                      OutputStream out, long maximum) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(patch));
        byte[] data = new byte[65536];
        for (int operation; (operation = in.read()) != -1; ) {
            int offset = operation << 24 | in.readUnsignedByte() << 16 |
                    in.readUnsignedByte() << 8 | in.readUnsignedByte();
            int length = in.readInt();
            // The long cast keeps offset plus length from overflowing int before the bounds
            // comparison.
            if (length <= 0 || length > maximum || offset < -1 ||
                    offset >= 0 && offset + (long) length > oldLength)
                throw new IOException("Invalid update");
            maximum -= length;
            if (offset >= 0) old.seek(oldStart + offset);
            while (length > 0) {
                int part = Math.min(length, data.length);
                if (offset == -1) in.readFully(data, 0, part);
                else old.readFully(data, 0, part);
                out.write(data, 0, part);
                length -= part;
            }
        }
    }
}
