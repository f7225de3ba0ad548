/*
 * Caps are a bitmask of the rates the display offers. update holds thermal hysteresis state, and
 * static helpers map a request and a display rate to a frame rate. While hot or in the background,
 * update returns 60. It becomes hot when headroom reaches 0.85 or the status reaches SEVERE, and
 * cools only after 30 continuous foreground seconds with status NONE to LIGHT and headroom at most
 * 0.65 or unknown.
 */
package me.obtebex.zh;

import android.os.PowerManager;

/** Pure cap arbitration for 60/90/120 presentation. */
final class NexusPresentationPolicy {
    static final int CAP_60 = 1, CAP_90 = 1 << 1, CAP_120 = 1 << 2;
    private static final long HYSTERESIS_MS = 30_000L;
    private boolean hot;
    private long coolSince = -1L;

    static int normalize(int requested) { return requested == 90 || requested == 120 ? requested : 60; }

    /**
     * Picks the highest rate at or below the request that the caps allow; for example, request 120
     * with CAP_60|CAP_90 gives 90.
     */
    static int supported(int requested, int caps) {
        int normalized = normalize(requested);
        if (normalized >= 120 && (caps & CAP_120) != 0) return 120;
        if (normalized >= 90 && (caps & CAP_90) != 0) return 90;
        return 60;
    }

    /**
     * Returns the highest rate not above the cap that divides the display rate almost evenly. With
     * cap 120 on a 60 Hz display, 120 gives 0.5 and 90 gives 0.667, so 60 is chosen. With cap 90
     * on a 120 Hz display, 90 gives 1.333, so 60 is chosen. A non-finite rate gives 60.
     */
    static int observedTarget(int capped, float physicalRefreshRate) {
        int[] rates = { 120, 90, 60 };
        for (int rate : rates) {
            if (rate > capped || !Float.isFinite(physicalRefreshRate)) continue;
            float divisor = physicalRefreshRate / rate;
            // The display rate must be close to an integer multiple of the candidate rate.
            boolean integral = divisor >= 0.99f && Math.abs(divisor - Math.round(divisor)) < 0.02f;
            if (integral) return rate;
        }
        return 60;
    }

    int update(int requested, int caps, boolean foreground, int thermalStatus, float headroom, long now) {
        boolean hotNow = (Float.isFinite(headroom) && headroom >= 0f && headroom >= 0.85f)
            || thermalStatus >= PowerManager.THERMAL_STATUS_SEVERE;
        if (hotNow) { hot = true; coolSince = -1L; }
        else if (hot) {
            boolean cool = foreground && thermalStatus >= PowerManager.THERMAL_STATUS_NONE
                && thermalStatus <= PowerManager.THERMAL_STATUS_LIGHT
                && (!Float.isFinite(headroom) || headroom <= 0.65f);
            if (!cool) coolSince = -1L;
            else if (coolSince < 0L || now < coolSince) coolSince = now;
            else if (now - coolSince >= HYSTERESIS_MS) { hot = false; coolSince = -1L; }
        }
        return foreground && !hot ? supported(requested, caps) : 60;
    }
}
