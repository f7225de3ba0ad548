/*
 * Small file helpers used by the diagnostics report. read loads a file into memory under a byte
 * limit. write and copy flush data to storage with fsync. atomicWrite publishes content by writing
 * a sibling temporary file and renaming it over the target.
 */
package me.obtebex.zh;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class NexusFiles {
  static byte[] read(File f, int max) throws IOException {
    long size = f.length();
    // The length is checked first to reject large files early; the loop check below also catches a
    // file that grows while it is being read.
    if (size > max || max < 0) throw new IOException("Oversized file: " + f.getName());
    try (InputStream in = new BufferedInputStream(new FileInputStream(f));
         ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(size, 64L * 1024))) {
      byte[] b = new byte[8192];
      int total = 0;
      for (int n; (n = in.read(b)) != -1;) {
        if (n > max - total) throw new IOException("File exceeds read limit");
        out.write(b, 0, n); total += n;
      }
      return out.toByteArray();
    }
  }
  static void write(File f, byte[] bytes) throws IOException {
    try (FileOutputStream out = new FileOutputStream(f)) {
      out.write(bytes);
      // The sync makes sure the bytes reach storage before atomicWrite renames the file into
      // place.
      out.getFD().sync();
    }
  }
  static void atomicWrite(File f, byte[] bytes) throws IOException {
    // The temp file sits in the same directory so the rename stays within one filesystem.
    File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
    write(tmp, bytes);
    if (!tmp.renameTo(f)) throw new IOException("Cannot publish " + f.getName());
  }
  static void copy(File src, File dst) throws IOException {
    try (InputStream in = new BufferedInputStream(new FileInputStream(src));
         FileOutputStream out = new FileOutputStream(dst)) {
      byte[] b = new byte[64 * 1024];
      for (int n; (n = in.read(b)) != -1;) out.write(b, 0, n);
      out.getFD().sync();
    }
  }
}
