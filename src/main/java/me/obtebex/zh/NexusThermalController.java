/*
 * Polls the device thermal status every 5 seconds on the main looper while started. Each poll
 * passes the status, the user's setting and elapsedRealtime to NexusThermalPolicy, then sends the
 * status and the resulting limit flag to the Sink. stop() and setEnabled() reset the policy and
 * publish -1 with no limit. When polling is running, setEnabled() also polls again at once, so a
 * change takes effect without waiting 5 seconds.
 */
package me.obtebex.zh;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

final class NexusThermalController
{
  interface Sink
  {
    void publish(int status, boolean limited);
  }

  private final Context context;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final NexusThermalPolicy policy = new NexusThermalPolicy();
  private final Sink sink;
  private boolean running;

  NexusThermalController(Context context, Sink sink)
  {
    // Keeps the application context so the controller does not hold on to an activity.
    this.context = context.getApplicationContext();
    this.sink = sink;
  }

  boolean enabled()
  {
    return context.getSharedPreferences("view_settings", Context.MODE_PRIVATE)
      .getBoolean("thermal_volume_shadow_limit", false);
  }

  void setEnabled(boolean enable)
  {
    context.getSharedPreferences("view_settings", Context.MODE_PRIVATE).edit()
      .putBoolean("thermal_volume_shadow_limit", enable).apply();
    policy.reset();
    sink.publish(-1, false);
    if (running)
    {
      handler.removeCallbacks(poll);
      poll.run();
    }
  }

  void start()
  {
    if (running)
      return;
    running = true;
    poll.run();
  }

  void stop()
  {
    running = false;
    handler.removeCallbacks(poll);
    policy.reset();
    sink.publish(-1, false);
  }

  static boolean supported()
  {
    // PowerManager.getCurrentThermalStatus exists from API 29 (Android 10).
    return Build.VERSION.SDK_INT >= 29;
  }

  private final Runnable poll = new Runnable()
  {
    @Override
    public void run()
    {
      if (!running)
        return;
      int status = -1;
      if (supported())
      {
        try
        {
          // Any RuntimeException leaves status at -1, which the policy treats as no signal and
          // clears its state.
          status = Api29.status(context);
        }
        catch (RuntimeException ignored)
        {
        }
      }
      boolean limited = policy.update(enabled(), status, SystemClock.elapsedRealtime());
      sink.publish(status, limited);
      // Checked again because the sink may have called stop() during publish.
      if (running)
        handler.postDelayed(this, 5000L);
    }
  };

  /**
   * The API 29 call sits in its own class, which is reached only after supported() returns true.
   */
  private static final class Api29
  {
    static int status(Context context)
    {
      PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      // A missing PowerManager reports -1, the same as an unsupported device.
      return power == null ? -1 : power.getCurrentThermalStatus();
    }
  }
}
