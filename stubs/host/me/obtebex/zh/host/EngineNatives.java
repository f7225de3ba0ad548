// Stand-in for the native game engine's JNI entry points that GameActivity declares. The engine
// (libmain) is not part of this build; Robolectric routes GameActivity's native methods here
// (robolectric.properties: instrumentedPackages, shadows). A caller sets the engine's state;
// what the Java side sends to the engine is kept for reading back. It extends ShadowActivity, as the
// shadow of an Activity subclass must, so that Robolectric's activity controller can drive it.
package me.obtebex.zh.host;

import java.util.ArrayList;
import java.util.List;

import me.obtebex.zh.GameActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

@Implements(GameActivity.class)
public class EngineNatives extends ShadowActivity {
    // Engine state, as a caller sets it.
    public static volatile boolean inGameplay, mainMenu, cinematic, pauseMenu, selection,
            cancellable, comingSoon;
    public static volatile float controlBarTopFrac = 0.82f;
    public static volatile String coachState = "", optionsOverlay = "";

    // What the engine received.
    public static final List<float[]> scrollVectors = new ArrayList<>();
    public static volatile int cancels, escapes, skips;
    public static volatile Boolean rtlUi;

    @Resetter
    public static void reset() {
        inGameplay = mainMenu = cinematic = pauseMenu = selection = cancellable = comingSoon = false;
        controlBarTopFrac = 0.82f;
        coachState = optionsOverlay = "";
        synchronized (scrollVectors) { scrollVectors.clear(); }
        cancels = escapes = skips = 0;
        rtlUi = null;
    }

    public static float[] lastScrollVector() {
        synchronized (scrollVectors) {
            return scrollVectors.isEmpty() ? null : scrollVectors.get(scrollVectors.size() - 1);
        }
    }

    @Implementation protected static void nativeSkipCinematic() { skips++; }
    @Implementation protected static void nativeSendEscape() { escapes++; }
    @Implementation protected static void nativeSendCancel() { cancels++; }

    @Implementation
    protected static void nativeSetScrollVector(float dx, float dy) {
        synchronized (scrollVectors) { scrollVectors.add(new float[] { dx, dy }); }
    }

    @Implementation protected static void nativeSetRtlUi(boolean rtl) { rtlUi = rtl; }
    @Implementation protected static boolean nativeIsMainMenuVisible() { return mainMenu; }
    @Implementation protected static boolean nativeIsCinematicActive() { return cinematic; }
    @Implementation protected static boolean nativeIsPauseMenuOpen() { return pauseMenu; }
    @Implementation protected static boolean nativeHasSelection() { return selection; }
    @Implementation protected static boolean nativeIsInGameplay() { return inGameplay; }
    @Implementation protected static float nativeControlBarTopFrac() { return controlBarTopFrac; }
    @Implementation protected static boolean nativeHasCancellableState() { return cancellable; }
    @Implementation protected static String nativeGetCoachState() { return coachState; }
    @Implementation protected static String nativeGetOptionsOverlay() { return optionsOverlay; }

    /** The engine reports a coming-soon request once. */
    @Implementation
    protected static boolean nativeConsumeComingSoon() {
        boolean was = comingSoon;
        comingSoon = false;
        return was;
    }
}
