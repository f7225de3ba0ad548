/*
 * Turns a cameo reference into a drawable from the app's assets. The reference is lowercased and
 * accepted only if it is made of letters, digits and underscores. The asset is decoded at its own
 * pixel size and kept in an LRU cache capped by bitmap allocation bytes. Every call returns a new
 * drawable over the shared bitmap, or null when the reference is rejected, missing or undecodable.
 */
package me.obtebex.zh;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/** Loads original cameo images from the app assets, caching decoded bitmaps by key. */
public final class NexusProductionImages implements NexusProductionBackend.Images {
    private final Context context;
    // Decoded cameos, bounded by their allocation size.
    private final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };

    public NexusProductionImages(Context context) { this.context = context.getApplicationContext(); }
    /**
     * Drawables handed out earlier keep their bitmaps after eviction.
     */
    public void clear() { images.evictAll(); }

    @Override public Drawable original(String reference) {
        if (reference == null || reference.isEmpty()) return null;
        String normalized = reference.toLowerCase(Locale.ROOT);
        // For example, "Tank_01" becomes assets/nexus-production/cameos/tank_01.png, while "../x"
        // is rejected.
        if (!normalized.matches("[a-z0-9_]+")) return null; // A stable asset key, never a path.
        Bitmap cached = images.get(normalized);
        if (cached == null) {
            try (InputStream stream = context.getAssets().open("nexus-production/cameos/" + normalized + ".png")) {
                // Turning off inScaled keeps the asset's pixel size whatever the screen density.
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inScaled = false;
                cached = BitmapFactory.decodeStream(stream, null, options);
                // A failed decode is not cached, so the next call tries again.
                if (cached == null) return null; images.put(normalized, cached);
            } catch (IOException unavailable) {
                Log.w("NexusProduction", "Original cameo unavailable: " + normalized, unavailable);
                return null;
            }
        }
        // Filtering smooths the bitmap when the view scales it.
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), cached);
        drawable.setFilterBitmap(true); drawable.setAntiAlias(true); return drawable;
    }
}
