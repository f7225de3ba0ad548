package me.obtebex.zh;

/** Time-based hysteresis deciding when volume shadows are limited for heat. */
final class NexusThermalPolicy
{
  /**
   * With 5 s polling, hot samples at 0, 5 and 10 s limit at 10 s. Releasing needs six more polls,
   * 60 s, at status ≤2.
   */
  static final long HOT_DWELL_MS = 10_000L;
  static final long COOL_DWELL_MS = 60_000L;

  private boolean limited;
  private long hotSince = -1L;
  private long coolSince = -1L;
  private long lastTime = -1L;

  /** Status is -1 when there is no supported, present PowerManager signal. */
  boolean update(boolean enabled, int status, long deadlineMs)
  {
    // Accepted status is 0..6, and time must not go backwards.
    if (!enabled || status < 0 || status > 6 || deadlineMs < 0L || (lastTime >= 0L && deadlineMs < lastTime))
    {
      // Disabled, missing or non-monotonic samples clear all state.
      reset();
      return false;
    }
    lastTime = deadlineMs;
    if (!limited)
    {
      // Any sample below 3 restarts the hot dwell from scratch.
      coolSince = -1L;
      if (status >= 3)
      {
        if (hotSince < 0L)
          hotSince = deadlineMs;
        if (deadlineMs - hotSince >= HOT_DWELL_MS)
        {
          limited = true;
          hotSince = -1L;
        }
      }
      else
        hotSince = -1L;
    }
    else
    {
      // While limited, a status of 3 or more restarts the cool dwell.
      hotSince = -1L;
      if (status <= 2)
      {
        if (coolSince < 0L)
          coolSince = deadlineMs;
        if (deadlineMs - coolSince >= COOL_DWELL_MS)
        {
          limited = false;
          coolSince = -1L;
        }
      }
      else
        coolSince = -1L;
    }
    return limited;
  }

  void reset()
  {
    limited = false;
    lastTime = coolSince = hotSince = -1L;
  }
}
