/*
 * An ImageView splash that holds back its image: onDraw skips drawing and re-checks every 16 ms
 * until the view's shape agrees with the saved "portrait" setting. The settle check also requires
 * at least 100 ms since the last size change. prepareWindow sets the activity window to jump-cut
 * rotation with no window animations.
 */
package me.obtebex.zh;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Splash view that stays hidden until its orientation matches the saved
 * portrait setting and its size has been stable for a short moment.
 */
final class NexusClassicSplash extends ImageView {
    private final boolean portrait;
    private long sizeChangedAt;

    private NexusClassicSplash(Context context) {
        super(context);
        // The preference is read once at construction, so later changes do not affect an existing
        // view.
        portrait = context.getSharedPreferences("view_settings", Context.MODE_PRIVATE)
                .getBoolean("portrait", false);
        setBackgroundColor(0xff060d28);
        setScaleType(ScaleType.FIT_CENTER);
        setAdjustViewBounds(false);
        setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    static ImageView create(Context context) {
        return new NexusClassicSplash(context);
    }

    static void prepareWindow(Activity activity) {
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        attributes.rotationAnimation =
                WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
        attributes.windowAnimations = 0;
        activity.getWindow().setAttributes(attributes);
        activity.getWindow().getDecorView().setSystemUiVisibility(0x00001706);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The timestamp feeds the settle check in onDraw, so every resize restarts the 100 ms
        // wait.
        sizeChangedAt = SystemClock.uptimeMillis();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A square view counts as landscape. The background color is still painted, because
        // View.draw draws the background before calling onDraw.
        if (getWidth() <= 0 || getHeight() <= 0 || (getHeight() > getWidth()) != portrait) {
            postInvalidateDelayed(16L);
            return;
        }
        if (SystemClock.uptimeMillis() - sizeChangedAt < 100L) {
            postInvalidateDelayed(16L);
            return;
        }
        super.onDraw(canvas);
    }
}
