/*
 * Shows a picture for one binding and judges whether touches on it match that binding's gesture,
 * updating a caption and making an accessibility announcement on success. Touch events build
 * per-contact state: the peak finger count, the largest offsets of the first finger, a pinch flag,
 * and a ready flag that a delayed runnable sets. The final ACTION_UP checks that state against the
 * bound gesture. One delay value serves as both the hold threshold and the double-gesture window,
 * and precedingUp carries the first half of a double gesture from one contact to the next.
 */
package me.obtebex.zh;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

// Preview pad that reports when the gesture of one binding is performed.
final class NexusGesturePad extends FrameLayout {
	private final NexusBindings.Binding binding;
	private final Bitmap idle;
	private final Bitmap wheel;
	private final String prompt;
	private final String success;
	private final ImageView image;
	private final TextView feedback;
	/**
	 * Platform touch slop in pixels. Finger travel or a change in the two-finger span beyond it
	 * counts as movement.
	 */
	private final int slop;

	/**
	 * Event time of the ACTION_UP that finished the first half of a double gesture, or -1 when
	 * none is pending.
	 */
	private long precedingUp = -1L;
	private int delay;
	private boolean ready;
	private boolean moved;
	private boolean pinch;
	private int fingers;
	private int primaryId;
	private float startX;
	private float startY;
	/**
	 * Signed offset with the largest magnitude seen so far on each axis, not the final offset.
	 * Moving to dx -30 and back to dx 5 leaves maxDx at -30.
	 */
	private float maxDx;
	private float maxDy;
	/**
	 * Distance between the first two pointers when the second finger landed; pinch is measured
	 * against it.
	 */
	private float span;
	private final Runnable threshold = () -> onThreshold();

	NexusGesturePad(Context context, NexusBindings.Binding binding,
			String action, String prompt, String success) {
		super(context);
		this.binding = binding;
		this.prompt = prompt;
		this.success = success;
		delay = binding.milliseconds;
		slop = ViewConfiguration.get(context).getScaledTouchSlop();

		idle = picture(context, action);
		// A wheel picture is loaded only for HALO bindings, and its presence makes reaching the
		// hold threshold count as recognition.
		wheel = binding.action == NexusBindings.Action.HALO
				? picture(context, "halo") : null;

		image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setImageBitmap(idle);
		setBackgroundColor(0xff101e26);
		addView(image, new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		feedback = new TextView(context);
		feedback.setText(prompt);
		feedback.setBackgroundColor(0xd5101b22);
		feedback.setTextColor(0xffffffff);
		addView(feedback, new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.Gravity.START | android.view.Gravity.BOTTOM));
		setContentDescription(prompt);
		setClickable(true);
	}

	/**
	 * Loads the asset image named after the action, returning null when the asset cannot be
	 * opened.
	 */
	static Bitmap picture(Context context, String action) {
		try (InputStream stream = context.getAssets().open(
				"nexus/gesture-editor/" + action + ".jpg")) {
			return BitmapFactory.decodeStream(stream);
		} catch (IOException missingAsset) {
			return null;
		}
	}

	/**
	 * Clears any pending threshold and any pending first half, so a double gesture started under
	 * the old timing cannot finish under the new one.
	 */
	void timing(int milliseconds) {
		delay = milliseconds;
		reset();
		precedingUp = -1L;
	}

	private void reset() {
		removeCallbacks(threshold);
		ready = false;
		feedback.setText(prompt);
		image.setImageBitmap(idle);
	}

	private void recognized() {
		feedback.setText(success);
		announceForAccessibility(success);
	}

	/**
	 * Runs delay ms after ACTION_DOWN and does nothing once the finger has moved or another finger
	 * joined. HOLD_REPEAT and halo bindings are recognized here; the other hold gestures only set
	 * ready for ACTION_UP to check.
	 */
	private void onThreshold() {
		if (moved || fingers != 1) return;
		ready = true;
		if (wheel != null) image.setImageBitmap(wheel);
		if (binding.gesture == NexusBindings.Gesture.HOLD_REPEAT
				|| wheel != null) {
			recognized();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(threshold);
		super.onDetachedFromWindow();
	}

	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		NexusBindings.Gesture editorGesture = binding.gesture;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			reset();
			// Stops parent containers from taking over the gesture until up or cancel.
			getParent().requestDisallowInterceptTouchEvent(true);
			primaryId = event.getPointerId(0);
			startX = event.getX();
			startY = event.getY();
			maxDx = maxDy = span = 0f;
			fingers = 1;
			moved = pinch = false;
			if (editorGesture == NexusBindings.Gesture.HOLD_RELEASE
					|| editorGesture == NexusBindings.Gesture.HOLD_DRAG
					|| editorGesture == NexusBindings.Gesture.HOLD_REPEAT) {
				postDelayed(threshold, delay);
			}
			return true;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Peak pointer count for the contact, so lifting fingers later does not lower it.
			fingers = Math.max(fingers, event.getPointerCount());
			removeCallbacks(threshold);
			// Only the arrival of the second finger sets the span; a third leaves it unchanged.
			if (event.getPointerCount() == 2) span = separation(event);
			return true;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			// The index is negative once the primary pointer has lifted. The offsets are then 0,
			// and the recorded maxima stay as they were.
			int index = event.findPointerIndex(primaryId);
			float dx = index < 0 ? 0f : event.getX(index) - startX;
			float dy = index < 0 ? 0f : event.getY(index) - startY;
			if (Math.abs(dx) > Math.abs(maxDx)) maxDx = dx;
			if (Math.abs(dy) > Math.abs(maxDy)) maxDy = dy;
			if (event.getPointerCount() >= 2
					&& Math.abs(separation(event) - span) > slop) {
				pinch = true;
			}
			// Sticky, and it combines the two maxima even when they come from different samples:
			// maxDx 6 and maxDy 8 give 10, which counts as moved when slop is below 10.
			moved |= Math.hypot(maxDx, maxDy) > slop;
			if (moved) removeCallbacks(threshold);
			// MOVE and POINTER_UP only update state; classification happens on the last finger's
			// ACTION_UP.
			if (event.getActionMasked() != MotionEvent.ACTION_UP) return true;
			getParent().requestDisallowInterceptTouchEvent(false);
			removeCallbacks(threshold);
			boolean single = fingers == 1;
			boolean tap = single && !moved;
			// Equal magnitudes count as vertical.
			boolean horizontal = Math.abs(maxDx) > Math.abs(maxDy);
			boolean left = single && moved && horizontal && maxDx < 0;
			boolean right = single && moved && horizontal && maxDx > 0;
			boolean accepted = false;
			switch (editorGesture) {
			case TAP: accepted = tap; break;
			case DOUBLE_TAP:
			case DOUBLE_SWIPE_LEFT:
			case DOUBLE_SWIPE_RIGHT:
				// A candidate is accepted when a previous candidate ended at most delay ms
				// earlier. Otherwise it becomes the new first half, and any non-candidate or
				// accepted finish clears it. With delay 300, taps ending at 1000 and 1250 are
				// accepted; taps ending at 1000 and 1400 make the second a new first half.
				boolean candidate = editorGesture == NexusBindings.Gesture.DOUBLE_TAP
						? tap : editorGesture == NexusBindings.Gesture.DOUBLE_SWIPE_LEFT
						? left : right;
				accepted = candidate && precedingUp >= 0
						&& event.getEventTime() - precedingUp <= delay;
				precedingUp = candidate && !accepted
						? event.getEventTime() : -1L;
				break;
			case HOLD_RELEASE: accepted = tap && ready; break;
			case HOLD_DRAG: accepted = single && ready && moved; break;
			case HOLD_REPEAT: accepted = single && ready; break;
			case SWIPE_UP: accepted = single && moved && !horizontal && maxDy < 0; break;
			case SWIPE_DOWN: accepted = single && moved && !horizontal && maxDy > 0; break;
			case SWIPE_LEFT: accepted = left; break;
			case SWIPE_RIGHT: accepted = right; break;
			case ONE_DRAG:
			case ICON_DRAG: accepted = single && moved; break;
			case THREE_TAP: accepted = fingers == 3 && !moved; break;
			case FOUR_TAP: accepted = fingers == 4 && !moved; break;
			case FOUR_VERTICAL_DRAG: accepted = fingers == 4 && moved && !horizontal; break;
			// Two fingers pass either by travelling or by a span change beyond slop.
			case TWO_TRANSFORM: accepted = fingers == 2 && (moved || pinch); break;
			default: break;
			}
			if (accepted) {
				recognized();
				performClick();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			getParent().requestDisallowInterceptTouchEvent(false);
			// A cancelled contact also drops any pending first half.
			precedingUp = -1L;
			reset();
			return true;
		default:
			return true;
		}
	}

	/**
	 * Uses pointer indexes 0 and 1; both callers run it only when at least two pointers are
	 * present.
	 */
	private static float separation(MotionEvent event) {
		return (float) Math.hypot(
				event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}
}
