/*
 * Loads the gxtel native library once and exposes its entry points. load() caches the outcome in a
 * volatile Boolean checked again under the class lock. isLoaded() is true only after a successful
 * load and never starts one.
 */
package me.obtebex.zh.telemetry.term;

import android.util.Log;

final class GxNative {

    private static final String TAG = "GxTel/Term";
    private static final String LIB = "gxtel";

    /**
     * FrameStats sizes its meta and histogram arrays from these two values.
     */
    static final int FRAME_META = 4;
    static final int FRAME_BUCKETS = 512;

    /**
     * Null means no load has been tried yet.
     */
    private static volatile Boolean available;

    private GxNative() {}

    static boolean load() {
        Boolean cached = available;
        if (cached != null) return cached;
        synchronized (GxNative.class) {
            if (available != null) return available;
            boolean ok;
            try {
                System.loadLibrary(LIB);
                Log.i(TAG, "lib" + LIB + ".so loaded");
                ok = true;
            } catch (Throwable t) {
                Log.w(TAG, "lib" + LIB + ".so unavailable: " + t.getMessage());
                ok = false;
            }
            available = ok;
            return ok;
        }
    }

    static boolean isLoaded() {
        return Boolean.TRUE.equals(available);
    }

    static native int installSignalHandler(String tombstonePath);

    static native void uninstallSignalHandler();

    /**
     * Callers treat 0 as success and read the arrays only then.
     */
    static native int frameSnapshot(long[] meta, int[] buckets);
}
