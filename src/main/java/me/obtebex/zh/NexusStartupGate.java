/*
 * Coordinates threads through one monitor. beginRepair arms a wait, and awaitRepair blocks until
 * both repaired() and resumed(true) have been signalled. awaitForeground waits for resumed alone.
 * close(), or an interrupt during a wait, sets closed, which releases every waiter with false and
 * makes beginRepair refuse.
 */
package me.obtebex.zh;

final class NexusStartupGate
{
  private boolean waiting, repaired, closed, resumed;

  synchronized boolean beginRepair()
  {
    if (closed)
      return false;
    waiting = true;
    repaired = false;
    return true;
  }

  synchronized boolean needsRepair()
  {
    return !closed && waiting && !repaired;
  }

  synchronized void repaired()
  {
    if (waiting && !closed)
    {
      repaired = true;
      notifyAll();
    }
  }

  synchronized void resumed(boolean value)
  {
    resumed = value;
    notifyAll();
  }

  synchronized boolean awaitRepair()
  {
    while (!closed && !(repaired && resumed))
    {
      try
      {
        wait();
      }
      catch (InterruptedException e)
      {
        // An interrupt closes the gate and restores the thread's interrupt flag, so the loop ends
        // and returns false.
        closed = true;
        Thread.currentThread().interrupt();
      }
    }
    boolean usable = !closed;
    waiting = false;
    return usable;
  }

  synchronized void close()
  {
    closed = true;
    waiting = false;
    notifyAll();
  }

  synchronized boolean closed()
  {
    return closed;
  }

  synchronized boolean awaitForeground()
  {
    while (!closed && !resumed)
    {
      try
      {
        wait();
      }
      catch (InterruptedException e)
      {
        closed = true;
        Thread.currentThread().interrupt();
      }
    }
    return !closed;
  }
}
