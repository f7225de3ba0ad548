/*
 * Loads a bundled JSON asset off the main thread and publishes it to the session as plain Java
 * data. attach starts a thread that calls read. read copies the asset's bytes under a size cap and
 * parses them as one JSON object. toMap and unwrap then turn the nested JSON into maps, lists and
 * scalars. A non-empty result is handed to GxSession.
 */
package me.obtebex.zh.telemetry.probe;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.obtebex.zh.telemetry.core.GxSession;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads assets/gx_build.json into GxSession.build on a background thread.
 *
 *  Fail-soft: a missing or malformed asset leaves build{} null and never breaks the
 *  launch; any failure is reported as a nonfatal. */
public final class BuildAsset {

    private static final String TAG = "GxProbe";
    private static final String ASSET = "gx_build.json";
    private static final int MAX_BYTES = 65536;

    private BuildAsset() {}

    public static void attach(final Context appContext) {
        if (appContext == null) return;
        // The thread holds the application-level context rather than the caller's, which may be
        // shorter-lived.
        final Context app = appContext.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    Map<String, Object> b = read(app);
                    // A null result (oversize asset) or an empty object such as {} leaves the
                    // session's build untouched.
                    if (b != null && !b.isEmpty()) GxSession.get().setBuild(b);
                } catch (Throwable t) {
                    ProbeLog.nonfatal("build_asset_failed",
                            "could not read assets/" + ASSET + ": "
                            + t.getClass().getSimpleName()
                            + " — build{} stays null and this record cannot name its own binaries");
                }
            }
        }, "gxtel-build-asset").start();
    }

    static Map<String, Object> read(Context c) throws Exception {
        InputStream in = null;
        try {
            in = c.getAssets().open(ASSET);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int total = 0, n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                // The check runs before writing, so a 65536-byte asset is accepted, and the read
                // stops as soon as the running total reaches 65537.
                if (total > MAX_BYTES) {
                    ProbeLog.nonfatal("build_asset_failed", "assets/" + ASSET
                            + " exceeds " + MAX_BYTES + " bytes; refusing to parse");
                    return null;
                }
                bos.write(buf, 0, n);
            }
            // JSONObject throws if the text is not a single object; that exception propagates to
            // attach.
            Map<String, Object> map = toMap(new JSONObject(new String(bos.toByteArray(), "UTF-8")));
            Log.i(TAG, "build{} from assets/" + ASSET + ": version_name="
                    + map.get("version_name"));
            return map;
        } finally {
            // Close failures are swallowed so they cannot replace the returned map or an earlier
            // exception.
            if (in != null) try { in.close(); } catch (Throwable ignored) {}
        }
    }

    private static Map<String, Object> toMap(JSONObject o) {
        // LinkedHashMap keeps the keys in the order JSONObject.keys() yields them.
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String k = it.next();
            m.put(k, unwrap(o.opt(k)));
        }
        return m;
    }

    /** Converts JSON values to plain Java: objects → maps, arrays → lists, JSON null → null. */
    private static Object unwrap(Object v) {
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof JSONObject) return toMap((JSONObject) v);
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> l = new ArrayList<Object>(a.length());
            // Each element goes back through unwrap, so objects and arrays nested at any depth are
            // converted too.
            for (int i = 0; i < a.length(); i++) l.add(unwrap(a.opt(i)));
            return l;
        }
        // Strings, numbers and booleans pass through unchanged.
        return v;
    }
}
