/*
 * Watches physical input devices and turns each add, change or remove event into a fresh keyboard
 * and mouse list for a NexusHardwarePolicy, which decides whether hardware mode may stay on. The
 * policy's backend callbacks go to the Host, so saving the choice, switching native mode,
 * resetting input and restoring the touch profile all happen there. Callers run start to register
 * for device events and apply the saved preference, and stop to unregister. selectHardware and
 * showSettings rescan first, so the policy decides on the devices attached right now.
 */
package me.obtebex.zh;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.widget.Toast;

import java.util.Arrays;

public final class NexusHardwareDevices implements InputManager.InputDeviceListener {
    private final Context context;
    private final Host host;
    private final InputManager manager;
    private final NexusHardwarePolicy policy;
    /**
     * True only between start and stop; it keeps start from registering the listener twice.
     */
    private boolean listening;

    public interface Host {
        void saveHardwareSelected(boolean selected);

        void requestNativeHardwareMode(boolean selected);

        void requestNativeInputReset();

        void restoreSavedTouchProfile();
    }

    public NexusHardwareDevices(Context context, Host host) {
        this.context = context;
        this.host = host;
        manager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        // The choice is saved before native mode is requested, and the adapter's Host depends on
        // this order because its native switch reads the save result.
        policy = new NexusHardwarePolicy(new NexusHardwarePolicy.Backend() {
            @Override
            public void applyHardwareMode(boolean selected) {
                host.saveHardwareSelected(selected);
                host.requestNativeHardwareMode(selected);
            }
            @Override
            public void resetInput() {
                host.requestNativeInputReset();
            }
            @Override
            public void fallbackToSavedTouch() {
                host.restoreSavedTouchProfile();
                Toast.makeText(context,
                        isArabic()
                                ? "انقطع اتصال لوحة المفاتيح أو الفأرة. تم الرجوع للمس."
                                : "Keyboard or mouse disconnected. Touch controls restored.",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Uses the first locale of the current configuration, so Arabic is chosen only when it is the
     * primary language.
     */
    private boolean isArabic() {
        return context.getResources().getConfiguration().getLocales().get(0)
                .getLanguage().equals("ar");
    }

    public void start(boolean useHardwareWhenAvailable) {
        if (!listening) {
            // Device callbacks arrive on the main looper, so refresh and the Host calls it may
            // trigger run there.
            manager.registerInputDeviceListener(this, new Handler(Looper.getMainLooper()));
            listening = true;
        }
        refresh();
        // select(true) fails only when no keyboard or no mouse is present. The policy then makes
        // no backend calls, so these four Host calls store touch as the preference and restore the
        // touch setup directly.
        if (useHardwareWhenAvailable && !policy.select(true)) {
            host.saveHardwareSelected(false);
            host.requestNativeHardwareMode(false);
            host.requestNativeInputReset();
            host.restoreSavedTouchProfile();
        }
    }

    public void stop() {
        if (listening) {
            manager.unregisterInputDeviceListener(this);
        }
        listening = false;
        // Unregisters only when registered, but resets input on every call.
        policy.interrupt();
    }

    /**
     * Releases any held input through a backend reset without changing the selection.
     */
    public void onFocusLost() {
        policy.interrupt();
    }

    /**
     * Rescans first; returns false when hardware is asked for but no keyboard and mouse pair is
     * present.
     */
    public boolean selectHardware(boolean selected) {
        refresh();
        return policy.select(selected);
    }

    public boolean isHardwareSelected() {
        return policy.selected();
    }

    public void showSettings() {
        refresh();
        final String[] options = isArabic()
                ? new String[]{"اللمس", "لوحة المفاتيح والفأرة — Leikeze QWERTZ"}
                : new String[]{"Touch", "Keyboard and mouse — Leikeze QWERTZ"};
        new NexusGameDialog.Builder(context)
                .setTitle(isArabic() ? "وسيلة الإدخال" : "Input method")
                .setSingleChoiceItems(options, policy.selected() ? 1 : 0, (dialog, which) -> {
                    if (selectHardware(which == 1)) {
                        // Choosing touch also restores the saved touch profile, while a refused
                        // hardware choice keeps the dialog open and shows a hint.
                        if (which == 0) {
                            host.restoreSavedTouchProfile();
                        }
                        dialog.dismiss();
                    } else {
                        Toast.makeText(context,
                                isArabic()
                                        ? "وصّل لوحة مفاتيح وفأرة أولًا."
                                        : "Connect a keyboard and mouse first.",
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void refresh() {
        int[] ids = InputDevice.getDeviceIds();
        // Both arrays are sized for the worst case and trimmed by Arrays.copyOf below; three ids
        // with one keyboard give a keyboard list of length 1.
        int[] keyboards = new int[ids.length];
        int[] mice = new int[ids.length];
        int keyboardCount = 0;
        int mouseCount = 0;
        for (int id : ids) {
            InputDevice device = InputDevice.getDevice(id);
            // Missing and virtual devices are skipped, so they never count as hardware.
            if (device == null || device.isVirtual()) continue;
            // A device that is both an alphanumeric keyboard and a mouse source lands in both
            // lists.
            if (device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHA_NUMERIC
                    && device.supportsSource(InputDevice.SOURCE_KEYBOARD)) {
                keyboards[keyboardCount++] = id;
            }
            if (device.supportsSource(InputDevice.SOURCE_MOUSE)) mice[mouseCount++] = id;
        }
        // Passing the full lists each time lets the policy notice when its paired keyboard or
        // mouse has gone.
        policy.updateDevices(Arrays.copyOf(keyboards, keyboardCount), Arrays.copyOf(mice, mouseCount));
    }

    /**
     * Every device event triggers a full rescan; the given id is not used.
     */
    @Override
    public void onInputDeviceAdded(int deviceId) {
        refresh();
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
        refresh();
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        refresh();
    }
}
