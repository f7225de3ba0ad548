/*
 * Keeps the hardware input choice and the keyboard and mouse it was paired with, and tells its
 * Backend to switch modes, reset input or fall back to touch. Device lists arrive through
 * updateDevices, and choices arrive through select.
 */
package me.obtebex.zh;

public final class NexusHardwarePolicy {
    public interface Backend {
        void applyHardwareMode(boolean enabled);

        void resetInput();

        void fallbackToSavedTouch();
    }

    private final Backend backend;
    private boolean keyboard;
    private boolean mouse;
    private boolean selected;
    private int[] keyboardIds = new int[0];
    private int[] mouseIds = new int[0];
    /**
     * Ids of the keyboard and mouse taken when hardware was selected, or -1 while touch is active.
     */
    private int pairedKeyboard = -1;
    private int pairedMouse = -1;

    public NexusHardwarePolicy(Backend backend) {
        this.backend = backend;
    }

    public boolean available() {
        return keyboard && mouse;
    }

    public boolean selected() {
        return selected;
    }

    public void updateDevices(boolean nextKeyboard, boolean nextMouse) {
        // A true flag becomes a one-element list holding 1 for the keyboard or 2 for the mouse.
        updateDevices(nextKeyboard ? new int[]{1} : new int[0],
                nextMouse ? new int[]{2} : new int[0]);
    }

    public void updateDevices(int[] nextKeyboards, int[] nextMice) {
        // The lists are cloned, so later changes to the caller's arrays cannot alter the stored
        // ids.
        keyboardIds = nextKeyboards.clone();
        mouseIds = nextMice.clone();
        keyboard = keyboardIds.length > 0;
        mouse = mouseIds.length > 0;
        // A paired device went away: drop hardware mode and fall back to touch.
        if (selected && (!contains(nextKeyboards, pairedKeyboard)
                || !contains(nextMice, pairedMouse))) {
            selected = false;
            pairedKeyboard = pairedMouse = -1;
            backend.applyHardwareMode(false);
            backend.resetInput();
            backend.fallbackToSavedTouch();
        }
    }

    private static boolean contains(int[] values, int value) {
        for (int candidate : values) if (candidate == value) return true;
        return false;
    }

    public boolean select(boolean requested) {
        // Hardware needs at least one keyboard and one mouse; touch can always be chosen.
        if (requested && !available()) return false;
        // Repeating the current choice returns true without any backend call.
        if (selected != requested) {
            selected = requested;
            // The first keyboard and the first mouse become the pair. With keyboards [4, 9] and
            // mice [7], the pair is 4 and 7, and losing 9 later leaves hardware on.
            pairedKeyboard = requested ? keyboardIds[0] : -1;
            pairedMouse = requested ? mouseIds[0] : -1;
            backend.applyHardwareMode(requested);
            backend.resetInput();
        }
        return true;
    }

    /**
     * Only resets input; the selection and the pairing are kept.
     */
    public void interrupt() {
        backend.resetInput();
    }
}
