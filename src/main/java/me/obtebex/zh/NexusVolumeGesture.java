/*
 * Detects three quick volume-key presses: each press must be released within 500 ms, and all three
 * releases must fall within 1200 ms of the first release. Touching the screen or holding the key
 * long enough to repeat cancels the sequence.
 */
package me.obtebex.zh;

final class NexusVolumeGesture {
  private long first = -1, lastDown = -1, down = -1;
  private int count;
  private boolean held;
  void reset() { first = -1; count = 0; down = -1; held = false; }
  boolean event(boolean keyDown, int repeat, long downTime, long eventTime, boolean touching) {
    if (touching) { reset(); return false; }
    if (keyDown) {
      if (repeat > 0) { reset(); held = true; return false; }
      // A second key-down carrying the same downTime is ignored rather than restarting the press.
      if (downTime == lastDown) return false;
      lastDown = downTime; down = downTime; held = false; return false;
    }
    if (held || down != downTime || downTime < 0) return false;
    down = -1;
    if (eventTime - downTime > 500) { reset(); return false; }
    if (first < 0 || eventTime - first > 1200) { first = eventTime; count = 0; }
    if (++count == 3) { reset(); return true; }
    return false;
  }
}
