/*
 * Tracks one pointer as an analog stick. Raw offsets pass through a dead zone and are scaled to a
 * length from 0 to 1, then each position goes to a Sink tagged with the current epoch. A new
 * epoch, or a withdrawn permission from snapshot, releases the stick.
 */
package me.obtebex.zh;

final class NexusHumveeInput {
    interface Sink { void input(long epoch, float x, float y, boolean active); }
    private static final float DEAD_ZONE = 0.12F;
    private final Sink sink;
    int pointer = -1;
    long epoch;
    boolean allowed;
    float x;
    float y;

    NexusHumveeInput(Sink sink) { this.sink = sink; }

    void snapshot(long nextEpoch, boolean nextAllowed) {
        // Cancelling before the epoch is replaced sends the release tagged with the old epoch.
        if (epoch != nextEpoch || !nextAllowed) cancel();
        epoch = nextEpoch;
        allowed = nextAllowed;
    }

    boolean down(int nextPointer, float rawX, float rawY) {
        // Only one pointer is followed; a second finger is refused while the first is down.
        if (!allowed || pointer != -1 || nextPointer < 0) return false;
        pointer = nextPointer;
        move(pointer, rawX, rawY);
        return true;
    }

    /**
     * Non-finite offsets are dropped and leave the last position unchanged.
     */
    void move(int movedPointer, float rawX, float rawY) {
        if (movedPointer != pointer || !allowed
                || !Float.isFinite(rawX) || !Float.isFinite(rawY)) return;
        float length = (float) Math.sqrt(rawX * rawX + rawY * rawY);
        // Inside the dead zone the stick is centred; outside it the rest is rescaled to 0..1.
        if (length <= DEAD_ZONE) { x = y = 0F; }
        else {
            // Raw (0.56, 0) has length 0.56, and (0.56 - 0.12) / 0.88 = 0.5, so x becomes 0.5. Any
            // length of 1.12 or more is capped to length 1.
            float scale = Math.min(1F, (length - DEAD_ZONE)
                    / (1F - DEAD_ZONE)) / length;
            x = rawX * scale;
            y = rawY * scale;
        }
        sink.input(epoch, x, y, true);
    }

    void up(int ended) { if (pointer == ended) cancel(); }

    /**
     * Resends the last position so the sink keeps seeing an active stick while the finger rests.
     */
    void heartbeat() { if (pointer != -1 && allowed) sink.input(epoch, x, y, true); }

    void cancel() {
        if (pointer != -1) sink.input(epoch, 0F, 0F, false);
        pointer = -1;
        x = y = 0F;
    }
}
