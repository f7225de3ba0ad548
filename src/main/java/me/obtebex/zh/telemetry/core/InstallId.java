package me.obtebex.zh.telemetry.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Durable random install identifier. Minted once per install, persisted in the {@code "gxtel"}
 * SharedPreferences, and never derived from any hardware or vendor ID.
 *
 * <p>{@link #reset(Context)} regenerates it.
 */
public final class InstallId {

    /** Shared prefs file. */
    private static final String PREFS = "gxtel";
    /** Pref key for the install id. */
    private static final String KEY = "install_id";
    private static final String TAG = "GxTel";

    /** A v4 UUID in canonical lowercase form ({@code xxxxxxxx-xxxx-4xxx-[89ab]xxx-xxxxxxxxxxxx}). */
    private static final Pattern UUID4 = Pattern.compile(
            "^[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$");

    private static final Object LOCK = new Object();
    private static volatile String cached;

    private InstallId() {}

    /**
     * Returns the persisted install id, minting + persisting a fresh v4 UUID on first use. A
     * malformed stored value is regenerated and logged. Never throws.
     */
    public static String get(Context context) {
        // Lock-free fast path: a single volatile read, so every call after the first skips the
        // lock.
        String hit = cached;
        if (hit != null) return hit;
        synchronized (LOCK) {
            // Re-checked under the lock because another thread may have set the id while this one
            // waited.
            if (cached != null) return cached;
            String id = null;
            try {
                SharedPreferences sp = prefs(context);
                if (sp != null) {
                    String stored = sp.getString(KEY, null);
                    // Only the canonical lowercase v4 form passes. An uppercase or other-version
                    // UUID counts as malformed and is replaced.
                    if (stored != null && UUID4.matcher(stored).matches()) {
                        id = stored;
                    } else {
                        if (stored != null) {
                            Log.w(TAG, "install_id was not a v4 UUID; regenerating");
                            GxSession.get().nonfatal("install_id_reset",
                                    "install_id pref was malformed and was regenerated");
                        }
                        id = mint();
                        // apply() writes in the background. The id is cached below either way, so
                        // this process keeps returning it even if the write is lost.
                        sp.edit().putString(KEY, id).apply();
                    }
                }
            } catch (Throwable t) {
                // Storage unavailable — hand out a volatile id for this launch rather than propagate.
                // The failure is recorded as an install_id_reset nonfatal naming the storage fault.
                Log.w(TAG, "install_id storage unavailable; using a volatile id", t);
                GxSession.get().nonfatal("install_id_reset", "install_id storage unavailable ("
                        + t.getClass().getSimpleName() + "); this launch uses a volatile id and will"
                        + " not correlate");
            }
            // Reached when the context was null (no nonfatal is recorded then) or storage threw.
            // The id then lives only in memory for this process.
            if (id == null) id = mint();
            cached = id;
            return id;
        }
    }

    /**
     * Regenerates the install id. The new id is persisted and returned; subsequent {@link #get}
     * calls return it.
     */
    public static String reset(Context context) {
        synchronized (LOCK) {
            String id = mint();
            try {
                SharedPreferences sp = prefs(context);
                if (sp != null) sp.edit().putString(KEY, id).apply();
            } catch (Throwable t) {
                // The new id is still used for this launch; record that the reset did not persist.
                Log.w(TAG, "install_id reset could not be persisted", t);
                GxSession.get().nonfatal("install_id_reset", "install_id reset not persisted ("
                        + t.getClass().getSimpleName() + "); the old id returns on the next launch)");
            }
            // Published even when persisting failed, so get() returns the new id for the rest of
            // this process.
            cached = id;
            return id;
        }
    }

    /** Returns the current id without minting — null if {@link #get} has not run yet. */
    public static String peek() {
        return cached;
    }

    private static SharedPreferences prefs(Context context) {
        if (context == null) return null;
        // Prefer the application context so a short-lived Activity is not pinned.
        Context appCtx = context.getApplicationContext();
        return (appCtx != null ? appCtx : context).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String mint() {
        // randomUUID() yields a lowercase version-4 string, so a minted id always passes UUID4 on
        // the next launch.
        return UUID.randomUUID().toString();
    }
}
