/*
 * Crops cameo icons out of texture atlases on demand. The constructor reads four mapped-image INI
 * files into a name-to-region map; original looks a name up in lower case, loads the region's
 * atlas bytes, has NexusCameoSource.pixels extract the region and wraps the result in a bitmap.
 * Raw atlases and finished drawables sit in two LRU caches bounded by byte size, which close
 * empties.
 */
package me.obtebex.zh;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Supplies original retail cameo bitmaps and keeps bounded decoded state. */
public final class NexusCameoImages implements NexusProductionBackend.Images {
    private final File data;
    private final Resources resources;
    private final Map<String, NexusCameoSource.Region> regions = new HashMap<>();
    /**
     * Atlas bytes count by array length against 20 MiB, the same limit original applies when
     * reading a texture, so any single atlas fits.
     */
    private final LruCache<String, byte[]> atlases = new LruCache<String, byte[]>(20 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, byte[] value) {
            return value.length;
        }
    };
    /**
     * Drawables count by bitmap allocation; an ARGB_8888 region of 64 by 48 costs 64 × 48 × 4 =
     * 12288 bytes of the 8 MiB.
     */
    private final LruCache<String, BitmapDrawable> icons = new LruCache<String, BitmapDrawable>(
            8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, BitmapDrawable value) {
            return value.getBitmap().getAllocationByteCount();
        }
    };

    public NexusCameoImages(File data, Resources resources) {
        this.data = data;
        this.resources = resources;
        for (String prefix : new String[]{"sa", "sn", "ss", "su"}) {
            File map = new File(data,
                    "data/ini/mappedimages/texturesize_512/" + prefix + "userinterface512.ini");
            try {
                // A missing or unreadable mapping file is logged and skipped so the other prefixes
                // still load; putAll lets a later file replace an earlier entry with the same key.
                regions.putAll(NexusCameoSource.mappings(new String(
                        NexusFiles.read(map, 2 * 1024 * 1024), StandardCharsets.UTF_8)));
            } catch (IOException exception) {
                Log.w("NexusCameos", "Mapped art unavailable: " + prefix);
            }
        }
    }

    @Override
    public Drawable original(String image) {
        if (image == null) return null;
        String key = image.toLowerCase(Locale.ROOT);
        BitmapDrawable cached = icons.get(key);
        if (cached != null) return cached;
        NexusCameoSource.Region region = regions.get(key);
        // Unmapped names, like decode failures, return null and are not cached, so each later call
        // tries again.
        if (region == null) return null;
        try {
            byte[] tga = atlases.get(region.texture);
            if (tga == null) {
                File tgaFile = new File(data, "art/textures/" + region.texture);
                if (tgaFile.length() > 20 * 1024 * 1024) throw new IOException("Oversized cameo texture");
                tga = NexusFiles.read(tgaFile, 20 * 1024 * 1024);
                atlases.put(region.texture, tga);
            }
            int[] pixels = NexusCameoSource.pixels(tga, region);
            BitmapDrawable drawable = new BitmapDrawable(resources, Bitmap.createBitmap(
                    pixels, region.width, region.height, Bitmap.Config.ARGB_8888));
            icons.put(key, drawable);
            return drawable;
        } catch (IOException exception) {
            Log.w("NexusCameos", "Cannot decode mapped image " + image);
            return null;
        }
    }

    public void close() {
        atlases.evictAll();
        icons.evictAll();
    }
}
