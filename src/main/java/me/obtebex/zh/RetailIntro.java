/*
 * Finds or builds the intro video for a manual directory, preferring an existing
 * ea_games_intro.mp4, then a previously generated file, and otherwise hash-checking EA_LOGO.bik
 * and converting it with the native hqintro library. Conversion writes to a partial file that is
 * renamed into place only on success, and the partial file is deleted whether conversion succeeds
 * or fails. Any failure yields null.
 */
package me.obtebex.zh;

import android.util.Log;

import java.io.File;
import java.io.IOException;

final class RetailIntro {
  static File prepare(File manualDirectory) {
    File video = new File(manualDirectory, "ea_games_intro.mp4");
    if (video.isFile()) return video;
    File generated = new File(manualDirectory, "retail-intro-v1.mp4");
    // An empty generated file counts as absent, so conversion is attempted again.
    if (generated.isFile() && generated.length() > 0) return generated;
    File bik = new File(manualDirectory, "EA_LOGO.bik");
    File partial = new File(manualDirectory, "retail-intro.partial");
    if (!bik.isFile()) return null;
    try {
      // Only a source whose digest matches this fixed value is converted; any other file yields
      // null.
      if (!ImportBytes.hash(bik).equals(
          "f8beb9cbc902cdd90f94563df1246d4df5769f8335a2dcc1f85916d446e3a8c0")) {
        return null;
      }
      System.loadLibrary("hqintro");
      int output = convert(bik.getAbsolutePath(), partial.getAbsolutePath());
      if (output < 0 || !partial.renameTo(generated))
        throw new IOException("Cannot prepare retail intro: " + output);
    } catch (IOException | UnsatisfiedLinkError e) {
      Log.w("ObteBex", "Retail intro unavailable", e);
      return null;
    } finally {
      partial.delete();
    }
    return generated;
  }

  private static native int convert(String source, String destination);
}
