package me.obtebex.zh;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/**
 * Window setup shared by the boot-path activities:
 *  1. the #0b1118 boot background colour;
 *  2. the fade transitions used when opening and closing the stage;
 *  3. sticky immersive mode;
 * plus forwarding of a TEST_LOOP launch intent to the next activity.
 */
public final class BootChrome {
    /** ARGB boot background colour. */
    private static final int BOOT_BG = 0xFF0B1118;

    /** The loop-test action forwarded to the next activity. */
    private static final String ACTION_TEST_LOOP = "com.google.intent.action.TEST_LOOP";

    private BootChrome() {}

    public static int bootBg() {
        return BOOT_BG;
    }

    /** Fade-in/fade-out opening transition; only applied on Android 14+. */
    public static void applyStageOpen(Activity a) {
        if (Build.VERSION.SDK_INT >= 34) {
            a.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN,
                    android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /** Activity options carrying the fade-in/fade-out animation for a stage start. */
    public static Bundle stageAnimOptions(Activity a) {
        return ActivityOptions.makeCustomAnimation(a,
                android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
    }

    /** Fade-in/fade-out closing transition. */
    public static void applyStageClose(Activity a) {
        if (Build.VERSION.SDK_INT >= 34) {
            a.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE,
                    android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            a.overridePendingTransition(android.R.anim.fade_in,
                    android.R.anim.fade_out);
        }
    }

    /** Sticky immersive mode (see class doc, item 3). */
    public static void applyImmersive(Activity a) {
        applyImmersive(a == null ? null : a.getWindow());
    }

    /** Window form of the immersive policy; no-op for a null window. */
    public static void applyImmersive(Window win) {
        if (win == null) return;
        final View decor = win.getDecorView();
        if (Build.VERSION.SDK_INT >= 30) {
            win.setDecorFitsSystemWindows(false);
            final WindowInsetsController c = decor.getWindowInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.statusBars()
                        | WindowInsets.Type.navigationBars());
                c.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            decor.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Copy a TEST_LOOP launch intent's action, data, extras and URI grant
     * flags onto the outgoing intent; any other intent is left alone.
     */
    public static void forwardLaunchIntent(Intent from, Intent to) {
        if (from == null || to == null) return;
        if (!ACTION_TEST_LOOP.equals(from.getAction())) return;
        to.setAction(from.getAction());
        if (from.getData() != null) {
            to.setDataAndType(from.getData(), from.getType());
        }
        if (from.getExtras() != null) to.putExtras(from.getExtras());
        to.addFlags(from.getFlags()
                & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    }
}
