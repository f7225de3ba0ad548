/*
 * Reads the applied-binding text from native code and parses it into NexusGuideBindings, returning
 * null when native code gives nothing or the parser rejects the text.
 */
package me.obtebex.zh;

public final class NexusTrainingNativeBackend {
  public NexusGuideBindings applied() {
    String text = nativeApplied();
    if (text == null) return null;
    try {
      return NexusGuideBindings.fromAppliedText(text);
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }

  private static native String nativeApplied();
}
