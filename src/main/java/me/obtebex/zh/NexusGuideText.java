/*
 * Loads one per-language JSON catalog from the app assets and turns action, gesture, context,
 * profile and input keys into display text. The constructor reads the whole asset, keeps its named
 * arrays and indexes each action name to its catalog entry. After that, the methods only read this
 * state. `binding()` builds one line for a `NexusGuideBindings` entry, and `html()` joins the
 * heading, the profile and input line, each entry's command, binding, result and example, and the
 * supplement blocks into an escaped page. Languages missing from `NexusLocale.CODES` fall back to
 * the English catalog.
 */
package me.obtebex.zh;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Immutable, UI-thread-independent formatter for the exact offline guide vocabulary. */
public final class NexusGuideText {
    private final boolean ar;
    private final JSONArray gestures;
    private final JSONArray contexts;
    private final JSONArray labels;
    private final JSONObject actionNames;
    private final JSONArray supplements;
    private final JSONArray profiles;
    private final JSONArray inputs;
    /**
     * Each name in an entry's "actions" array maps to that entry. If two entries list the same
     * name, `put` keeps the later one.
     */
    private final Map<String, JSONObject> actions = new HashMap<>();

    public NexusGuideText(AssetManager assets, String language) throws Exception {
        // Right-to-left output follows the requested language, even when the catalog falls back to
        // English.
        ar = language.equals("ar") || language.equals("fa");
        String code = Arrays.asList(NexusLocale.CODES).contains(language) ? language : "en";
        byte[] data;
        try (InputStream input = assets.open("nexus/guides/catalog-" + code + ".json");
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            // Copies the asset in 8 KB chunks until `read` returns -1 at end of stream.
            for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
            data = output.toByteArray();
        }
        JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8));
        // `getJSONArray` and `getJSONObject` throw when a key is missing, so an incomplete catalog
        // makes the constructor fail instead of building a partial object.
        gestures = root.getJSONArray("gestureNames");
        contexts = root.getJSONArray("contextNames");
        labels = root.getJSONArray("appliedLabels");
        actionNames = root.getJSONObject("actionNames");
        supplements = root.getJSONArray("supplements");
        profiles = root.getJSONArray("profileNames");
        inputs = root.getJSONArray("inputNames");
        JSONArray entries = root.getJSONArray("entries");
        for (int entryIndex = 0; entryIndex < entries.length(); entryIndex++) {
            JSONObject entry = entries.getJSONObject(entryIndex);
            JSONArray names = entry.getJSONArray("actions");
            for (int nameIndex = 0; nameIndex < names.length(); nameIndex++)
                actions.put(names.getString(nameIndex), entry);
        }
    }

    public String command(String action) {
        // A name in "actionNames" takes precedence over the entry's "command". Only actions found
        // in neither place get the fallback label.
        if (actionNames.has(action)) return actionNames.optString(action);
        JSONObject entry = actions.get(action);
        return entry == null ? unavailable() : entry.optString("command");
    }

    public List<String> supplementalBlocks() {
        ArrayList<String> blocks = new ArrayList<>();
        for (int index = 0; index < supplements.length(); index++) {
            JSONObject item = supplements.optJSONObject(index);
            // Non-object items are skipped. A missing title or text becomes an empty string,
            // because `optString` returns "" by default.
            if (item != null) blocks.add(item.optString("title") + "\n" + item.optString("text"));
        }
        return blocks;
    }

    /**
     * The label at index 4 is the shared fallback for unknown actions, gestures, contexts and an
     * empty binding list.
     */
    public String unavailable() { return labels.optString(4); }

    public String profileLabel(String profile) {
        // "PLAYER" maps to index 0 and "PROFESSIONAL" to 1; any other profile maps to 2. Calling
        // `equals` on the argument means a null profile throws.
        return profiles.optString(profile.equals("PLAYER") ? 0 : profile.equals("PROFESSIONAL") ? 1 : 2);
    }

    /**
     * "TOUCH" maps to input name 0, and every other input maps to 1.
     */
    public String inputLabel(String input) { return inputs.optString(input.equals("TOUCH") ? 0 : 1); }

    public String example(String action) {
        JSONObject entry = actions.get(action);
        return entry == null ? "" : entry.optString("example");
    }

    public String result(String action) {
        JSONObject entry = actions.get(action);
        return entry == null ? "" : entry.optString("result");
    }

    public String binding(NexusGuideBindings.Entry entry) {
        // Position i in this list selects gesture name i in the catalog, so both orders must
        // match.
        String[] gestureKeys = {"TAP", "DOUBLE_TAP", "HOLD_RELEASE", "HOLD_DRAG", "SWIPE_UP", "SWIPE_DOWN", "SWIPE_LEFT", "SWIPE_RIGHT", "DOUBLE_SWIPE_LEFT", "DOUBLE_SWIPE_RIGHT", "THREE_TAP", "FOUR_TAP", "FOUR_VERTICAL_DRAG", "TWO_TRANSFORM", "ONE_DRAG", "HOLD_REPEAT", "ICON_DRAG", "ICON_TAP", "TWO_PAN_ZOOM", "BACK", "ARMY_TAP", "ARMY_DOUBLE_TAP", "AIRCRAFT_TAP", "AIRCRAFT_DOUBLE_TAP"};
        String gesture = unavailable();
        // An unmatched gesture keeps the fallback label.
        for (int index = 0; index < gestureKeys.length; index++) if (gestureKeys[index].equals(entry.gesture)) { gesture = gestures.optString(index); break; }
        // Army and aircraft gestures return only the gesture name, with no context or timing.
        if (entry.gesture.startsWith("ARMY_") || entry.gesture.startsWith("AIRCRAFT_")) return gesture;
        // Index 24 is one past the last key, so this text must be the catalog's 25th gesture name.
        // If it is absent, `optString` yields "".
        if (entry.gesture.equals("BACK") && entry.action.equals("CLEAR_SELECTION")) return gestures.optString(24);
        String[] contextKeys = {"GROUND", "SELECTED_UNIT", "OTHER_FRIENDLY", "ENEMY", "RADAR", "GROUP", "GROUP_STRIP", "SELECTION_IMAGES", "PRODUCTION_UNIT", "ABILITY", "WORLD"};
        StringBuilder scopes = new StringBuilder();
        // For a context such as "ENEMY|RADAR", this produces context name 3, then " / ", then
        // context name 4. An unknown part shows the fallback label.
        for (String key : entry.context.split("\\|")) {
            String value = unavailable();
            for (int index = 0; index < 11; index++) if (contextKeys[index].equals(key)) { value = contexts.optString(index); break; }
            if (scopes.length() > 0) scopes.append(" / ");
            scopes.append(value);
        }
        // For example, with afterTap false, TAP, GROUND, holdMs 500 and repeatMs 0, the result is
        // gesture 0 + " · " + context 0 + " · " + label 1 + " 500 " + label 3. Zero timings are
        // omitted.
        return (entry.afterTap ? labels.optString(5) + " " : "") + gesture + " · " + scopes
                + (entry.holdMs > 0 ? " · " + labels.optString(1) + " " + entry.holdMs + " " + labels.optString(3) : "")
                + (entry.repeatMs > 0 ? " · " + labels.optString(2) + " " + entry.repeatMs + " " + labels.optString(3) : "");
    }

    public String html(NexusGuideBindings bindings) {
        // The page direction comes from the flag set in the constructor.
        StringBuilder builder = new StringBuilder("<!doctype html><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width'><body style"
                + "='font:18px/1.6 sans-serif;padding:16px;overflow-wrap:anywhere;box-sizing:border-box' dir='"
                + (ar ? "rtl" : "ltr") + "'>");
        builder.append("<h2>").append(NexusGuideBindings.escape(labels.optString(0))).append("</h2><p>");
        builder.append(NexusGuideBindings.escape(profileLabel(bindings.profile))).append(" · ")
                .append(NexusGuideBindings.escape(inputLabel(bindings.input))).append("</p>");
        // With no entries, the page shows only the heading, the profile line, the fallback
        // paragraph and the supplements.
        if (bindings.entries.isEmpty()) builder.append("<p>")
                .append(NexusGuideBindings.escape(unavailable())).append("</p>");
        for (NexusGuideBindings.Entry entry : bindings.entries) {
            builder.append("<section><h3>")
                    .append(NexusGuideBindings.escape(command(entry.action))).append("</h3><p>")
                    .append(NexusGuideBindings.escape(binding(entry))).append("</p><p>")
                    .append(NexusGuideBindings.escape(result(entry.action))).append("</p><p>")
                    .append(NexusGuideBindings.escape(example(entry.action))).append("</p></section>");
        }
        for (String block : supplementalBlocks())
            builder.append("<section><p style='white-space:pre-line'>")
                    .append(NexusGuideBindings.escape(block)).append("</p></section>");
        return builder.append("</body>").toString();
    }
}
