package me.obtebex.zh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The boot screens hand on to the screen that their manifest meta-data names. */
@RunWith(RobolectricTestRunner.class)
public class BootFlowTest {

    static {
        // JavaCrashHandler chains to the handler it finds; without one it would end the JVM.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
    }

    /** Creates the screen's surfaces, as the window manager does once the window shows. */
    static void createSurfaces(View v) {
        if (v instanceof SurfaceView) {
            SurfaceHolder h = ((SurfaceView) v).getHolder();
            for (SurfaceHolder.Callback cb : shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks()) {
                cb.surfaceCreated(h);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) createSurfaces(((ViewGroup) v).getChildAt(i));
        }
    }

    /** Runs the main looper until the app starts an activity (the GPU probe answers on a thread). */
    static Intent nextStarted() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        return null;
    }

    @Test
    public void splashForwardsToNoticeAndNoticeToDataGate() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        createSurfaces(splash.getWindow().getDecorView());
        Intent toNotice = nextStarted();
        assertNotNull(toNotice);
        assertEquals(NoticeActivity.class.getName(), toNotice.getComponent().getClassName());

        Activity notice = Robolectric.buildActivity(NoticeActivity.class, toNotice).setup().get();
        ((ViewGroup) notice.findViewById(android.R.id.content)).getChildAt(0).performClick();
        Intent toGate = nextStarted();
        assertNotNull(toGate);
        assertEquals(DataGateActivity.class.getName(), toGate.getComponent().getClassName());
    }
}
