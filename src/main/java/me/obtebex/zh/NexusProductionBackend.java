/*
 * Connects the production UI to the native production queue, and each public entry point runs in a
 * set order. catalog returns the native catalog JSON and caches it until the native revision
 * number changes. request checks a saved preset against the requested army and type, submits its
 * entries natively and keeps the completion under the returned token. A poll on the main looper
 * reads native results every 100 ms, hands each one to its completion and drops completions when
 * it sees reset markers. close stops the poll and drops any completions still waiting.
 */
package me.obtebex.zh;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Catalog, request ownership and result bindings to the native production queue. */
public final class NexusProductionBackend implements NexusProductionUI.Backend, AutoCloseable {
    /**
     * The implementation below returns null when a reference has no readable asset.
     */
    public interface Images { Drawable original(String reference); }

    private final Images images;
    private final boolean arabic;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds completions by the positive token from nativeSubmit. An entry leaves when its result
     * arrives, when a reset marker covers it, when a frame is malformed, or on close.
     */
    private final Map<Integer, NexusProductionUI.Completion> callbacks = new HashMap<>();
    /**
     * Holds only a non-null catalog, paired with the revision it was loaded at.
     */
    private String cachedCatalog;
    private long cachedCatalogRevision;
    /**
     * Once close sets this, request fails at once and poll stops rescheduling itself.
     */
    private boolean closed;

    public NexusProductionBackend(Context context, boolean arabic) { this(new NexusProductionImages(context), arabic); }
    public NexusProductionBackend(Images images, boolean arabic) {
        // Polling starts on the main looper's next turn and repeats until close.
        this.images = images; this.arabic = arabic; handler.post(poll);
    }

    /**
     * Synchronized so the cached text and its revision are always read and written as a pair.
     */
    @Override public synchronized String catalog() {
        // Reuse the cached catalog until the native revision changes.
        long revision = nativeCatalogRevision();
        if (cachedCatalog != null && revision == cachedCatalogRevision) return cachedCatalog;
        String loaded = nativeCatalog();
        // A null load is returned but not cached, so the next call asks native again. For example,
        // with revision 5 cached and native now at 6, the catalog is reloaded.
        if (loaded != null) { cachedCatalog = loaded; cachedCatalogRevision = revision; }
        return loaded;
    }
    @Override public Drawable image(String reference) { return images.original(reference); }

    @Override public void request(long factory, String army, String type,
            String preset, NexusProductionUI.Completion completion) {
        // Failures are reported through the completion with 0 accepted of 0 requested and a
        // localized message.
        if (closed) { completion.complete(0, 0, NexusLocale.token("production_closed", "Match closed")); return; }
        try {
            JSONObject root = new JSONObject(preset);
            // A missing key, a wrong version, or a mismatched army or type all end in the catch
            // below as "Invalid preset".
            if (root.getInt("version") != 1 || !army.equals(root.getString("army"))
                    || !type.equals(root.getString("type"))) throw new JSONException("Wrong preset context");
            JSONArray raw = root.getJSONArray("entries"); int expected = raw.length();
            String[] names = new String[expected]; int[] counts = new int[raw.length()];
            for (int index = 0; index < expected; index++) { JSONObject item = raw.getJSONObject(index); names[index] = item.getString("command"); counts[index] = item.getInt("count"); }
            // Maps infantry to 0, vehicles to 1 and aircraft to 2. Any other type is sent to
            // native as -1.
            int category = type.equals("infantry") ? 0 : type.equals("vehicles") ? 1 :
                    type.equals("aircraft") ? 2 : -1;
            int token = nativeSubmit(factory, army, category, names, counts);
            // The failure completion runs synchronously here. A token that repeats while still
            // pending replaces the earlier completion in the map.
            if (token <= 0) completion.complete(0, 0, NexusLocale.token("production_submit_failed", "Could not submit request"));
            else callbacks.put(token, completion);
        } catch (JSONException malformed) { completion.complete(0, 0, NexusLocale.token("production_invalid_preset", "Invalid preset")); }
    }

    private final Runnable poll = new Runnable() { @Override public void run() {
        if (closed) return;
        try {
            JSONArray results = new JSONArray(nativeResults());
            for (int index = 0; index < results.length(); index++) {
                JSONObject item = results.getJSONObject(index);
                // A reset marker drops every callback owned by an earlier request.
                if (item.has("resetBefore")) {
                    int first = item.getInt("resetBefore");
                    // For example, resetBefore 7 removes tokens 3 and 6 but keeps 7 and 9. The
                    // dropped completions are never called.
                    callbacks.keySet().removeIf(token -> token < first);
                    continue;
                }
                // A result is delivered at most once, because its completion is removed before it
                // is called. Unknown tokens are ignored. The fields are read first, so an entry
                // missing one leaves its completion for the catch below to fail.
                int accepted = item.getInt("accepted"), requested = item.getInt("requested");
                String why = reasons(item.getJSONArray("reasons"));
                NexusProductionUI.Completion callback = callbacks.remove(item.getInt("token"));
                if (callback != null) callback.complete(accepted, requested, why);
            }
        } catch (JSONException ignored) {
            // A malformed native frame cannot be attributed to one request, so fail
            // every pending request instead of leaving it waiting.
            for (NexusProductionUI.Completion orphan : new ArrayList<>(callbacks.values()))
                orphan.complete(0, 0, NexusLocale.token("production_result_failed", "Could not read request result"));
            // Iterating a copy lets a completion touch the map during the loop. Results before the
            // malformed entry have already been delivered.
            callbacks.clear();
        }
        // Rescheduled after both success and failure, so polling only stops through close.
        handler.postDelayed(this, 100);
    }};

    /**
     * The array is indexed by reason code, and index 0 has no name. optInt gives 0 past the end,
     * so short arrays work and codes above 9 are ignored. For example, [0,2,0,1] gives
     * "Insufficient funds (2) · Requirements unavailable (1)", and all zeros give an empty string.
     */
    private String reasons(JSONArray counts) {
        String[] names = {"", NexusLocale.token("production_funds", "Insufficient funds"),
                NexusLocale.token("production_queue_full", "Queue full"),
                NexusLocale.token("production_requirements", "Requirements unavailable"),
                NexusLocale.token("production_aircraft_parking", "Aircraft parking full"),
                NexusLocale.token("production_unit_limit", "Unit limit reached"),
                NexusLocale.token("production_selection_changed", "Wrong factory or selection changed"),
                NexusLocale.token("production_factory_unavailable", "Factory unavailable"),
                NexusLocale.token("production_invalid_command", "Invalid command"),
                NexusLocale.token("production_rejected", "Queue rejected request")
        };
        StringBuilder output = new StringBuilder();
        for (int reason = 1; reason < names.length; reason++) if (counts.optInt(reason) > 0) {
            if (output.length() > 0) output.append(" · ");
            output.append(names[reason]).append(" (").append(counts.optInt(reason)).append(')');
        }
        return output.toString();
    }

    /**
     * Pending completions are dropped without being called, and the image source stays open.
     */
    @Override public void close() { closed = true; handler.removeCallbacks(poll); callbacks.clear(); }

    public static native String nativeCatalog();
    public static native long nativeCatalogRevision();
    public static native String nativeSelection();
    public static native void nativePresetDefinitions(String[] definitions);
    public static native void nativePresetCount(long factory, int count);
    public static native int nativeSubmit(long factory, String army, int category,
            String[] commands, int[] counts);
    public static native String nativeResults();
}
