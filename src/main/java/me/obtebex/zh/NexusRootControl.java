/*
 * Guards native capture start: open and close each advance a generation, and start calls the
 * bridge only while open and only for the generation seen when the request arrived.
 */
package me.obtebex.zh;

final class NexusRootControl {
  interface Bridge {
    boolean start(boolean detail);

    void stop();
  }

  private boolean closed = true;
  private int generation;

  synchronized void open() {
    closed = false;
    generation++;
  }

  synchronized int generation() {
    return generation;
  }

  synchronized boolean start(int expected, boolean detail, Bridge bridge) {
    return !closed && generation == expected && bridge.start(detail);
  }

  synchronized boolean close(Bridge bridge) {
    if (closed) return false;
    closed = true;
    generation++;
    bridge.stop();
    return true;
  }
}
