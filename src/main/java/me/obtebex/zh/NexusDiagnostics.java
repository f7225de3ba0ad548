/*
 * Builds a short plain-text diagnostic report and stores it in the app's files directory.
 * writeReport gathers the time, API level, device, package version and update time, a GNU build ID
 * taken from the ELF notes of the arm64 native library in the APK, and, from API 30, up to 8
 * recorded process exits. It then caps the text at 64 KiB and publishes it through
 * NexusFiles.atomicWrite. captureAsync runs writeReport on a background thread. report regenerates
 * the file, reads it back and appends a caller-supplied snapshot.
 */
package me.obtebex.zh;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class NexusDiagnostics {
  private static final String FILE = "nexus-exit-report.txt";
  private static final int LIMIT = 64 * 1024;

  /**
   * The application context is captured so the worker thread does not keep the caller's context
   * alive; any failure is only logged.
   */
  static void captureAsync(Context c) {
    Context app = c.getApplicationContext();
    new Thread(() -> {
      try {
        writeReport(app);
      } catch (Exception e) {
        Log.w("ObteBex", "Cannot collect local exit report", e);
      }
    }, "LocalExitReport").start();
  }

  synchronized static void writeReport(Context c) throws IOException {
    StringBuilder r = new StringBuilder();
    r.append("ObteBex local diagnostic report\n");
    r.append("Collected UTC ms: ").append(System.currentTimeMillis()).append('\n');
    r.append("Android API: ").append(Build.VERSION.SDK_INT).append('\n');
    r.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
    try {
      PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
      r.append("Package: ").append(pi.packageName).append(" version: ").append(pi.versionName)
       .append(" / ").append(pi.versionCode).append('\n');
      r.append("Updated UTC ms: ").append(pi.lastUpdateTime).append('\n');
    } catch (PackageManager.NameNotFoundException ignored) { r.append("Package unavailable\n"); }
    r.append("Current APK engine BuildID: ").append(buildId(c))
     .append("\nAn exit before this APK's update time may belong to an older build.\n");
    if (Build.VERSION.SDK_INT >= 30) Api30.append(c, r);
    else r.append("Historical process exits unavailable before Android API 30.\n");
    byte[] bytes = r.toString().getBytes(StandardCharsets.UTF_8);
    // The cap matches the read limit used in report, so a file written here always passes the size
    // checks in NexusFiles.read.
    if (bytes.length > LIMIT) bytes = Arrays.copyOf(bytes, LIMIT);
    NexusFiles.atomicWrite(new File(c.getFilesDir(), FILE), bytes);
  }

  static byte[] report(Context c, String snap) throws IOException {
    writeReport(c);
    // The file is read back rather than reusing the builder, so the returned bytes are exactly
    // what was published on disk.
    byte[] report = NexusFiles.read(new File(c.getFilesDir(), FILE), LIMIT);
    String appended = "\nCurrent engine snapshot (not the historical crash):\n" + snap;
    // The cap counts UTF-16 chars, not bytes, so non-ASCII snapshot text can encode to more than
    // 4096 bytes.
    if (appended.length() > 4096) appended = appended.substring(0, 4096);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(report); out.write(appended.getBytes(StandardCharsets.UTF_8)); return out.toByteArray();
  }

  static String buildId(Context c) {
    try (ZipFile z = new ZipFile(c.getApplicationInfo().sourceDir)) {
      ZipEntry e = z.getEntry("lib/arm64-v8a/libmain.so");
      if (e == null) return "unavailable";
      // Only a fixed 64 KiB prefix of libmain.so is read, so the whole native library
      // is never decompressed.
      byte[] prefix;
      try (InputStream in = z.getInputStream(e)) {
        byte[] tmp = new byte[64 * 1024];
        int used = 0;
        while (used < tmp.length) {
          int n = in.read(tmp, used, tmp.length - used);
          if (n <= 0) break;
          used += n;
        }
        prefix = Arrays.copyOf(tmp, used);
      }
      return elfBuildId(prefix);
    } catch (IOException | RuntimeException ex) { return "unavailable (" + ex.getClass().getSimpleName() + ")"; }
  }

  /** Returns the GNU build ID as hex, or an unavailable marker on malformed input. */
  static String elfBuildId(byte[] bytes) {
    // Only 64-bit little-endian ELF files are accepted (class byte 2, data byte 1); 64 bytes
    // covers the full ELF64 header read below.
    if (bytes.length < 64 || bytes[0] != 0x7f || bytes[1] != 'E' || bytes[2] != 'L'
        || bytes[3] != 'F' || bytes[4] != 2 || bytes[5] != 1) return "unavailable";
    ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    long phOff = b.getLong(0x20);
    int phEntSize = b.getShort(0x36) & 0xffff;
    int phNum = b.getShort(0x38) & 0xffff;
    // These checks keep every header read inside the buffer: 56 is the size of an ELF64 program
    // header, and the table must fit after phOff. For example, phOff 64 with 7 entries of 56 bytes
    // needs 456 bytes.
    if (phOff < 0 || phOff > bytes.length || phEntSize < 56 || phNum > 1024
        || (long) phEntSize * phNum > bytes.length - phOff) return "unavailable";
    for (int i = 0; i < phNum; i++) {
      // The cast cannot overflow because phOff was checked to be no larger than the buffer length.
      int h = (int) phOff + i * phEntSize;
      if (b.getInt(h) != 4) continue; // PT_NOTE program header: p_offset at 0x08, p_filesz at 0x20
      long off = b.getLong(h + 0x08), size = b.getLong(h + 0x20);
      if (off < 0 || size < 0 || off > bytes.length || size > bytes.length - off) continue;
      // Each note has a 12-byte header (name size, descriptor size, type) followed by a name and
      // descriptor, each padded to 4 bytes.
      for (int p = (int) off, end = (int) (off + size); p + 12 <= end;) {
        int nameSize = b.getInt(p), descSize = b.getInt(p + 4), type = b.getInt(p + 8);
        if (nameSize < 0 || descSize < 0 || nameSize > 4096 || descSize > 4096) break;
        // Rounding up to a multiple of 4 works like this: nameSize 4 stays 4, so desc = p + 16,
        // and descSize 20 gives next = p + 36. A nameSize of 5 would pad to 8.
        int name = p + 12, desc = name + ((nameSize + 3) & ~3), next = desc + ((descSize + 3) & ~3);
        if (next > end) break;
        // Type 3 with the name "GNU\0" is the GNU build-ID note; the 64-byte cap bounds the hex
        // string at 128 characters.
        if (type == 3 && nameSize == 4 && descSize > 0 && descSize <= 64
            && bytes[name] == 'G' && bytes[name + 1] == 'N' && bytes[name + 2] == 'U'
            && bytes[name + 3] == 0) {
          StringBuilder hex = new StringBuilder();
          // The & 255 mask turns a signed byte into 0..255, and Locale.ROOT keeps the digits
          // ASCII.
          for (int j = 0; j < descSize; j++) hex.append(String.format(Locale.ROOT, "%02x", bytes[desc + j] & 255));
          return hex.toString();
        }
        p = next;
      }
    }
    return "unavailable";
  }

  /**
   * The API 30 calls sit in their own nested class and are reached only behind the SDK check in
   * writeReport.
   */
  private static final class Api30 {
    static void append(Context c, StringBuilder r) {
      ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
      if (am == null) return;
      try {
        // A pid of 0 asks for exits from all of this package's processes, and the system returns
        // at most 8 of them.
        for (ApplicationExitInfo i : am.getHistoricalProcessExitReasons(c.getPackageName(), 0, 8)) {
          r.append("\nExit UTC ms: ").append(i.getTimestamp()).append(" reason: ")
           .append(reason(i.getReason())).append(" status: ").append(i.getStatus())
           .append(" importance: ").append(i.getImportance())
           .append(" PSS KiB: ").append(i.getPss()).append(" RSS KiB: ").append(i.getRss()).append('\n');
          r.append("Raw stack traces are not included in this report.\n");
        }
      } catch (RuntimeException e) { r.append("Exit history unavailable: ").append(e.getClass().getSimpleName()).append('\n'); }
    }
    static String reason(int code) {
      switch (code) {
        case ApplicationExitInfo.REASON_SIGNALED: return "signal";
        case ApplicationExitInfo.REASON_LOW_MEMORY: return "system_low_memory";
        case ApplicationExitInfo.REASON_CRASH: return "java_crash";
        case ApplicationExitInfo.REASON_CRASH_NATIVE: return "native_crash";
        case ApplicationExitInfo.REASON_ANR: return "anr";
        case ApplicationExitInfo.REASON_USER_REQUESTED: return "user_or_system_requested_stop";
        case ApplicationExitInfo.REASON_EXIT_SELF: return "process_exited_itself";
        // Unlisted codes keep their numeric value so the report can still be read.
        default: return "android_reason_" + code;
      }
    }
  }
}
