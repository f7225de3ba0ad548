/*
 * Serves the control-settings extension hooks by delegating to three optional backends. A null
 * backend makes its extension unavailable and its action a no-op. Guide availability depends on
 * the profile, so available uses the settings' current profile. production opens a
 * NexusProductionUI and shows an error dialog when the catalog JSON cannot be read. The arabic
 * flag chooses the dialog's language.
 */
package me.obtebex.zh;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;

/** Routes control-settings extension actions to the optional hardware, production and guide backends. */
public final class NexusControlExtensions implements NexusControlSettings.Extensions {
    public interface Guides {
        boolean available(NexusBindings.Profile profile);
        void open(NexusBindings.Profile profile);
        boolean onActivityResult(int request, int result, Intent data);
    }

    private final Activity activity;
    private final boolean arabic;
    private final NexusControlSettings settings;
    private final NexusHardwareSettingsAdapter hardware;
    private final NexusProductionUI.Backend production;
    private final Guides guides;

    public NexusControlExtensions(Activity activity, boolean arabic, NexusControlSettings settings,
            NexusHardwareSettingsAdapter hardware, NexusProductionUI.Backend production,
            Guides guides) {
        this.activity = activity;
        this.arabic = arabic;
        this.settings = settings;
        this.hardware = hardware;
        this.production = production;
        this.guides = guides;
    }

    @Override public boolean available(String extension) {
        // Recognized keys are "hardware", "production" and "guides"; any other key is reported as
        // unavailable.
        switch (extension) {
            case "hardware": return hardware != null && hardware.available();
            case "production": return production != null;
            case "guides": return guides != null && guides.available(settings.profile());
            default: return false;
        }
    }

    @Override public void hardware() { if (hardware != null) hardware.show(); }
    @Override public void production() {
        if (production == null) return;
        // Catches a JSONException thrown while building or showing the production UI.
        try { new NexusProductionUI(activity, production, arabic).show(); }
        catch (JSONException ignored) {
            new NexusGameDialog.Builder(activity).setMessage(arabic
                ? "تعذرت قراءة قائمة الإنتاج. أعد المحاولة بعد تحديث بيانات المباراة." : "The production catalog is unavailable. Retry after the game snapshot updates.")
                .setPositiveButton(android.R.string.ok, null).show();
        }
    }
    @Override public boolean guideAvailable(NexusBindings.Profile profile) {
        return guides != null && guides.available(profile);
    }
    @Override public void guides(NexusBindings.Profile profile) {
        // Availability is checked again, so a profile without guides opens nothing.
        if (guides != null && guides.available(profile)) guides.open(profile);
    }
    public boolean onActivityResult(int request, int result, Intent data) {
        // Returns false when there is no guides backend, so the caller sees the result as
        // unhandled.
        return guides != null && guides.onActivityResult(request, result, data);
    }
}
