/*
 * Lays production preset buttons over the game view at rectangles reported by native code. The
 * constructor adds a hidden container, sends saved preset definitions to native code and starts a
 * refresh that reposts itself on every animation frame. Each frame reads the catalog (throttled
 * while an editor exists), the native selection snapshot and the group bounds. It hides the strip
 * when nothing is selected, rebuilds the editor when the catalog changes and rebuilds the buttons
 * when the selection changes, then places each button. A change to saved presets forces a rebuild
 * and resends the definitions.
 */
package me.obtebex.zh;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Overlay strip of production preset buttons, placed from the native selection snapshot. */
public final class NexusProductionStrip implements AutoCloseable {
    private final Activity activity; private final NexusProductionBackend backend;
    private final RelativeLayout overlay; private final LongSupplier groupBounds;
    private final boolean arabic; private final SharedPreferences saved; private final FrameLayout rows;
    /**
     * These are compared each frame to detect changes. An empty lastSelection forces the buttons
     * to be rebuilt.
     */
    private String lastSnapshot = "", lastCatalog = "", lastSelection = "";
    private long lastCatalogPoll; private NexusProductionUI editor; private boolean closed;

    private final SharedPreferences.OnSharedPreferenceChangeListener changed = (preferences, key) -> {
        lastSelection = ""; // Rebuild rows when a saved preset changes.
        syncDefinitions();
    };

    private final Runnable refresh = new Runnable() { @Override public void run() {
        if (closed) return;
        try {
            long now = SystemClock.uptimeMillis(); String catalog = lastCatalog;
            // While an editor exists the catalog is polled at most once per second;
            // the selection snapshot is read on every frame.
            if (editor == null || now - lastCatalogPoll >= 1000L) { catalog = backend.catalog(); lastCatalogPoll = now; }
            String snapshot = NexusProductionBackend.nativeSelection();
            long active = groupBounds.getAsLong();
            // Fast path: nothing is laid out again when a group is active, buttons exist, the
            // snapshot and catalog are unchanged and the strip is visible.
            if (active != 0L && !lastSelection.isEmpty() && snapshot.equals(lastSnapshot)
                    && catalog.equals(lastCatalog) && rows.getVisibility() == android.view.View.VISIBLE) {
                overlay.postOnAnimation(this); return;
            }
            lastSnapshot = snapshot;
            // lastSelection is kept, so if the same selection comes back the buttons are placed
            // again without being rebuilt.
            if (active == 0L || snapshot.equals("{}")) { rows.setVisibility(android.view.View.GONE); overlay.postOnAnimation(this); return; }
            if (editor == null || !catalog.equals(lastCatalog)) {
                // Any JSONException in this block ends in the catch below, which hides the strip.
                // The refresh keeps going either way.
                editor = new NexusProductionUI(activity, backend, arabic);
                lastCatalog = catalog; lastSelection = "";
            }
            JSONObject selection = new JSONObject(snapshot); JSONArray types = selection.getJSONArray("types");
            // For example, factory 42, army "usa" and commands "a,b" give the key "42:usa:a,b".
            String selectionKey = selection.getLong("factory") + ":" + selection.getString("army")
                    + ":" + selection.getString("commands");
            if (!selectionKey.equals(lastSelection)) {
                // Rebuild the buttons only when the selection changes. bindFactory
                // fills a detached container whose children then move into the strip.
                rows.removeAllViews();
                for (int type = 0; type < types.length(); type++) {
                    LinearLayout detached = new LinearLayout(activity);
                    editor.bindFactory(detached, selection.getLong("factory"),
                            selection.getString("army"), types.getString(type));
                    while (detached.getChildCount() > 0) {
                        View queue = detached.getChildAt(0); detached.removeViewAt(0);
                        // The 1x1 size is a placeholder until the placement loop below sets the
                        // real size.
                        rows.addView(queue, new FrameLayout.LayoutParams(1, 1));
                    }
                }
                lastSelection = selectionKey;
            }
            JSONArray presetRects = selection.optJSONArray("presetRects");
            // A missing native size falls back to the overlay's own size, which gives a scale of
            // 1, and max(1) prevents division by zero. For example, at 800x600 native on a
            // 1600x1200 overlay the scale is 2, so rect [10,20,30,40] gets margins 20 and 40 and a
            // size of 60x80.
            int screenW = Math.max(1, selection.optInt("screenWidth", overlay.getWidth()));
            int screenH = Math.max(1, selection.optInt("screenHeight", overlay.getHeight()));
            float x = (float) overlay.getWidth() / screenW, y = (float) overlay.getHeight() / screenH;
            // Place each button on its native rectangle, scaled to the overlay;
            // buttons without a rectangle stay hidden.
            if (rows.getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT
                    || rows.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT)
                rows.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            for (int index = 0; index < rows.getChildCount(); index++) {
                View button = rows.getChildAt(index);
                // Buttons match rectangles by index, so buttons past the end of presetRects are
                // hidden.
                if (presetRects == null || index >= presetRects.length()) { button.setVisibility(View.GONE); continue; }
                JSONArray r = presetRects.getJSONArray(index);
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                        Math.max(1, Math.round(r.getInt(2) * x)), Math.max(1, Math.round(r.getInt(3) * y)));
                p.leftMargin = Math.round(r.getInt(0) * x); p.topMargin = Math.round(r.getInt(1) * y);
                FrameLayout.LayoutParams current = (FrameLayout.LayoutParams) button.getLayoutParams();
                // Params are replaced only when they differ, so an unchanged frame requests no
                // layout pass.
                if (current.width != p.width || current.height != p.height
                        || current.leftMargin != p.leftMargin || current.topMargin != p.topMargin)
                    button.setLayoutParams(p);
                button.setVisibility(View.VISIBLE);
            }
            // The container stays visible when it has children, even if every button is hidden.
            rows.setVisibility(rows.getChildCount() == 0 ? android.view.View.GONE : android.view.View.VISIBLE);
        } catch (JSONException malformed) { rows.setVisibility(android.view.View.GONE); }
        overlay.postOnAnimation(this);
    }};

    public NexusProductionStrip(Activity activity, NexusProductionBackend backend,
            RelativeLayout overlay, LongSupplier groupBounds, boolean arabic) {
        this.activity = activity; this.backend = backend; this.overlay = overlay;
        // Saved presets live in this private preferences file, and the change listener watches it.
        this.groupBounds = groupBounds; this.arabic = arabic; saved = activity.getSharedPreferences("nexus.production.v1", Activity.MODE_PRIVATE);
        saved.registerOnSharedPreferenceChangeListener(changed); rows = new FrameLayout(activity); rows.setVisibility(android.view.View.GONE);
        // The container starts 1x1 and hidden, and the refresh stretches it to fill the overlay.
        overlay.addView(rows, new RelativeLayout.LayoutParams(1, 1)); syncDefinitions(); overlay.postOnAnimation(refresh);
    }

    /**
     * Sends native code one tab-joined line per valid preset: army, type, factory type, then each
     * command. The whole list is sent every time, even when it is empty.
     */
    private void syncDefinitions() {
        ArrayList<String> definitions = new ArrayList<>();
        for (Map.Entry<String, ?> entry : saved.getAll().entrySet()) {
            if (!(entry.getValue() instanceof String)) continue;
            try {
                JSONObject preset = new JSONObject((String) entry.getValue());
                if (preset.optInt("version") != 1) continue; String factoryType = preset.optString("factoryType", "");
                // Only presets whose key ends with the length-delimited factory type are used.
                if (factoryType.isEmpty() || !entry.getKey().endsWith(":" + factoryType.length() + ":" + factoryType)) continue;
                JSONArray entries = preset.getJSONArray("entries");
                // Only presets with 1 to 64 entries are sent.
                if (entries.length() == 0 || entries.length() > 64) continue;
                // Definitions are tab-separated, so a field containing a tab or
                // newline would be ambiguous and the preset is skipped.
                ArrayList<String> fields = new ArrayList<>(); fields.add(preset.getString("army"));
                fields.add(preset.getString("type")); fields.add(preset.optString("factoryType", ""));
                for (int index = 0; index < entries.length(); index++)
                    fields.add(entries.getJSONObject(index).getString("command"));
                boolean exact = true;
                for (String field : fields) if (field.indexOf('\t') >= 0 || field.indexOf('\n') >= 0) exact = false;
                if (exact) definitions.add(TextUtils.join("\t", fields));
            } catch (JSONException ignored) {}
        }
        NexusProductionBackend.nativePresetDefinitions(definitions.toArray(new String[0]));
    }

    /**
     * The new editor becomes the one the refresh uses, so catalog reads drop to one per second. If
     * construction throws, the previous editor stays.
     */
    public void showEditor() { try { editor = new NexusProductionUI(activity, backend, arabic); editor.show(); }
        catch (JSONException malformed) { Toast.makeText(activity, arabic ? "قائمة الإنتاج غير جاهزة" : "Production catalog unavailable", Toast.LENGTH_LONG).show(); } }
    /**
     * The backend and the editor are left open.
     */
    @Override public void close() {
        closed = true; overlay.removeCallbacks(refresh);
        saved.unregisterOnSharedPreferenceChangeListener(changed);
        overlay.removeView(rows);
    }
}
