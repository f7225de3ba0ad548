package me.obtebex.zh.telemetry.net;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Upload queue state for one session directory: status, attempt
 * accounting, retry schedule, sampling decision and last reason.
 */
final class QueueEntry
{
  private static final int FORMAT = 1;

  static final String PENDING = "pending";
  static final String UPLOADED = "uploaded";

  /** Permanently unsendable or rejected; the record is kept on disk. */
  static final String DEAD = "dead";

  /** Left out of the clean-exit sample. */
  static final String NOT_SAMPLED = "not_sampled";

  /** Kept locally and not uploaded. */
  static final String HELD = "held";

  /** The directory whose record this entry accounts for. */
  final File dir;

  /**
   * New entries start pending with zero counters and timestamps.
   */
  String status = PENDING;
  int attempts;

  long firstSeenMs;
  long lastAttemptMs;
  long nextAttemptMs;
  long uploadedMs;

  /** Sampling decision, or null while undecided. */
  Boolean sampled;

  String reason;

  /** Last HTTP code seen for this record, 0 if none. */
  int http;

  QueueEntry(final File dir)
  {this.dir = dir;}

  boolean isPending()
  {return PENDING.equals(status);}

  boolean isTerminal()
  {return UPLOADED.equals(status) || DEAD.equals(status)
          || HELD.equals(status) || NOT_SAMPLED.equals(status);}

  /** Terminal records retained on disk rather than cleaned up by age. */
  boolean isKeptForever()
  {return DEAD.equals(status) || HELD.equals(status);}

  boolean isDue(final long now)
  {return isPending() && now >= nextAttemptMs;}

  /** A failure worth retrying: stays pending with capped exponential backoff and jitter. */
  void deferred(final long now, final String reason)
  {deferred(now, reason, 0);}

  /** As {@link #deferred(long, String)}, honouring a server-requested delay up to 24 h. */
  void deferred(final long now, final String reason, final long headerDelayMs)
  {attempts++;
    lastAttemptMs = now;
    this.reason = reason;

    // 5 min doubling per attempt, capped at 24 h.
    long backoff = GxNet.BACKOFF_BASE_MS;
    // Attempt 1 waits 5 min, 2 waits 10, 3 waits 20. From attempt 10 the doubling passes 24 h and
    // is capped.
    for(int i = 1; i < attempts && backoff < GxNet.BACKOFF_CAP_MS; i++)
    {backoff *= 2;}

    // The <= 0 check catches a doubled value that overflowed.
    if(backoff > GxNet.BACKOFF_CAP_MS || backoff <= 0){backoff = GxNet.BACKOFF_CAP_MS;}

    // +/-20% jitter, floored at 5 min
    double spread = backoff * 0.2;
    // Up to ±20%: a 10 min backoff becomes 8 to 12 min.
    long jitter = (long) (spread * (Math.random() * 2 - 1));
    final long floor = GxNet.BACKOFF_BASE_MS;

    // The floor matters on attempt 1: 5 min ±1 becomes 5 to 6 min.
    long delay = Math.max(floor, backoff + jitter);
    // A server delay is used only when it is longer than the computed one, and it is still capped
    // at 24 h.
    if(headerDelayMs > delay)
      delay = Math.min(headerDelayMs, GxNet.BACKOFF_CAP_MS);

    nextAttemptMs = now + delay;
    status = PENDING;
    }

  void uploaded(final long now, final int code)
  {status = UPLOADED;
  uploadedMs = now;
    lastAttemptMs = now;
    http = code;
    // Success also counts as an attempt.
    attempts++;
    reason = null;
  }

  void dead(final long now, final int code, final String reason)
  {status = DEAD;
    lastAttemptMs = now;
    http = code;
    this.reason = reason;
    attempts++;
  }

  /**
   * Holding leaves attempts and timestamps as they were.
   */
  void held(final String reason)
  {status = HELD;
    this.reason = reason;}

  void notSampled(final String reason)
  {status = NOT_SAMPLED;
    sampled = Boolean.FALSE;
    this.reason = reason;
  }

  java.util.Map<String, Object> toMap()
  {final java.util.LinkedHashMap<String, Object> map = new java.util.LinkedHashMap<>();

    map.put("v", FORMAT);
    map.put("status", status);
    map.put("attempts", attempts);
    map.put("first_seen_ms", firstSeenMs);
    // Zero timestamps and code are written as null; insertion order fixes the key order.
    map.put("last_attempt_ms", lastAttemptMs == 0 ? null : lastAttemptMs);
    map.put("next_attempt_ms", nextAttemptMs == 0 ? null : nextAttemptMs);
    map.put("uploaded_ms", uploadedMs == 0 ? null : uploadedMs);
    map.put("sampled", sampled);
    map.put("reason", reason);
    map.put("http", http == 0 ? null : http);

    return map;
  }

  @Override
  public String toString()
  {return dir.getName() + "[" + status + " att=" + attempts
          + (reason == null? "" : " " + reason) + "]";
  }
}
