/*
 * Chooses and applies a display frame-rate cap of 60, 90 or 120. While running, poll runs on the
 * main looper once a second, and at once whenever refresh is called. Each poll samples thermal
 * data at most every 10 seconds and finds which of 90 and 120 Hz the current display offers at its
 * current resolution. It then asks the policy for a cap from the saved choice, sets that rate on
 * the window and the surface, and publishes the rate the display is seen to reach. Surface and
 * display callbacks call refresh; start and stop register and undo the listeners and must be
 * paired.
 */
package me.obtebex.zh;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

/**
 * Thermally limited 120/90/60 frame-rate policy.
 *
 * <p>The same cap is applied to the window and the surface, and the observed
 * effective cap is reported to the sink.</p>
 */
final class NexusPresentationController implements SurfaceHolder.Callback, DisplayManager.DisplayListener {
    /**
     * Called only when the published value changes.
     */
    interface Sink { void publish(int fps); }

    private final GameActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DisplayManager displays;
    private final Sink sink;
    private final NexusPresentationPolicy policy = new NexusPresentationPolicy();
    private SurfaceHolder holder;
    private boolean running;
    /**
     * -1 means unknown, which forces the next poll to apply a rate and the first publish to go
     * through.
     */
    private int applied = -1, published = -1;
    /**
     * -1 and NaN mean thermal data is unavailable. sampled starts at -10000 so the first poll
     * always samples, since elapsedRealtime is never negative.
     */
    private int status = -1;
    private float headroom = Float.NaN;
    private long sampled = -10000L;

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!running) return;
            long now = SystemClock.elapsedRealtime();
            sample(now);
            SurfaceView view = activity.presentationSurface();
            Display accepting = view == null ? null : view.getDisplay();
            Display probe = accepting;
            // 60 is always assumed. 90 or 120 is added only for modes with the current mode's
            // physical size and a refresh rate within 1 Hz, so 119.9 counts as 120.
            int supported = NexusPresentationPolicy.CAP_60;
            if (probe != null) {
                Display.Mode current = probe.getMode();
                for (Display.Mode mode : probe.getSupportedModes()) {
                    if (mode.getPhysicalWidth() != current.getPhysicalWidth()
                        || mode.getPhysicalHeight() != current.getPhysicalHeight()) continue;
                    if (Math.abs(mode.getRefreshRate() - 120f) < 1f) supported |= NexusPresentationPolicy.CAP_120;
                    if (Math.abs(mode.getRefreshRate() - 90f) < 1f) supported |= NexusPresentationPolicy.CAP_90;
                }
            }
            // Foreground requires a valid surface and window focus; otherwise the cap is 60 and
            // the preferred rate is cleared.
            boolean foreground = holder != null && holder.getSurface().isValid() && activity.hasWindowFocus();
            int cap = policy.update(requested(), supported, foreground, status, headroom, now);
            publish(foreground && probe != null
                ? NexusPresentationPolicy.observedTarget(cap, probe.getRefreshRate()) : 60);

            // 0 clears the preferred rate when not in the foreground.
            int desired = foreground ? cap : 0;
            // The window rate is set whenever desired changes. applied is updated only if the
            // surface accepts the rate, so a failed surface call is retried on the next poll.
            if (applied != desired) {
                setWindowRate(desired);
                if (applySurface(desired)) applied = desired;
            }
            // Reschedules itself. refresh removes any pending run first, so only one chain of
            // polls exists.
            handler.postDelayed(this, 1000L);
        }
    };

    NexusPresentationController(GameActivity activity, Sink sink) {
        this.activity = activity;
        this.sink = sink;
        displays = (DisplayManager) activity.getSystemService(Activity.DISPLAY_SERVICE);
    }

    String summary() {
        SurfaceView view = activity.presentationSurface();
        Display display = view == null ? null : view.getDisplay();
        // Before anything is published, the effective cap is shown as 60.
        return "Target: " + requested() + " | Effective cap: " + (published < 0 ? 60 : published)
            + " | Display Hz: " + (display == null ? "?" : display.getRefreshRate());
    }

    private int requested() {
        SharedPreferences prefs = activity.getSharedPreferences("view_settings", Activity.MODE_PRIVATE);
        // Missing or unsupported stored values normalize to 60.
        return NexusPresentationPolicy.normalize(prefs.getInt("presentation_fps", 60));
    }

    /**
     * Index 0, 1 and 2 stand for 60, 90 and 120. choose maps any other index to 60, saves with
     * apply, then refreshes so the new cap takes effect at once.
     */
    int choice() { return requested() == 120 ? 2 : requested() == 90 ? 1 : 0; }
    void choose(int choice) {
        int fps = choice == 2 ? 120 : choice == 1 ? 90 : 60;
        activity.getSharedPreferences("view_settings", Activity.MODE_PRIVATE)
            .edit().putInt("presentation_fps", fps).apply();
        refresh();
    }

    void start() {
        if (running) return;
        running = true;
        if (displays != null) displays.registerDisplayListener(this, handler);
        SurfaceView view = activity.presentationSurface();
        if (view != null) {
            holder = view.getHolder();
            holder.addCallback(this);
        }
        // Reset so the first poll after start always applies a rate.
        applied = -1;
        refresh();
    }

    void stop() {
        if (!running) return;
        running = false;
        handler.removeCallbacks(poll);
        if (displays != null) displays.unregisterDisplayListener(this);
        if (holder != null) {
            // The surface rate is cleared before the callback is removed and the holder dropped.
            applySurface(0);
            holder.removeCallback(this);
            holder = null;
        }
        applied = -1;
        publish(60);
        // A background update with only CAP_60 resets the policy's cooling timer while stopped.
        policy.update(requested(), NexusPresentationPolicy.CAP_60, false, status, headroom,
            SystemClock.elapsedRealtime());
        setWindowRate(0);
    }

    void refresh() {
        if (!running) return;
        handler.removeCallbacks(poll);
        poll.run();
    }

    private void publish(int fps) {
        if (fps == published) return;
        sink.publish(fps);
        published = fps;
    }

    private void sample(long now) {
        // Status and headroom are reset to unknown before reading, so a failed or unavailable read
        // leaves unknown instead of a stale value. Headroom is a 10-second forecast.
        if (now - sampled < 10_000L) return;
        sampled = now;
        status = -1;
        headroom = Float.NaN;
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (power == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 29) status = Api29.status(power);
        } catch (RuntimeException ignored) { status = -1; }
        try {
            if (Build.VERSION.SDK_INT >= 30) headroom = Api30.headroom(power);
        } catch (RuntimeException ignored) { headroom = Float.NaN; }
    }

    private void setWindowRate(int fps) {
        android.view.WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        if (params.preferredRefreshRate != fps) {
            params.preferredRefreshRate = fps;
            activity.getWindow().setAttributes(params);
        }
    }

    /**
     * Returns false with no valid surface. Below API 30 there is no per-surface rate call, so the
     * window rate alone counts as applied. Errors from setFrameRate also return false.
     */
    private boolean applySurface(int fps) {
        if (holder == null || !holder.getSurface().isValid()) return false;
        if (Build.VERSION.SDK_INT < 30) return true;
        try { Api30.rate(holder.getSurface(), fps); return true; }
        catch (IllegalArgumentException | IllegalStateException ignored) { return false; }
    }

    @Override public void surfaceCreated(SurfaceHolder holder) { applied = -1; refresh(); }
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { applied = -1; refresh(); }
    /**
     * No refresh here. The window rate is cleared, 60 is reported, and applied is reset so the
     * next surface gets its rate.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        applied = -1;
        publish(60);
        setWindowRate(0);
    }
    @Override public void onDisplayAdded(int displayId) { refresh(); }
    @Override public void onDisplayRemoved(int displayId) { refresh(); }
    @Override public void onDisplayChanged(int displayId) { refresh(); }

    /**
     * Calls from newer API levels sit in nested classes, reached only behind the SDK checks in
     * sample and applySurface.
     */
    private static final class Api29 {
        static int status(PowerManager power) { return power.getCurrentThermalStatus(); }
    }
    private static final class Api30 {
        static float headroom(PowerManager power) { return power.getThermalHeadroom(10); }
        static void rate(Surface surface, int fps) { surface.setFrameRate(fps, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT); }
    }
}
