/*
 * Drives the boot screens that run before the data gate under Robolectric, and supplies helpers
 * that the other test classes reuse. Each test first resets process-wide gate state through
 * prepare and, for the splash tests, builds SplashActivity with splash so its surface exists. It
 * then moves the main looper's clock with idle and reads the next started activity with next. The
 * promo timing, GPU refusal card, gate verdict parsing, store update check and notice forwarding
 * are each checked by driving time or input and then seeing which activity, if any, was started.
 */
package me.obtebex.zh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import me.obtebex.zh.host.DeviceGpu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

/** Boot jobs before the data gate: promo, GPU gate, update check, notice. */
@RunWith(RobolectricTestRunner.class)
public class BootPathTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from the same reset process state that the data-gate tests also use.
        prepare();
    }

    /** A default handler before JavaCrashHandler's, and a fresh GPU probe (process-wide state). */
    static void prepare() throws Exception {
        // Installs the no-op handler only when none is set, so a handler already installed in the
        // process is kept.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        }
        // VulkanGate keeps its probe in static fields that outlive one test. Setting started back
        // to false and verdict to null makes the next splash probe again, so no test sees an
        // earlier verdict.
        for (String f : new String[] {"started", "verdict"}) {
            Field fld = VulkanGate.class.getDeclaredField(f);
            fld.setAccessible(true);
            fld.set(null, f.equals("started") ? (Object) false : null);
        }
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs each task that falls due, which
        // is how posted delays and timeouts are made to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** All visible text under a view. */
    static String text(View v) {
        StringBuilder sb = new StringBuilder();
        // Depth first, with a newline after each TextView, so text from different views does not
        // run together when a test searches it.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    static View find(View v, String label) {
        // Matches by substring, so a label such as "Exit" also finds a view whose text holds more.
        // The first hit in depth-first order wins, and null means no view matched.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(label)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), label);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /**
     * Holds the last splash's controller so a test can drive its lifecycle afterwards, as the
     * refusal test does with pause.
     */
    static ActivityController<SplashActivity> ctl;

    /** Starts the splash and gives its SurfaceView a surface, as Android does once it is laid out. */
    static SplashActivity splash() {
        ctl = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity a = ctl.get();
        // The activity's own root is child 0 of android.R.id.content, and its SurfaceView is child
        // 0 of that root.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        SurfaceView sv = (SurfaceView) root.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder h = ((ShadowSurfaceView) Shadow.extract(sv)).getFakeSurfaceHolder();
        // The fake holder does not create the surface itself, so each registered callback is given
        // surfaceCreated by hand before the test advances time.
        for (SurfaceHolder.Callback cb : h.getCallbacks()) cb.surfaceCreated(h);
        return a;
    }

    static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Returns null when nothing was started or the intent has no component, as with a link
        // opened by URI. Otherwise it returns the class name relative to the package, such as
        // .NoticeActivity. Each call consumes one started intent.
        return i == null || i.getComponent() == null ? null : i.getComponent().getShortClassName();
    }

    @Test
    public void promoForwardsOnEndOnFailureAndOnTimeout() {
        // Failing promo (the player knows no media): forwards at once; an unknown GPU passes.
        SplashActivity a = splash();
        // No media info is registered, so the promo player fails. No probe line is set either, so
        // the gate passes, and 100 ms is enough to forward.
        idle(100);
        assertEquals(".NoticeActivity", next(a));

        // A 1000 ms clip gives nothing at 900 ms, and by 1100 ms its completion has forwarded.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        a = splash();
        idle(900);
        assertNull(next(a));
        idle(200);
        assertEquals(".NoticeActivity", next(a));

        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        a = splash();
        // Moves the clock to 19.9 s without running the player, so only the splash's own timeout
        // can forward. Nothing is started at 19.9 s and one activity is started by 20.1 s, long
        // before the 60 s clip would end.
        ShadowSystemClock.advanceBy(Duration.ofMillis(19_900));   // the player's own timing not run
        idle(0);
        assertNull(next(a));
        idle(200);
        assertEquals(".NoticeActivity", next(a));
    }

    @Test
    public void belowVulkan11GetsTheRefusalCardWhoseExitClosesTheTask() {
        // A probe line of status, GPU name, Vulkan version and an empty last field, which is the
        // case the gate refuses.
        DeviceGpu.probeLine = "below_1_1|Mali-T720|1.0.61|";
        SplashActivity a = splash();
        idle(100);
        assertNull(next(a));
        View root = a.getWindow().getDecorView();
        // The card shows the name and the version taken from the probe line, joined as in this
        // text.
        assertTrue(text(root).contains("Mali-T720  —  Vulkan 1.0.61"));
        ctl.pause();
        assertNull(next(a));   // leaving does not forward past the refusal
        find(root, "Exit").performClick();
        // Exit finishes the activity instead of forwarding to the next screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void gateVerdictRefusesOnlyAConfirmedBelow11() throws Exception {
        // parse is private and static, so it is reached by reflection and invoked with a null
        // receiver.
        Method parse = VulkanGate.class.getDeclaredMethod("parse", String.class);
        parse.setAccessible(true);
        String[][] cases = {
                {"below_1_1|Adreno 306|1.0.31|", "false"},
                {"below_1_1|Adreno 306|1.0.31|bypass", "true"},
                {"no_timeline|Mali-G52|1.1.0|", "true"},
                {"ok|Adreno 640|1.3.128|", "true"},
                {"below_1_1|Adreno 306", "true"},   // too few fields: unmeasured
                {null, "true"},                       // no answer
        };
        for (String[] c : cases) {
            // The cast to Object passes a null probe line as one argument rather than as a null
            // argument array.
            VulkanGate.Verdict v = (VulkanGate.Verdict) parse.invoke(null, (Object) c[0]);
            // Only a well-formed below_1_1 line without bypass gives pass false. The probe line is
            // the assertion message, so a failing case names itself.
            assertEquals(c[0], Boolean.parseBoolean(c[1]), v.pass());
        }
    }

    @Test
    public void myketInstallOpensItsUpdateLinkAtMostEveryThreeDaysBazaarOnlyLogs() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Reports the app as installed by that store; the null leaves the initiating installer
        // unset.
        shadowOf(pm).setInstallSourceInfo(pkg, null, "ir.mservices.market");
        Activity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent i = shadowOf(a).getNextStartedActivity();
        // The update link carries this app's package id and is addressed to the store's own
        // package.
        assertEquals("myket://check-update?id=" + pkg, i.getDataString());
        assertEquals("ir.mservices.market", i.getPackage());
        a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A second launch straight away opens nothing, because the last check is remembered in
        // gx_update.
        assertNull(shadowOf(a).getNextStartedActivity());

        // Clears that record so the empty result below comes from the installer alone.
        RuntimeEnvironment.getApplication().getSharedPreferences("gx_update", 0).edit().clear().commit();
        shadowOf(pm).setInstallSourceInfo(pkg, null, "com.farsitel.bazaar");
        a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void noticeForwardsOnTapAfterFiveSecondsAndOnLeaving() {
        // The notice forwards after its five-second dwell: nothing at 4.9 s, DataGateActivity by
        // 5.1 s.
        Activity a = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        idle(4_900);
        assertNull(next(a));
        idle(200);
        assertEquals(".DataGateActivity", next(a));

        a = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // A tap on the content root forwards at once, without waiting for the dwell.
        assertEquals(".DataGateActivity", next(a));

        // Pausing right after setup counts as leaving, and that forwards too.
        a = Robolectric.buildActivity(NoticeActivity.class).setup().pause().get();
        assertEquals(".DataGateActivity", next(a));
        // The queue is empty after one read, so leaving started exactly one activity.
        assertNull(shadowOf(a).getNextStartedActivity());   // forwarded once
    }
}
