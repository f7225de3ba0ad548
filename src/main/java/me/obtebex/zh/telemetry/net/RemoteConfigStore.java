package me.obtebex.zh.telemetry.net;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import me.obtebex.zh.telemetry.core.GxJson;

/**
 * Lifecycle + persistence for the active {@link RemoteConfig}.
 *
 * <p>The config in force is read once per process from
 * {@code files/gxtel/config.json}; {@link #store} writes a newly fetched
 * config there for the next launch. A cache older than
 * {@link RemoteConfig#MAX_AGE_MS} reverts to {@link RemoteConfig#defaults()}.
 */
public final class RemoteConfigStore {

    private static final String FILE = "config.json";
    private static final String TMP = "config.json.tmp";
    private static final String DIR = "gxtel";

    /** The config in force for this process. Never {@code null} once primed. */
    private static volatile RemoteConfig cached;
    private static volatile boolean loaded;

    private RemoteConfigStore() {
    }

    /**
     * Returns the config in force. Reads the cache once per process; every
     * subsequent call is a volatile read. Without a usable cache, returns
     * {@link RemoteConfig#defaults()}.
     */
    public static RemoteConfig active(Context context) {
        // Lock-free fast path. The slow path below runs load at most once per process, under the
        // class lock.
        RemoteConfig c = cached;
        if (c != null) return c;
        synchronized (RemoteConfigStore.class) {
            if (cached != null) return cached;
            // load returns a config on every path, so cached is set once and never changes
            // afterwards. store() does not touch it, so a newly fetched config takes effect only
            // on the next launch.
            cached = load(context);
            // Written after cached, so isLoaded() being true implies a config is in place.
            loaded = true;
            return cached;
        }
    }

    /** Loads the in-memory config early; failures are logged, never thrown. */
    public static void prime(Context context) {
        try {
            active(context);
        } catch (Throwable t) {
            GxNetLog.internal("config cache could not be primed; defaults will be used", t);
        }
    }

    /** {@code true} once a cache has been consulted this process. */
    static boolean isLoaded() {
        return loaded;
    }

    /**
     * Persist {@code config} atomically (write {@code .tmp} -> fsync -> rename).
     * Best-effort: a failure is logged and the next launch simply keeps the
     * previous cache.
     */
    static void store(Context context, RemoteConfig config) {
        if (context == null || config == null) return;
        File tmp = null;
        FileOutputStream fos = null;
        try {
            File dir = dir(context);
            if (dir == null) {
                GxNetLog.nonfatal(GxNetLog.KIND_CONFIG_CACHE, "no writable dir for the config cache; defaults kept");
                return;
            }
            tmp = new File(dir, TMP);
            byte[] data = GxJson.write(config.toMap()).getBytes(StandardCharsets.UTF_8);
            fos = new FileOutputStream(tmp);
            fos.write(data);
            fos.flush();
            // fsync before the rename so the renamed file cannot reference unwritten data.
            fos.getFD().sync();
            fos.close();
            fos = null;

            File dst = new File(dir, FILE);
            if (!tmp.renameTo(dst)) {
                // The delete's result is ignored. The second rename alone decides success.
                dst.delete();
                if (!tmp.renameTo(dst)) {
                    GxNetLog.nonfatal(GxNetLog.KIND_CONFIG_CACHE, "config cache rename failed; defaults kept next launch");
                    return;
                }
            }
            GxNetLog.note("config cached for next launch: " + config);
        } catch (Throwable t) {
            GxNetLog.nonfatal(GxNetLog.KIND_CONFIG_CACHE, "config cache write failed (" + t.getClass().getSimpleName()
                + "); defaults kept next launch");
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException ignored) {
            }
            // Removes the temp file on any failure path. After a successful rename it no longer
            // exists.
            if (tmp != null && tmp.exists()) tmp.delete();
        }
    }

    /* ---- internals ---- */

    private static RemoteConfig load(Context context) {
        try {
            File dir = dir(context);
            if (dir == null) return RemoteConfig.defaults();
            File f = new File(dir, FILE);
            if (!f.isFile()) return RemoteConfig.defaults();

            Map<String, String> fields = RecordPeek.read(f, "fetched_at_ms", "log_level", "capture_engine_log",
                "sample_rate", "notice_text");
            RemoteConfig c = RemoteConfig.fromCache(fields);
            // Compared against the wall clock. An expired cache yields defaults but the file is
            // left in place.
            if (c.expired(System.currentTimeMillis())) {
                GxNetLog.note("cached config older than 14 days; reverting to defaults");
                return RemoteConfig.defaults();
            }
            return c;
        } catch (Throwable t) {
            GxNetLog.nonfatal(GxNetLog.KIND_CONFIG_CACHE,
                "config cache unreadable (" + t.getClass().getSimpleName() + "); defaults used");
            return RemoteConfig.defaults();
        }
    }

    private static File dir(Context context) {
        if (context == null) return null;
        try {
            File base = context.getFilesDir();
            if (base == null) return null;
            File d = new File(base, DIR);
            // The second isDirectory covers the directory being created by someone else between
            // the first check and mkdirs.
            if (!d.isDirectory() && !d.mkdirs() && !d.isDirectory()) return null;
            return d;
        } catch (Throwable t) {
            return null;
        }
    }
}
