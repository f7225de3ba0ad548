/*
 * Acts as the input coordinator for NexusControlSettings. It builds a NexusHardwareDevices whose
 * Host writes the preference into the settings and forwards mode and reset requests to a Bridge.
 * Each entry point checks closed and the bridge first, so after close, or while the bridge reports
 * unavailable, start, focusLost, show and selection requests do nothing, and both availability
 * checks return false.
 */
package me.obtebex.zh;

import android.app.Activity;
import android.content.Context;
import android.view.InputDevice;
import android.widget.Toast;

public final class NexusHardwareSettingsAdapter
        implements NexusControlSettings.InputCoordinator {
    public interface Bridge {
        boolean available();

        void hardwareMode(boolean enabled);

        void resetInput();
    }

    private final Activity activity;
    private final NexusControlSettings settings;
    private final Bridge bridge;
    private final NexusHardwareDevices devices;
    /**
     * Result of the latest preference save; it starts true so a native switch before any save is
     * not blocked.
     */
    private boolean saved = true;
    private boolean closed;

    public NexusHardwareSettingsAdapter(Activity activity, NexusControlSettings settings,
                                        Bridge bridge) {
        this.activity = activity;
        this.settings = settings;
        this.bridge = bridge;
        devices = new NexusHardwareDevices(activity, new NexusHardwareDevices.Host() {
            @Override
            public void saveHardwareSelected(boolean selected) {
                saved = settings.saveInputPreference(selected);
            }

            @Override
            public void requestNativeHardwareMode(boolean selected) {
                // Hardware mode reaches the bridge only if the preceding save succeeded; a failed
                // save sends false.
                bridge.hardwareMode(saved && selected);
                if (!saved) settings.restore();
                else settings.restore();
            }

            @Override
            public void requestNativeInputReset() {
                bridge.resetInput();
            }

            @Override
            public void restoreSavedTouchProfile() {
                settings.fallbackToTouch();
            }
        });
    }

    public boolean available() {
        return !closed && bridge.available();
    }

    @Override
    public boolean canUseHardware() {
        if (closed || !bridge.available()) return false;
        // Scans the attached devices directly, with the same keyboard and mouse tests
        // NexusHardwareDevices uses, and leaves the policy state untouched.
        int[] ids = InputDevice.getDeviceIds();
        boolean keyboard = false;
        boolean mouse = false;
        for (int id : ids) {
            InputDevice device = InputDevice.getDevice(id);
            if (device == null || device.isVirtual()) continue;
            keyboard |= device.getKeyboardType()
                    == InputDevice.KEYBOARD_TYPE_ALPHA_NUMERIC
                    && device.supportsSource(InputDevice.SOURCE_KEYBOARD);
            mouse |= device.supportsSource(InputDevice.SOURCE_MOUSE);
        }
        return keyboard && mouse;
    }

    @Override
    public void selected(boolean hardware) {
        if (closed) return;
        // A refused selection means no keyboard and mouse pair is attached, so the settings fall
        // back to touch and a notice is shown.
        if (!devices.selectHardware(hardware)) {
            settings.fallbackToTouch();
            // The language comes from the ui_language entry of the view_settings preferences,
            // defaulting to en, rather than from the system locale.
            boolean ar = "ar".equals(activity.getSharedPreferences("view_settings",
                    Context.MODE_PRIVATE).getString("ui_language", "en"));
            Toast.makeText(activity,
                    ar ? "انقطع اتصال أحد الجهازين. أُعيد التحكم باللمس."
                            : "A selected device disconnected. Touch controls were restored.",
                    Toast.LENGTH_LONG).show();
        }
    }

    public void start() {
        if (!closed && bridge.available()) {
            // Hardware is requested at start only when the stored input preference is
            // KEYBOARD_MOUSE.
            devices.start(settings.input() == NexusBindings.Input.KEYBOARD_MOUSE);
        }
    }

    public void focusLost() {
        if (!closed && bridge.available()) devices.onFocusLost();
    }

    public void show() {
        if (!closed && bridge.available()) settings.showInputMethod();
    }

    public void close() {
        if (closed) return;
        devices.stop();
        closed = true;
        // Reached once, because the closed check above makes later close calls return early.
        NexusControlSettings.registerInputCoordinator(null);
    }
}
