package me.obtebex.zh;

final class NexusVolumeGesture {
  private long first = -1, lastDown = -1, down = -1;
  private int count;
  private boolean held;
  void reset() { first = -1; count = 0; down = -1; held = false; }
  /**
   * Returns true on the third short press inside 1200 ms of the first. A press held over 500 ms, a
   * repeat or a touch resets the count.
   */
  boolean event(boolean kill, int repeat, long time, long timeout, boolean touching) {
    if (touching) { reset(); return false; }
    if (kill) {
      if (repeat > 0) { reset(); held = true; return false; }
      if (time == lastDown) return false;
      lastDown = time; down = time; held = false; return false;
    }
    if (held || down != time || time < 0) return false;
    down = -1;
    if (timeout - time > 500) { reset(); return false; }
    if (first < 0 || timeout - first > 1200) { first = timeout; count = 0; }
    if (++count == 3) { reset(); return true; }
    return false;
  }
}
