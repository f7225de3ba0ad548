/*
 * Turns contact events on numbered control groups into gestures and passes each gesture's bound
 * action, with the group, to the sink. A contact runs through down, move, tick and up: tick fires
 * HOLD_RELEASE once a stationary hold reaches its bound time, and up classifies any contact not
 * yet assigned as a swipe or a tap. Memory that spans contacts supports double taps and double
 * swipes: the last tap's time, position and group, plus the last swipe's time and direction.
 * captureRetap and finishRetap form a separate path, in which a second touch near the last tap
 * completes a double tap under a tighter movement radius.
 */
package me.obtebex.zh;

import java.util.List;

/**
 * Recognizes taps, holds and swipes on a control group and forwards the
 * bound action to the sink.
 */
public final class NexusGroupGesture {
	/**
	 * Distance beyond which a contact counts as moved and that a swipe must exceed; it also caps
	 * tapRadius.
	 */
	private final float threshold;
	public interface Sink { void action(NexusBindings.Action action, int group); }

	private List<NexusBindings.Binding> bindings;
	private final Sink sink;
	private float tapRadius;
	private int group;
	private int lastGroup = -1;
	private int lastDirection;
	private float x;
	private float y;
	private float tapX;
	private float tapY;
	private long down;
	private long lastTap = -10_000L;
	private long lastSwipe = -10_000L;
	private boolean active;
	private boolean moved;
	private boolean assigned;
	private boolean retap;

	public NexusGroupGesture(
			float threshold, List<NexusBindings.Binding> bindings, Sink sink) {
		this.threshold = threshold;
		this.bindings = bindings;
		this.sink = sink;
	}

	private int doubleTapWindow() {
		NexusBindings.Binding window = NexusBindings.find(bindings, NexusBindings.Gesture.DOUBLE_TAP, NexusBindings.GROUP);
		// Clamped to 0..300 ms, and 0 when no DOUBLE_TAP binding exists for GROUP, which disables
		// double taps. A 450 ms binding gives 300.
		return window == null ? 0 : Math.min(300, Math.max(0, window.milliseconds));
	}

	/** Radius around the last tap within which a second touch counts as a retap. */
	public void setTapRadius(float radius) {
		// With threshold 40, a radius of 55 becomes 40 and a negative radius becomes 0.
		tapRadius = Math.max(0f, Math.min(threshold, radius));
	}

	public boolean captureRetap(float newX, float newY, long when) {
		int window = doubleTapWindow();
		// Refuses while a contact is active, with no remembered group or window, or when the touch
		// comes too late or too far from the last tap.
		if (active || lastGroup < 0 || window == 0 || when < lastTap
				|| when - lastTap > window
				|| Math.hypot(newX - tapX, newY - tapY) > tapRadius) {
			return false;
		}
		group = lastGroup;
		x = newX;
		y = newY;
		down = when;
		active = true;
		retap = true;
		return true;
	}

	public void finishRetap(float upX, float upY, long when) {
		move(upX, upY, when);
		// The window is measured from the first tap, not from this touch's down time.
		boolean doubleTap = active && retap && !moved && when >= down
				&& when - lastTap <= doubleTapWindow();
		int target = group;
		// Clears the tap memory as well, so a completed retap cannot chain into another.
		cancel();
		if (doubleTap) {
			dispatch(NexusBindings.Gesture.DOUBLE_TAP,
					NexusBindings.GROUP, target);
		}
	}

	public void forgetTap() {
		lastTap = -10_000L;
		lastGroup = -1;
	}

	public void configure(List<NexusBindings.Binding> groupBindings) {
		cancel();
		bindings = groupBindings;
		lastTap = lastSwipe = -10_000L;
	}

	public void down(int targetGroup, float newX, float newY, long when) {
		// Drops any unfinished contact without dispatching, but keeps the tap and swipe memory.
		endContact();
		group = targetGroup;
		x = newX;
		y = newY;
		down = when;
		active = true;
	}

	/**
	 * HOLD_RELEASE progress from 0 to 1 for the current contact; this never
	 * dispatches by itself.
	 */
	public float progress(long when) {
		NexusBindings.Binding hold = NexusBindings.find(bindings,
				NexusBindings.Gesture.HOLD_RELEASE,
				NexusBindings.GROUP);
		// With a 500 ms hold binding, 250 ms after down gives 0.5.
		return !active || moved || assigned || hold == null ? 0f : Math.min(
				1f, (when - down) / (float) hold.milliseconds);
	}

	/** Dispatches HOLD_RELEASE while the finger is still stationary. */
	public void tick(long when) {
		// assigned makes this one-shot per contact, and clearing lastTap keeps a hold from serving
		// as the first tap of a double tap.
		if (active && !moved && !assigned && progress(when) >= 1f) {
			assigned = true;
			dispatch(NexusBindings.Gesture.HOLD_RELEASE,
					NexusBindings.GROUP, group);
			lastTap = -10_000L;
		}
	}

	public void move(float newX, float newY, long when) {
		if (active && !assigned
				&& Math.hypot(newX - x, newY - y) > (retap ? tapRadius : threshold)) {
			moved = true;
		}
	}

	public void up(float newX, float newY, long when, boolean modifier) {
		if (!active) return;
		// The final position and elapsed time are judged before classifying, so a hold can still
		// fire at release.
		move(newX, newY, when);
		tick(when);
		if (!assigned) {
			float dx = newX - x;
			float dy = newY - y;
			if (moved) {
				// An upward swipe needs more than threshold of upward travel, exceeding the
				// sideways travel. A moved contact that fits neither shape dispatches nothing.
				if (-dy > threshold && -dy > Math.abs(dx)) {
					dispatch(NexusBindings.Gesture.SWIPE_UP,
							NexusBindings.GROUP, group);
				} else if (Math.abs(dx) > threshold && Math.abs(dx) > Math.abs(dy)) {
					int direction = dx > 0 ? 1 : -1;
					NexusBindings.Gesture single = direction > 0
							? NexusBindings.Gesture.SWIPE_RIGHT
							: NexusBindings.Gesture.SWIPE_LEFT;
					NexusBindings.Gesture doubleGesture = direction > 0
							? NexusBindings.Gesture.DOUBLE_SWIPE_RIGHT
							: NexusBindings.Gesture.DOUBLE_SWIPE_LEFT;
					// The double-swipe binding is looked up in GROUP_STRIP. It needs the same
					// direction within its own milliseconds, and a doubled swipe resets lastSwipe
					// so a third swipe starts afresh.
					NexusBindings.Binding doubleBinding = NexusBindings.find(bindings,
							doubleGesture, NexusBindings.GROUP_STRIP);
					boolean doubled = doubleBinding != null && direction == lastDirection
							&& when - lastSwipe <= doubleBinding.milliseconds;
					dispatch(doubled ? doubleGesture : single,
							NexusBindings.GROUP_STRIP, group);
					lastDirection = direction;
					lastSwipe = doubled ? -10_000L : when;
				}
				lastTap = -10_000L;
			} else {
				NexusBindings.Binding doubleBinding = NexusBindings.find(bindings,
						NexusBindings.Gesture.DOUBLE_TAP, NexusBindings.GROUP);
				// With a 300 ms window, quick taps ending at 1000 and 1200 on one group give
				// DOUBLE_TAP. A third at 1400 gives TAP, because lastTap was reset.
				boolean quick = when >= down
						&& when - down <= doubleTapWindow();
				boolean doubled = !modifier && quick && doubleBinding != null
						&& lastGroup == group && when >= lastTap
						&& when - lastTap <= doubleTapWindow();
				dispatch(doubled ? NexusBindings.Gesture.DOUBLE_TAP
						: NexusBindings.Gesture.TAP, NexusBindings.GROUP, group);
				lastGroup = group;
				lastTap = doubled || modifier || !quick ? -10_000L : when;
				// Kept as the centre for captureRetap's radius check.
				tapX = newX;
				tapY = newY;
			}
		}
		endContact();
	}

	/** Dispatches a tap on the given group for an accessibility action. */
	public void accessibilityTap(int targetGroup) {
		cancel();
		dispatch(NexusBindings.Gesture.TAP, NexusBindings.GROUP,
				targetGroup);
	}
	public void accessibilityHold(int targetGroup) {
		cancel();
		dispatch(NexusBindings.Gesture.HOLD_RELEASE, NexusBindings.GROUP,
				targetGroup);
	}

	/**
	 * Gestures with no binding in the given context are silently ignored.
	 */
	private void dispatch(NexusBindings.Gesture gesture, int context, int target) {
		NexusBindings.Binding binding = NexusBindings.find(bindings, gesture, context);
		if (binding != null) sink.action(binding.action, target);
	}

	private void endContact() { active = moved = assigned = retap = false; }

	/**
	 * Unlike forgetTap, also clears the swipe memory and direction.
	 */
	public void cancel() { endContact(); lastTap = lastSwipe = -10_000L;
			lastGroup = -1; lastDirection = 0; }
}
