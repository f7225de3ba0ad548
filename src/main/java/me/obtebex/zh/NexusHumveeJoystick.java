/*
 * Overlays two touch controls on a host layout, a rectangular toggle button and a round analog
 * stick, and keeps them in step with state polled from a Bridge. start() posts this Runnable on
 * every animation frame. About every 30 ms, refresh() reads a packed state word, the button
 * rectangle and group bounds from the bridge, then shows, hides or moves both controls and
 * heartbeats the NexusHumveeInput. Stick touches feed normalized offsets into that input, and a
 * button click calls bridge.toggle with the input's current epoch. Each frame also eases the drawn
 * thumb toward the input position, and close() stops the loop and detaches both views.
 */
package me.obtebex.zh;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

final class NexusHumveeJoystick implements Runnable {

    private final RelativeLayout root;

    private final Bridge bridge;

    private final NexusHumveeInput input;

    /**
     * Display density that converts the dp-like constants in refresh() (gap, preferred stick size)
     * into pixels.
     */
    private final float density;
    private final Control button;
    private final Control stick;
    /**
     * Last seen host size. A change cancels any gesture in progress because both controls are
     * about to be repositioned.
     */
    private int width;
    private int height;
    /**
     * Uptime of the last refresh. start() resets it to 0 so the first frame refreshes at once.
     */
    private long lastPoll;
    private boolean running;
    /**
     * Driving flag taken from bit 0x2 of the state word. It gates the stick's visibility and picks
     * the button's colors.
     */
    private boolean enabled;

    NexusHumveeJoystick(RelativeLayout target, Bridge source) {
        root = target;
        bridge = source;
        input = new NexusHumveeInput(source);
        density = root.getResources().getDisplayMetrics().density;
        button = new Control(false);
        stick = new Control(true);
        button.setContentDescription(NexusLocale.token("humvee_drive_toggle", "Toggle Humvee driving"));
        stick.setContentDescription(NexusLocale.token("humvee_drive_stick", "Drag to drive selected Humvees and ambulances"));
        // Both views start at 1x1 with RelativeLayout params, so place() can always cast and
        // mutate them. They stay GONE until refresh() decides to show them.
        root.addView(button, new RelativeLayout.LayoutParams(1, 1));
        root.addView(stick, new RelativeLayout.LayoutParams(1, 1));
        button.setVisibility(View.GONE);
        stick.setVisibility(View.GONE);
    }

    /**
     * The running guard keeps a repeated start() from queuing a second frame callback.
     */
    void start() {
        if (!running) {
            running = true;
            lastPoll = 0L;
            root.postOnAnimation(this);
        }
    }

    void stop() {
        running = false;
        // removeCallbacks drops a pending frame, and running=false makes any already-dispatched
        // run() return without reposting.
        root.removeCallbacks(this);
        cancel();
        button.setVisibility(View.GONE);
        stick.setVisibility(View.GONE);
    }

    /**
     * Ends both gestures: the stick drag through the input, and the button press by clearing
     * clickPointer. It then lets the parent intercept touches again.
     */
    void cancel() {
        cancelStick();
        button.clickPointer = -1;
        button.setPressed(false);
        root.requestDisallowInterceptTouchEvent(false);
    }

    private void cancelStick() {
        input.cancel();
        stick.setPressed(false);
        stick.invalidate();
    }

    void close() {
        stop();
        root.removeView(button);
        root.removeView(stick);
    }

    /**
     * Calls setVisibility only on a real change, so the 30 ms refresh does not trigger needless
     * layout passes.
     */
    private static void visible(View view, boolean wanted) {
        int value = wanted ? View.VISIBLE : View.GONE;
        if (view.getVisibility() != value) {
            view.setVisibility(value);
        }
    }

    /**
     * Positions a view through its margins and returns early when nothing changed. Moving the
     * stick while a pointer holds it cancels the drag, because the finger's normalized offset
     * would no longer match the new position.
     */
    private void place(View view, int x, int y, int w, int h) {
        RelativeLayout.LayoutParams current = (RelativeLayout.LayoutParams) view.getLayoutParams();
        if (current.width == w && current.height == h && current.leftMargin == x && current.topMargin == y) {
            return;
        }
        if (view == stick && input.pointer >= 0) {
            cancelStick();
        }
        current.width = w;
        current.height = h;
        current.leftMargin = x;
        current.topMargin = y;
        view.setLayoutParams(current);
    }

    @Override
    public void run() {
        if (!running) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Polling is throttled to 30 ms, but the thumb animation and the repost happen on every
        // frame.
        if (now - lastPoll >= 30L) {
            lastPoll = now;
            refresh();
            input.heartbeat();
        }
        if (stick.getVisibility() == View.VISIBLE) {
            stick.animateThumb();
        }
        root.postOnAnimation(this);
    }

    private void refresh() {
        // Upper 32 bits carry the epoch; low bits are flags for in-game, enabled and usable.
        long snapshot = bridge.state();
        long observedEpoch = snapshot >>> 32;
        boolean usable = bridge.usable();
        boolean focused = usable && root.hasWindowFocus();
        // Bit 0x4 is the native side's usability flag. Availability also needs bridge.usable() and
        // window focus.
        boolean nativeUsable = (snapshot & 0x4L) != 0L;
        boolean available = focused && nativeUsable;
        boolean inGame = (snapshot & 0x1L) != 0L;
        enabled = (snapshot & 0x2L) != 0L;
        // A new epoch, or losing availability or in-game state, drops any gesture so input started
        // earlier is not carried forward.
        if (observedEpoch != input.epoch || (!available || !inGame)) {
            cancel();
        }
        input.snapshot(observedEpoch, inGame && available && enabled);
        // The button rectangle is packed as four 16-bit fields: x, y, width, height.
        long rect = inGame ? bridge.rect() : 0L;
        int buttonX = (int) (rect & 0xFFFFL);
        int buttonY = (int) ((rect >>> 16) & 0xFFFFL);
        int buttonWidth = (int) ((rect >>> 32) & 0xFFFFL);
        int buttonHeight = (int) ((rect >>> 48) & 0xFFFFL);
        int hostWidth = root.getWidth();
        int hostHeight = root.getHeight();
        if (width != hostWidth || height != hostHeight) {
            cancel();
            width = hostWidth;
            height = hostHeight;
        }
        // The button must lie wholly inside the host. Otherwise its press is cleared and it is
        // hidden, keeping its last placement.
        boolean buttonValid = hostWidth > 0
                && hostHeight > 0
                && buttonWidth > 0
                && buttonHeight > 0
                && buttonX >= 0
                && buttonY >= 0
                && buttonX + buttonWidth <= hostWidth
                && buttonY + buttonHeight <= hostHeight;
        if (!buttonValid) {
            button.clickPointer = -1;
            button.setPressed(false);
        }
        visible(button, available && inGame && buttonValid);
        if (buttonValid) {
            place(button, buttonX, buttonY, buttonWidth, buttonHeight);
        }

        // Example at density 2 on 1920x1080: gap is 24, preferredSize is min(313.2, 288) = 288,
        // and stickSize is min(288, 1872, 1032) = 288. Small hosts still get at least 48.
        int gap = Math.max(8, Math.round(12f * density));
        int preferredSize = Math.round(Math.min(
                Math.min(hostWidth, hostHeight) * 0.29f,
                144f * density));
        int stickSize = Math.max(48, Math.min(
                preferredSize,
                Math.min(hostWidth - gap * 2, hostHeight - gap * 2)));
        // The high 32 bits, when positive and not beyond the host height, set the stick's bottom
        // one gap above that value. Otherwise the bottom sits one gap above the host's bottom. The
        // low 32 bits must be positive for the stick to be valid.
        long occupied = bridge.groupBounds();
        int occupiedLeft = (int) (occupied >>> 32);
        int occupiedTop = (int) occupied;
        int stickLeft = gap;
        int stickBottom = occupiedTop > 0 && occupiedLeft > 0 && occupiedLeft <= hostHeight
                ? occupiedLeft - gap
                : hostHeight - gap;
        // In landscape the stick also stays above the lowest 28.2% of the height. At height 1080
        // with gap 24: 1080 - round(304.56) - 24 = 751.
        if (hostWidth > hostHeight) {
            stickBottom = Math.min(
                    stickBottom,
                    hostHeight - Math.round(hostHeight * 0.282f) - gap);
        }
        // The top is clamped to the gap. Continuing the example, a bottom of 751 and size 288 give
        // top 463. If the size cannot fit above the bottom, stickValid fails.
        int stickTop = Math.max(gap, stickBottom - stickSize);
        // With no positive low half from groupBounds, the stick stays hidden whatever the host
        // size.
        boolean stickValid = occupiedTop > 0
                && stickSize > 0
                && stickLeft + stickSize <= hostWidth
                && stickTop + stickSize <= stickBottom;
        visible(stick, available && inGame && enabled && stickValid);
        if (stickValid) {
            place(stick, stickLeft, stickTop, stickSize, stickSize);
        }

        button.setSelected(enabled);
        button.invalidate();
        // Only the stick gesture is cancelled here; a button press survives as long as the button
        // itself stays valid.
        if (!available || !inGame || !enabled || !stickValid) {
            cancelStick();
        }
    }

    interface Bridge extends NexusHumveeInput.Sink {

        long state();

        long rect();

        long groupBounds();

        boolean usable();

        void toggle(long epoch);
    }

    /**
     * One View class serves both controls. analog picks the stick's circular hit test, drag input
     * and drawing, versus the button's rectangle and click handling.
     */
    private final class Control extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF box = new RectF();
        final boolean analog;
        /**
         * Drawn thumb position in the same normalized units as input.x/input.y, eased toward them
         * each frame.
         */
        float thumbX;
        float thumbY;
        /**
         * Pointer id of the finger pressing the button; -1 means no press is tracked.
         */
        int clickPointer = -1;
        boolean clickInside;
        Control(boolean joystick) {
            super(root.getContext());
            analog = joystick;
            setClickable(true);
            setFocusable(true);
        }

        /**
         * The button hit-tests its full bounds. The stick accepts only a centered circle of radius
         * 48% of its shorter side, for example 138.24 px on a 288 px stick.
         */
        boolean inside(float x, float y) {
            float radius = Math.min(getWidth(), getHeight()) * 0.48f;
            float dx = x - getWidth() * 0.5f;
            float dy = y - getHeight() * 0.5f;
            return !analog
                    ? x >= 0f && y >= 0f && x < getWidth() && y < getHeight()
                    : dx * dx + dy * dy <= radius * radius;
        }

        void animateThumb() {
            float deltaX = input.x - thumbX;
            float deltaY = input.y - thumbY;
            // Once the summed gap falls below 0.001 it stops invalidating, ending redraws while
            // idle.
            if (Math.abs(deltaX) + Math.abs(deltaY) < 0.001f) {
                return;
            }
            // Moves 38% of the remaining distance per frame, so the thumb approaches the target
            // geometrically.
            thumbX += deltaX * 0.38f;
            thumbY += deltaY * 0.38f;
            invalidate();
        }

        @Override
        public boolean performClick() {
            super.performClick();
            if (!analog) {
                // Cancels gestures before toggling, so no drag or press outlives the mode change.
                // A click on the stick does nothing beyond the superclass.
                cancel();
                bridge.toggle(input.epoch);
            }
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            int changed = event.getActionIndex();
            // A down outside the shape is declined. For the stick, input.down can also decline it,
            // and returning false lets the touch go to other views. Otherwise the parent is told
            // not to intercept, so it cannot steal the drag.
            if (action == MotionEvent.ACTION_DOWN) {
                if (!inside(event.getX(), event.getY())) {
                    return false;
                }
                if (analog) {
                    if (!input.down(event.getPointerId(0), norm(event.getX(), getWidth()), norm(event.getY(), getHeight()))) {
                        return false;
                    }
                } else {
                    clickPointer = event.getPointerId(0);
                    clickInside = true;
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                return true;
            }
            if (action == MotionEvent.ACTION_CANCEL) {
                // Only the stick owns the drag input; the button's cancel leaves a stick drag on.
                if (analog) input.cancel();
                clickPointer = -1;
                setPressed(false);
                return true;
            }
            // The stick tracks the pointer id held by the input, and the button tracks its own
            // clickPointer.
            int trackedId = analog ? input.pointer : clickPointer;
            // Without a tracked pointer, later events are consumed and ignored.
            if (trackedId < 0) {
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                int trackedIndex = event.findPointerIndex(trackedId);
                // The tracked pointer is missing from this event, so the gesture is ended instead
                // of reading a wrong index.
                if (trackedIndex < 0) {
                    if (analog) input.cancel();
                    clickPointer = -1;
                    setPressed(false);
                } else if (analog) {
                    input.move(
                            trackedId,
                            norm(event.getX(trackedIndex), getWidth()),
                            norm(event.getY(trackedIndex), getHeight()));
                } else {
                    // The pressed look follows the finger in and out, and clickInside records
                    // whether a release should count as a click.
                    clickInside = inside(event.getX(trackedIndex), event.getY(trackedIndex));
                    setPressed(clickInside);
                }
            } else if ((action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP)
                    && event.getPointerId(changed) == trackedId) {
                if (analog) {
                    input.up(trackedId);
                } else if (clickInside && inside(event.getX(changed), event.getY(changed))) {
                    performClick();
                }
                clickPointer = -1;
                setPressed(false);
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            return true;
        }

        /**
         * Offset from the center divided by 31% of the length, with the divisor at least 1 so a
         * zero-size view cannot divide by zero. On a 288 px stick, a touch at 244 gives
         * (244-144)/89.28 ≈ 1.12. Values beyond ±1 are passed on unclamped.
         */
        float norm(float value, float length) {
            return (value - length * 0.5f) / Math.max(1f, length * 0.31f);
        }

        /**
         * Draws a filled, outlined body (a circle with an inner ring for the stick, a rounded
         * rectangle for the button), four arrowheads and a ringed thumb. The button's fill and
         * every outline change color with enabled.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            float boundsWidth = getWidth();
            float boundsHeight = getHeight();
            float originX = boundsWidth * 0.5f;
            float originY = boundsHeight * 0.5f;
            float outerRadius = Math.min(boundsWidth, boundsHeight) * 0.47f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(analog ? 0xB510202B : enabled ? 0xE0494933 : 0xE018303E);
            if (analog) {
                canvas.drawCircle(originX, originY, outerRadius, paint);
            } else {
                box.set(1f, 1f, boundsWidth - 1f, boundsHeight - 1f);
                canvas.drawRoundRect(box, Math.min(boundsWidth, boundsHeight) * 0.08f, Math.min(boundsWidth, boundsHeight) * 0.08f, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, outerRadius * 0.025f));
            paint.setColor(enabled ? 0xFFD4BC76 : 0xFF9CAEAB);
            if (analog) {
                canvas.drawCircle(originX, originY, outerRadius, paint);
                paint.setColor(0x557E9AAB);
                canvas.drawCircle(originX, originY, outerRadius * 0.66f, paint);
            } else {
                canvas.drawRoundRect(box, Math.min(boundsWidth, boundsHeight) * 0.08f, Math.min(boundsWidth, boundsHeight) * 0.08f, paint);
            }
            paint.setColor(0xBB9FB7BC);
            paint.setStrokeWidth(Math.max(1f, outerRadius * 0.025f));
            // Each pass rotates the canvas a further 90° around the center, so one chevron, with
            // its tip 77% of the radius out, is drawn in all four directions.
            for (int arrow = 0; arrow < 4; arrow++) {
                canvas.save();
                canvas.rotate(arrow * 90f, originX, originY);
                float half = outerRadius * 0.09f;
                float tip = originY - outerRadius * 0.77f;
                float base = tip + half;
                canvas.drawLine(originX - half, base, originX, tip, paint);
                canvas.drawLine(originX, tip, originX + half, base, paint);
                canvas.restore();
            }
            // Only the stick offsets its thumb; a thumb value of 1 moves it 61% of the outer
            // radius from the center.
            float thumbOriginX = originX + (analog ? thumbX * outerRadius * 0.61f : 0f);
            float thumbOriginY = originY + (analog ? thumbY * outerRadius * 0.61f : 0f);
            float thumbRadius = outerRadius * (analog ? 0.31f : 0.36f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(isPressed() ? 0xFFC0B379 : 0xFF526D7A);
            canvas.drawCircle(thumbOriginX, thumbOriginY, thumbRadius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFFC0CBC7);
            paint.setStrokeWidth(Math.max(1f, outerRadius * 0.035f));
            canvas.drawCircle(thumbOriginX, thumbOriginY, thumbRadius, paint);
            paint.setColor(0x885C8397);
            canvas.drawCircle(thumbOriginX, thumbOriginY, thumbRadius * 0.66f, paint);
        }
    }
}
