/*
 * Collects frame-interval statistics from two feeds and merges them into one summary. Java-side
 * tick() calls fill a per-millisecond gap histogram and counters under LOCK. The native feed is
 * read through GxNative.frameSnapshot into nativeMeta and nativeHist while holding the nativeMeta
 * monitor. The declared source decides which feeds snapshot() merges into percentiles, longest
 * stall and average fps, while totalTicks() always adds both for the watchdog's progress check.
 * The background and foreground callbacks keep background gaps out of the histogram and the fps
 * span.
 */
package me.obtebex.zh.telemetry.term;

import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedHashMap;

import me.obtebex.zh.telemetry.core.GxJson;

public final class FrameStats {

    private static final String TAG = "GxTel/Term";

    public static final int SOURCE_NONE        = 0;
    public static final int SOURCE_UNSPECIFIED = 1;
    public static final int SOURCE_NATIVE      = 2;
    public static final int SOURCE_JAVA        = 3;

    /**
     * Each bucket index is a gap in whole milliseconds. tick() puts every gap of BUCKETS-1 ms or
     * more (511 with 512 buckets) into the last bucket.
     */
    private static final int    BUCKETS = GxNative.FRAME_BUCKETS;
    /**
     * Cap for every reported millisecond value, so a huge or overflowed gap reads as 600000 ms.
     */
    private static final double MAX_MS  = 600_000.0;

    private static final Object LOCK = new Object();
    private static final int[]  hist = new int[BUCKETS];

    private static long   javaCount;
    /**
     * A value of -1 means no tick yet in the current foreground stretch.
     */
    private static long   javaFirstMs = -1L;
    private static long   javaLastMs  = -1L;
    private static long   javaLongestMs;
    // Span of the earlier foreground stretches; the current one runs from javaFirstMs.
    private static long   javaPriorSpanMs;

    /**
     * As read here, [0] is the native frame count, [1] and [2] are the first and last timestamps
     * in ns, and [3] is the longest gap in ns. These buffers are shared, so every fill-and-read
     * holds the nativeMeta monitor.
     */
    private static final long[] nativeMeta = new long[GxNative.FRAME_META];
    private static final int[]  nativeHist = new int[BUCKETS];

    /**
     * Read without LOCK, so snapshot() and sourceObservable() see the latest setSource() value.
     */
    private static volatile int     source;
    private static volatile boolean backgrounded;

    private FrameStats() {}

    public static void onBackgrounded() {
        synchronized (LOCK) {
            // The frame timing is kept, so a snapshot taken later (the watchdog's stop) still has
            // the span that fps_avg covers. snapshot() leaves the tail out while backgrounded, and
            // onForegrounded() starts the timing anew.
            backgrounded = true;
        }
    }

    public static void onForegrounded() {
        synchronized (LOCK) {
            // The stretch before the background counts toward fps_avg; the gap does not.
            if (javaFirstMs >= 0L && javaLastMs > javaFirstMs) javaPriorSpanMs += javaLastMs - javaFirstMs;
            // The next tick() then starts a new stretch by setting javaFirstMs and recording no
            // gap, so the background pause never enters the histogram.
            javaLastMs   = -1L;
            backgrounded = false;
        }
    }

    public static void tick() {
        // uptimeMillis stops during deep sleep, so a suspended device does not show up as a long
        // gap.
        long now = SystemClock.uptimeMillis();
        synchronized (LOCK) {
            if (javaLastMs >= 0L) {
                long gap = now - javaLastMs;
                // Guards the histogram index against a clock that steps backwards.
                if (gap < 0L) gap = 0L;
                if (gap > javaLongestMs) javaLongestMs = gap;
                // A 16 ms gap increments hist[16], and a 900 ms gap lands in hist[511].
                hist[(int) Math.min(gap, BUCKETS - 1L)]++;
            } else {
                javaFirstMs = now;
            }
            javaLastMs = now;
            javaCount++;
        }
    }

    /**
     * Adds Java ticks and the native count whatever the declared source is, because the watchdog
     * only needs to see the sum change. If the native read fails or reports non-zero, only the
     * Java count is returned.
     */
    static long totalTicks() {
        long total;
        synchronized (LOCK) { total = javaCount; }
        if (GxNative.isLoaded()) {
            try {
                synchronized (nativeMeta) {
                    if (GxNative.frameSnapshot(nativeMeta, nativeHist) == 0) {
                        total += nativeMeta[0];
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "native frame snapshot failed", t);
            }
        }
        return total;
    }

    static int source() {
        return source;
    }

    /**
     * Returns -1 when the library is not loaded, the snapshot reports failure, or the call throws.
     */
    static long nativeCount() {
        try {
            if (GxNative.isLoaded()) {
                synchronized (nativeMeta) {
                    if (GxNative.frameSnapshot(nativeMeta, nativeHist) == 0) {
                        return nativeMeta[0];
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return -1L;
    }

    static void setSource(int s) {
        // Any value outside SOURCE_NONE..SOURCE_JAVA becomes SOURCE_NONE.
        source = (s < SOURCE_NONE || s > SOURCE_JAVA) ? SOURCE_NONE : s;
    }

    /**
     * Tells the watchdog whether the declared source can be read at all. For SOURCE_UNSPECIFIED
     * either a loaded library or at least one Java tick counts.
     */
    static boolean sourceObservable() {
        switch (source) {
            case SOURCE_UNSPECIFIED:
                if (GxNative.isLoaded()) return true;
                synchronized (LOCK) { return javaCount > 0L; }
            case SOURCE_NATIVE:
                return GxNative.isLoaded();
            case SOURCE_JAVA:
                return true;
            case SOURCE_NONE:
            default:
                return false;
        }
    }

    static LinkedHashMap<String, Object> snapshot() {
        try {
            int[] merged = new int[BUCKETS];
            long count;
            long longest;
            long span;

            // SOURCE_NONE and SOURCE_UNSPECIFIED take both feeds.
            final boolean frameTimed = source != SOURCE_NATIVE;
            final boolean tickTimed  = source != SOURCE_JAVA;

            long now = SystemClock.uptimeMillis();
            synchronized (LOCK) {
                if (frameTimed) {
                    System.arraycopy(hist, 0, merged, 0, BUCKETS);
                    count   = javaCount;
                    longest = javaLongestMs;
                    if (javaLastMs >= 0L && !backgrounded) {
                        long tail = now - javaLastMs;
                        if (tail > longest) longest = tail;
                    }
                    // Earlier stretches plus the current one. For example, 60000 ms before a
                    // background and 30000 ms since give a span of 90000.
                    span = javaPriorSpanMs + ((javaFirstMs >= 0L && javaLastMs > javaFirstMs)
                            ? (javaLastMs - javaFirstMs) : 0L);
                } else {
                    count = 0L;
                    longest = 0L;
                    span = 0L;
                }
            }

            if (tickTimed && GxNative.isLoaded()) {
                synchronized (nativeMeta) {
                    if (GxNative.frameSnapshot(nativeMeta, nativeHist) == 0) {
                        count += nativeMeta[0];

                        // native timestamps are in nanoseconds
                        long firstNs = nativeMeta[1];
                        long lastNs  = nativeMeta[2];
                        long nativeSpan = lastNs > firstNs ? (lastNs - firstNs) / 1_000_000L : 0L;
                        // Counts from the two feeds are summed, but the span takes the larger of
                        // the two rather than adding them.
                        if (nativeSpan > span) span = nativeSpan;

                        long nativeMax = nativeMeta[3] / 1_000_000L;
                        if (nativeMax > longest) longest = nativeMax;
                        // In the background no frames are due, so the time since the last is no stall.
                        if (lastNs > 0L && !backgrounded) {
                            long tail = now - lastNs / 1_000_000L;
                            if (tail > 0L && tail > longest) longest = tail;
                        }

                        for (int i = 0; i < BUCKETS; i++) merged[i] += nativeHist[i];
                    }
                }
            }

            // Null when neither feed has counted a frame, so the caller publishes nothing.
            if (count <= 0L) return null;

            long total = 0L;
            // This histogram total can be smaller than count, because the first tick of each Java
            // stretch adds to count without filling a bucket. Percentiles therefore rank over gaps
            // only.
            for (int i = 0; i < BUCKETS; i++) total += merged[i];

            LinkedHashMap<String, Object> out = GxJson.framesSkeleton();
            out.put("count", count);
            out.put("p50_ms", percentile(merged, total, 0.50));
            out.put("p95_ms", percentile(merged, total, 0.95));
            out.put("p99_ms", percentile(merged, total, 0.99));
            out.put("longest_stall_ms", clampMs(longest));
            if (span > 0L) {
                double fps = count * 1000.0 / span;
                // A rate above 1000 fps is reported as null instead of a number.
                out.put("fps_avg", fps > 1000.0 ? null : round1(fps));
            }
            return out;
        } catch (Throwable t) {
            Log.w(TAG, "frames snapshot failed", t);
            return null;
        }
    }

    /**
     * Nearest-rank percentile over millisecond buckets. With total 200 and p 0.95, rank is 190. If
     * buckets up to 16 hold 185 gaps and bucket 17 holds 10, the running sum first reaches 190 at
     * index 17, giving 17.0.
     */
    private static Double percentile(int[] merged, long total, double p) {
        if (total <= 0L) return null;
        long rank = (long) Math.ceil(p * total);
        if (rank < 1L) rank = 1L;
        long cum = 0L;
        for (int i = 0; i < merged.length; i++) {
            cum += merged[i];
            if (cum >= rank) return clampMs(i);
        }
        // Reached only when rank exceeds the sum of the buckets. It then reports the top bucket.
        return clampMs(merged.length - 1);
    }

    private static Double clampMs(long ms) {
        double v = ms < 0L ? 0.0 : ms;
        if (v > MAX_MS) v = MAX_MS;
        return v;
    }

    /**
     * Rounds to one decimal, so 59.96 becomes 60.0.
     */
    private static Double round1(double v) {
        return Math.round(v * 10.0) / 10.0;
    }
}
