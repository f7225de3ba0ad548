package me.obtebex.zh.telemetry.core;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Test-then-own handle on one engine log. The observer parses files it may not have written,
 * so ownership has to be an explicit proof, never an implicit assumption.
 */
public final class EngineLogWatch {

    private static final String TAG = "GxTel";

    private final File file;
    private final long attachWallMs;
    private final boolean existedAtAttach;
    private final long lenAtAttach;
    private final long mtimeAtAttach;
    /** The stat at attach itself failed, so ownership cannot be proven from then on. */
    private final boolean blind;

    private EngineLogWatch(File file, long attachWallMs, boolean existedAtAttach,
                           long lenAtAttach, long mtimeAtAttach, boolean blind) {
        this.file = file;
        this.attachWallMs = attachWallMs;
        this.existedAtAttach = existedAtAttach;
        this.lenAtAttach = lenAtAttach;
        this.mtimeAtAttach = mtimeAtAttach;
        this.blind = blind;
    }

    public static EngineLogWatch attach(Context c) {
        File f = null;
        try {
            f = GxSession.engineLog(c);
        } catch (Throwable t) {
            Log.w(TAG, "engine log path unresolved", t);
        }
        // An unresolved path attaches a null file, which never counts as this launch.
        return attach(f);
    }

    /**
     * Records the log's existence, length and mtime now. A stat that fails here leaves
     * ownership unprovable afterwards, so such a watch is never treated as owning the file.
     */
    public static EngineLogWatch attach(File f) {
        long now = System.currentTimeMillis();
        boolean exists = false;
        long len = 0, mtime = 0;
        boolean blind = false;
        if (f != null) {
            try {
                // A path that is absent or not a regular file records exists=false with zero
                // length and mtime.
                if (f.isFile()) {
                    exists = true;
                    len = f.length();
                    mtime = f.lastModified();
                }
            } catch (Throwable t) {
                Log.w(TAG, "engine log stat failed at attach", t);
                blind = true;
            }
        }
        return new EngineLogWatch(f, now, exists, len, mtime, blind);
    }

    public File file() {
        return file;
    }

    public long attachWallMs() {
        return attachWallMs;
    }

    /** Bytes that must be skipped by an offset-based reader: the overlap that is not ours. */
    public long sizeAtAttach() {
        // A file absent at attach has nothing to skip.
        return existedAtAttach && lenAtAttach > 0 ? lenAtAttach : 0;
    }

    public boolean existedAtAttach() {
        return existedAtAttach;
    }

    /**
     * True only when the file appeared fresh this process life or was provably rewritten
     * since attach (length or mtime changed, or mtime is not earlier than attachWallMs).
     * An mtime tie with identical length is NOT ownership: a fast relaunch inside the old
     * log's mtime granule would otherwise claim the previous game's log as its own.
     */
    public boolean isThisLaunch() {
        try {
            if (blind) {
                return false;
            }
            if (file == null || !file.isFile()) {
                return false;
            }
            // Created after attach, so it can only belong to this launch.
            if (!existedAtAttach) {
                return true;
            }
            long len = file.length();
            long mtime = file.lastModified();
            // Any change in length or mtime since attach proves a rewrite.
            if (len != lenAtAttach || mtime != mtimeAtAttach) {
                return true;
            }
            // An unchanged stat still counts when the file was touched at or after attach. Attach
            // at 1000 ms with mtime 1000 owns it; mtime 998 does not.
            return mtime >= attachWallMs;
        } catch (Throwable t) {
            Log.w(TAG, "engine log ownership check failed", t);
            // A failed check defaults to not owning the file.
            return false;
        }
    }
}
