/*
 * Starts GameActivity under Robolectric on a 2400 by 1080 landscape screen at density 3 and checks
 * the files it prepares and how its touch overlay reacts. Engine calls and engine state pass
 * through static fields of EngineNatives that the tests set and read, so setUp resets those
 * fields, ProcessEnv and two GameActivity statics. Time moves through idle in 16 ms steps while
 * the choreographer is paused. Touches are built by touch from x,y pairs and dispatched to the
 * activity, and frame draws the window once so the overlay places its chips. Files are staged
 * under the external files dir and read back, and private overlay state is read by reflection.
 */
package me.obtebex.zh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.system.Os;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.obtebex.zh.host.EngineNatives;
import me.obtebex.zh.host.ProcessEnv;
import me.obtebex.zh.telemetry.core.GxSession;
import me.obtebex.zh.telemetry.core.Phase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** GameActivity as the data gate starts it, on a 2400x1080 landscape screen at density 3. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xxhdpi")
public class GameActivityTest {
    /**
     * Screen size in pixels. BAR is 0.82 * 1080 = 885.6, and the control positions below are
     * measured from it.
     */
    private static final float W = 2400, H = 1080, BAR = 0.82f * H; // the stand-in's bar top
    /**
     * Joystick centre: 0.115 * 2400 = 276 across and 885.6 - 162 = 723.6 down.
     */
    private static final float JOY_X = 0.115f * W, JOY_Y = BAR - dp(2 + 36 + 16);
    /**
     * The X button: 0.68 * 2400 = 1632 across and 885.6 - 63 + 132 = 954.6 down.
     */
    private static final float CANCEL_X = 0.68f * W, CANCEL_Y = BAR - dp(21) + dp(44);
    /**
     * The menu key is at 2400 - 69 = 2331 across and 177 down; the help key sits 156 px below it,
     * at 333.
     */
    private static final float MENU_X = W - dp(23), MENU_Y = dp(36 + 23), HELP_Y = MENU_Y + dp(52);
    /**
     * The first options chip's centre is at 297, 138, and the chips follow 162 px apart downward.
     */
    private static final float CHIP_X = dp(24 + 75), CHIP_Y = dp(24 + 22), CHIP_STEP = dp(44 + 10);
    /**
     * CARD_Y is 201 px down. A 400 dp card, 1200 px wide and centred, starts at 600, so SHOW_X is
     * 600 + 126 = 726.
     */
    private static final float CARD_Y = dp(30 + 37), SHOW_X = (W - dp(400)) / 2 + dp(42);
    /**
     * One minute in milliseconds, used for play times and snoozes.
     */
    private static final long MIN = 60_000L;
    private static final String RESTART = "برای اعمال تغییر، بازی را ببند و دوباره باز کن";

    private final Application app = RuntimeEnvironment.getApplication();
    private final File base = app.getExternalFilesDir(null);
    /**
     * The game's preferences, holding its one-time flags and the subtitle size.
     */
    private final SharedPreferences gx = app.getSharedPreferences("gx", 0);

    /**
     * xxhdpi is density 3, so 1 dp is 3 px.
     */
    private static float dp(float v) { return v * 3f; }

    @Before
    public void setUp() throws Exception {
        // Frames come every 15 ms of the test clock, as vsync paces them; unpaused, the frame
        // ticker's re-posting callback would run without end inside one idle().
        ShadowChoreographer.setPaused(true);
        // Statics outlive one test in this sandbox (a config shadow's @Resetter is not called).
        EngineNatives.reset();
        // ProcessEnv is also reset, so environment values such as GX_DISPLAY_RES come from the
        // launch under test.
        ProcessEnv.reset();
        // The static clip view and rating flag are cleared, so no clip or earlier prompt carries
        // over into this test.
        setStatic("sClipView", null);
        setStatic("gxRatingAsked", false);
    }

    // ---- 1. Display -------------------------------------------------------------------------

    @Test
    public void displaySizeGoesToTheEnvironmentAndOptionsIni() throws Exception {
        // Options.ini under GameData, which the activity rewrites only when the file exists.
        File ini = new File(base, "GameData/Options.ini");
        start();
        // The pixel size is exported as "width height".
        assertEquals("2400 1080", Os.getenv("GX_DISPLAY_RES"));
        // No Options.ini is created when none exists.
        assertFalse(ini.exists());
        write(ini, "Resolution = 800 600\n  resolution=1024 768\nGamma = 50\n");
        start();
        // Every Resolution line, in any case and with any leading spaces, is replaced by the
        // canonical form; the other lines stay.
        assertEquals("Resolution = 2400 1080\nResolution = 2400 1080\nGamma = 50\n", read(ini));
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp-port-xxhdpi")
    public void portraitSizeIsTurnedLandscapeMissingLineAppendedCurrentFileKept() throws Exception {
        File ini = new File(base, "GameData/Options.ini");
        write(ini, "Gamma = 50\n");
        start();
        // 360 by 800 dp at density 3 is 1080 by 2400 px, and the larger side is put first.
        assertEquals("2400 1080", Os.getenv("GX_DISPLAY_RES"));
        // A file without a Resolution line gets one appended.
        assertEquals("Gamma = 50\nResolution = 2400 1080\n", read(ini));
        // Sets a known time, so any rewrite of the file would show.
        assertTrue(ini.setLastModified(1_000_000L));
        start();
        // The file already has the right line, so it is not written again.
        assertEquals(1_000_000L, ini.lastModified());
    }

    // ---- 2. Font ----------------------------------------------------------------------------

    @Test
    public void fontAssetIsStagedOnlyWhenMissingOrEmpty() throws Exception {
        // The activity copies its tahoma.ttf asset here when the file is missing or empty.
        File font = new File(base, "GameData/fonts/tahoma.ttf");
        write(font, "");
        start();
        try (InputStream in = app.getAssets().open("fonts/tahoma.ttf")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(font.toPath()));
        }
        // Any non-empty file is kept, even a one-byte one.
        write(font, "x");
        start();
        assertEquals("x", read(font));
    }

    // ---- 3. Language ------------------------------------------------------------------------

    @Test
    public void persianIsStagedUnderEnglishAndEnglishRemovesIt() throws Exception {
        File csf = new File(base, "GameData/Data/English/generals.csf");
        File ini = new File(base, "GameData/Data/English/Language.ini");
        write(new File(base, "GameData/Data/Persian/generals.csf"), "persian strings");
        // Persian is staged by copying its strings over the English path, together with a
        // Language.ini.
        GameActivity.setLanguage(app, GameActivity.LANG_FA);
        GameActivity.setSubtitleSizeIndex(app, 2);
        start();
        assertEquals("persian strings", read(csf));
        // Subtitle index 2 gives a 16-point caption font.
        assertTrue(read(ini).contains("MilitaryCaptionFont = \"Courier New\" 16 No"));
        // The text direction reaches the engine through EngineNatives.
        assertEquals(Boolean.TRUE, EngineNatives.rtlUi);

        GameActivity.setLanguage(app, GameActivity.LANG_EN);
        start();
        // Switching back to English removes both staged files.
        assertFalse(csf.exists());
        assertFalse(ini.exists());
        assertEquals(Boolean.FALSE, EngineNatives.rtlUi);
    }

    @Test
    public void stagingComparesLengthsOnlyAndSubtitleSizeIsClamped() throws Exception {
        File fa = new File(base, "GameData/Data/Persian/generals.csf");
        File csf = new File(base, "GameData/Data/English/generals.csf");
        File ini = new File(base, "GameData/Data/English/Language.ini");
        write(fa, "AAAA");
        write(csf, "BBBB");
        GameActivity.setLanguage(app, GameActivity.LANG_FA);
        // Values below the range clamp to 0, which is stored under subscale.
        GameActivity.setSubtitleSizeIndex(app, -4);
        assertEquals(0, gx.getInt("subscale", -1));
        start();
        // Copies of equal length count as already staged, so different bytes of the same length
        // are not copied.
        assertEquals("BBBB", read(csf)); // same length counts as staged
        assertTrue(read(ini).contains("\"Courier New\" 10 No")); // scale 0.85

        // A five-byte source differs in length from the four-byte copy, so it is copied again.
        // Index 9 clamps to the top index, 2, which gives size 16 again.
        write(fa, "AAAAA");
        GameActivity.setSubtitleSizeIndex(app, 9);
        start();
        assertEquals("AAAAA", read(csf));
        assertTrue(read(ini).contains("\"Courier New\" 16 No")); // another length: rewritten
        // Out-of-range stored values are clamped when read too, so 7 reads back as 2.
        gx.edit().putInt("subscale", 7).commit();
        assertEquals(2, GameActivity.getSubtitleSizeIndex(app));
    }

    // ---- 4. Touch overlay -------------------------------------------------------------------

    @Test
    public void joystickAndKeysDriveTheEngine() {
        // Joystick input only reaches the engine during gameplay.
        EngineNatives.inGameplay = true;
        GameActivity a = start();
        // Lets the overlay lay out and its tick run before any touches.
        idle(200);
        touch(a, MotionEvent.ACTION_DOWN, JOY_X, JOY_Y);
        touch(a, MotionEvent.ACTION_MOVE, JOY_X + dp(1), JOY_Y); // inside the dead zone
        assertScroll(0, 0);
        // 27 px by 36 px is 45 px, which is dp(15) and full travel, so the vector is 27/45 = 0.6
        // and 36/45 = 0.8.
        touch(a, MotionEvent.ACTION_MOVE, JOY_X + dp(9), JOY_Y + dp(12)); // full travel, 3:4
        assertScroll(0.6f, 0.8f);
        // 300 px to the right is past full travel, so the vector is clipped to length 1.
        touch(a, MotionEvent.ACTION_MOVE, JOY_X + dp(100), JOY_Y); // past the travel: length 1
        assertScroll(1, 0);
        touch(a, MotionEvent.ACTION_UP, JOY_X + dp(100), JOY_Y);
        // Lifting the finger resets the scroll vector to zero.
        assertScroll(0, 0);
        // Held by a second finger (the first on the X), the joystick is let go when the gesture
        // is cancelled, and the X sends nothing.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The first finger is on the X; the second comes down on the joystick with pointer index 1
        // in the action bits.
        touch(a, MotionEvent.ACTION_DOWN, CANCEL_X, CANCEL_Y);
        touch(a, MotionEvent.ACTION_POINTER_DOWN | second, CANCEL_X, CANCEL_Y, JOY_X, JOY_Y);
        // Both pointers move, but only the second, on the joystick, scrolls.
        touch(a, MotionEvent.ACTION_MOVE, CANCEL_X, CANCEL_Y, JOY_X + dp(100), JOY_Y);
        assertScroll(1, 0);
        touch(a, MotionEvent.ACTION_CANCEL, CANCEL_X, CANCEL_Y, JOY_X + dp(100), JOY_Y);
        assertScroll(0, 0);

        // Grabbed low in its capture zone, the base stays above the control bar.
        float baseY = BAR - dp(8) - dp(36);
        // The lowest base centre is 885.6 - 24 - 108 = 753.6. A grab at 843.6 sets the base there,
        // and a move to 798.6, 45 px lower, is full travel straight down, (0, 1).
        touch(a, MotionEvent.ACTION_DOWN, JOY_X, JOY_Y + dp(40));
        touch(a, MotionEvent.ACTION_MOVE, JOY_X, baseY + dp(15));
        assertScroll(0, 1);
        touch(a, MotionEvent.ACTION_UP, JOY_X, baseY + dp(15));

        // One tap on the X and one on the menu key each reach the engine exactly once.
        tap(a, CANCEL_X, CANCEL_Y);
        tap(a, MENU_X, MENU_Y);
        assertEquals(1, EngineNatives.cancels);
        assertEquals(1, EngineNatives.escapes);
    }

    @Test
    public void skipChipComingSoonLegalPanelAndIdleFade() throws Exception {
        GameActivity a = start();
        idle(200);
        // The overlay stays hidden until a panel or chip needs it.
        View o = overlay(a);
        assertEquals(View.GONE, o.getVisibility());

        // During a cinematic the overlay shows a skip chip, which the next frame places.
        EngineNatives.cinematic = true;
        idle(100);
        frame(a);
        // The skip chip's area near the bottom right: 2400 - 225 = 2175 across and 1080 - 192 =
        // 888 down.
        tap(a, W - dp(20 + 55), H - dp(44 + 20));
        assertEquals(1, EngineNatives.skips);

        EngineNatives.cinematic = false;
        // A coming-soon notice shows the overlay, and the tap returns true because the overlay
        // takes it.
        EngineNatives.comingSoon = true;
        idle(100);
        assertEquals(View.VISIBLE, o.getVisibility());
        assertTrue(tap(a, W / 2, H / 2)); // any touch closes it
        idle(100);
        assertEquals(View.GONE, o.getVisibility());

        // The legal panel shows on the first main menu, and closing it records legal_shown.
        EngineNatives.mainMenu = true;
        idle(100);
        assertEquals(View.VISIBLE, o.getVisibility());
        assertTrue(tap(a, W / 2, H / 2));
        idle(100);
        assertEquals(View.GONE, o.getVisibility());
        assertTrue(gx.getBoolean("legal_shown", false));
        // A new activity finds legal_shown set and does not show the panel again.
        GameActivity b = start();
        View o2 = overlay(b);
        idle(200);
        assertEquals(View.GONE, o2.getVisibility()); // once per device

        EngineNatives.inGameplay = true;
        // A real sleep past six seconds, because the fade reads the wall clock rather than the
        // looper's clock.
        Thread.sleep(6_100); // the fade runs on the wall clock
        idle(200);
        // Left idle in gameplay, the overlay fades to 0.55 alpha, and any touch brings it back to
        // 1.
        assertEquals(0.55f, (float) field(o2, "overlayAlpha"), 1e-4f);
        tap(b, W / 2, H / 2);
        assertEquals(1f, (float) field(o2, "overlayAlpha"), 0f);
    }

    // ---- 5. Controls drill, first battle, coach chips ---------------------------------------

    @Test
    public void controlsDrillRunsSixStepsWithShowMeAndHelpKey() throws Exception {
        EngineNatives.inGameplay = true;
        GameActivity a = start();
        idle(200);
        TouchOverlayView o = overlay(a);
        // The first drill step is any tap.
        tap(a, 1200, 600); // 0: tap
        // The frame places the step card, so its show-me button can be hit.
        frame(a);
        // Once step 0 is done the card is on step 1, so show-me plays that step's clip with its
        // caption.
        tap(a, SHOW_X, dp(42));
        assertTrue(GameActivity.isClipShowing());
        assertEquals("Drag a box around your units", clipCaption(o));

        touch(a, MotionEvent.ACTION_DOWN, 1000, 500); // 1: marquee (also closes the clip)
        touch(a, MotionEvent.ACTION_MOVE, 1300, 500);
        touch(a, MotionEvent.ACTION_UP, 1300, 500);
        assertFalse(GameActivity.isClipShowing());
        twoFingers(a, 1000, 1100, 1300, 1400); // 2: pan
        twoFingers(a, 1000, 1100, 900, 1200); // 3: pinch
        // drillDone has one entry per step: the first four are done, while the hold and the X
        // remain.
        assertArrayEquals(new boolean[] {true, true, true, true, false, false},
                (boolean[]) field(o, "drillDone"));
        touch(a, MotionEvent.ACTION_DOWN, JOY_X, JOY_Y); // 4: hold the joystick
        // The hold is counted over real time, so the finger stays down for 1.7 s of sleep.
        Thread.sleep(1_700);
        touch(a, MotionEvent.ACTION_UP, JOY_X, JOY_Y);
        tap(a, CANCEL_X, CANCEL_Y); // 5: the X
        // The last step ends the drill with a toast and stores tutorial_done.
        assertEquals("You're ready, Commander!", ShadowToast.getTextOfLatestToast());
        assertTrue(gx.getBoolean("tutorial_done", false));

        // The help key clears tutorial_done and starts the drill again.
        tap(a, MENU_X, HELP_Y);
        assertFalse(gx.getBoolean("tutorial_done", true));
        assertTrue((boolean) field(o, "tutorialActive"));
    }

    @Test
    public void firstBattleStepsFollowTheCoachStateAndChipsShowOnce() throws Exception {
        // With the drill done, gameplay runs the first-battle steps instead.
        gx.edit().putBoolean("tutorial_done", true).commit();
        EngineNatives.inGameplay = true;
        GameActivity a = start();
        TouchOverlayView o = overlay(a);
        // coach sets the state and waits until the overlay has read it.
        coach("0:0:1:1:3:5"); // supply, 5 infantry; power low
        assertArrayEquals(new boolean[] {true, false, true, false, false},
                (boolean[]) field(o, "fbDone"));
        // Low power shows its chip.
        assertEquals("Low power! Build another Power Plant", field(o, "chipText"));
        coach("0:1:1:1:3:3"); // power back, 3 structures; infantry lost
        // The losses chip takes its place.
        assertEquals("You took losses — train replacements and attack in groups",
                field(o, "chipText"));
        // Each chip shows only once, so low power coming back leaves the losses chip up.
        coach("0:0:1:1:3:3"); // low power again: its chip was shown already
        assertEquals("You took losses — train replacements and attack in groups",
                field(o, "chipText"));
        frame(a);
        // A tap on the card completes the last step only after the other four are done.
        tap(a, W / 2, CARD_Y); // the last step waits for the others
        assertFalse(((boolean[]) field(o, "fbDone"))[4]);
        coach("0:1:1:1:3:10");
        tap(a, W / 2, CARD_Y);
        // Finishing stores firstbattle_done, and each chip that was shown is recorded so it does
        // not return.
        assertEquals("Well done, General!", ShadowToast.getTextOfLatestToast());
        assertTrue(gx.getBoolean("firstbattle_done", false));
        assertTrue(gx.getBoolean("coach_power", false) && gx.getBoolean("coach_losses", false));
    }

    // ---- 6. Options chips -------------------------------------------------------------------

    @Test
    public void optionsChipsToggleLanguageSubtitleSizeAndReplay() throws Exception {
        gx.edit().putBoolean("tutorial_done", true).commit();
        // Options controls as name,x,y,w,h in fractions of the screen, separated by semicolons.
        EngineNatives.optionsOverlay = "ComboBoxResolution,0.1,0.1,0.2,0.05;ComboBoxUnknown,0.5,0.1,0.2,0.05;"
                + "ButtonBack,0.4,0.95,0.2,0.05";
        // Built through the controller so the test can end the lifecycle below.
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class,
                new Intent(app, GameActivity.class)).setup();
        GameActivity a = c.get();
        // ComboBoxResolution spans 240 to 720 across and 108 to 162 down, so its caption is
        // centred at 480, below the box at 204. ButtonBack ends at the screen's bottom, 1080, so
        // its caption goes above, at 1011, centred at 1200.
        idle(500);
        // Known controls get their Persian caption below them, or above when there is no room;
        // the unknown one gets none, and the language chip is drawn over them.
        assertEquals(List.of("وضوح تصویر@480,204", "بازگشت@1200,1011", "زبان / Language@297,111"),
                texts(overlay(a)).subList(0, 3));
        frame(a);
        // The first chip toggles the language and asks for a restart.
        tap(a, CHIP_X, CHIP_Y);
        assertEquals(GameActivity.LANG_FA, GameActivity.getLanguage(app));
        assertEquals(RESTART, ShadowToast.getTextOfLatestToast());
        frame(a); // Persian adds the subtitle chip
        // The second chip steps the subtitle size, which ends at index 2 here.
        tap(a, CHIP_X, CHIP_Y + CHIP_STEP);
        assertEquals(2, GameActivity.getSubtitleSizeIndex(app));
        // The third chip clears tutorial_done, so the drill runs again.
        tap(a, CHIP_X, CHIP_Y + 2 * CHIP_STEP);
        assertFalse(gx.getBoolean("tutorial_done", true));
        assertEquals("آموزش در نبرد بعدی نمایش داده می‌شود", ShadowToast.getTextOfLatestToast());

        // The overlay's tick ends with its activity: the options menu closing is no longer read.
        TouchOverlayView o = overlay(a);
        // After destroy, emptying optionsOverlay would close the options menu if the tick still
        // ran, so optionsVisible staying true shows the tick ended.
        c.pause().stop().destroy();
        EngineNatives.optionsOverlay = "";
        idle(500);
        assertTrue((boolean) field(o, "optionsVisible"));
    }

    // ---- 7. Tutorial clips ------------------------------------------------------------------

    @Test
    public void tutorialClipsShowAndHide() throws Exception {
        GameActivity a = start();
        // drill_0 to drill_5 exist both through hasClip and as assets.
        for (int s = 0; s < 6; s++) {
            assertTrue(GameActivity.hasClip(a, "drill_" + s));
            // openFd works on stored (uncompressed) assets only
            assertTrue(a.getAssets().openFd("tutorial/drill_" + s + ".mp4").getLength() > 0);
        }
        // There is no seventh clip.
        assertFalse(GameActivity.hasClip(a, "drill_6"));
        GameActivity.showClip("drill_2", "Drag with TWO fingers");
        assertTrue(GameActivity.isClipShowing());
        ViewGroup layout = (ViewGroup) overlay(a).getParent();
        // The clip is added as the layout's last child, above the overlay.
        View clip = layout.getChildAt(layout.getChildCount() - 1);
        assertTrue(clip instanceof TutorialClipView);
        GameActivity.hideClip();
        assertFalse(GameActivity.isClipShowing());
        // hideClip detaches the clip view from the layout.
        assertNull(clip.getParent());
        GameActivity.showClip("drill_3", "Pinch");
        idle(50); // laid out on the next frame
        tap(a, W / 2, H / 2); // a tap dismisses it
        assertFalse(GameActivity.isClipShowing());

        // A clip that fails while it is decoded hides itself as well.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The clip starts with media info registered for the shadow player.
        GameActivity.showClip("drill_4", "Hold");
        ViewGroup card = (ViewGroup) ((ViewGroup) layout.getChildAt(layout.getChildCount() - 1)).getChildAt(0);
        TextureView texture = (TextureView) card.getChildAt(0);
        // The texture's surface is handed over by hand, after which the clip view holds a player.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 8, 8);
        MediaPlayer player = (MediaPlayer) field(layout.getChildAt(layout.getChildCount() - 1), "player");
        // A decode error reported by the player hides the clip.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(GameActivity.isClipShowing());
    }

    // ---- 8. TEST_LOOP -----------------------------------------------------------------------

    @Test
    public void testLoopCopiesTheEngineResultToTheUriAndFinishes() throws Exception {
        File results = new File(app.getCacheDir(), "results.json");
        // A TEST_LOOP launch whose data URI is the results file.
        GameActivity a = start(new Intent("com.google.intent.action.TEST_LOOP",
                Uri.fromFile(results), app, GameActivity.class));
        // The environment tells the engine it runs in test-loop mode.
        assertEquals("1", Os.getenv("GX_TEST_LOOP"));
        String json = "{\"scenario\": 1, \"done\": true}\n";
        write(new File(base, "gx-testloop.json"), json); // as the engine writes it
        // Polls for up to 300 rounds of 50 ms real time and 50 ms looper time, about 15 s, until
        // the process is killed.
        for (int n = 0; n < 300 && !ShadowProcess.wasKilled(Process.myPid()); n++) {
            Thread.sleep(50);
            idle(50);
        }
        assertTrue(a.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The results file holds exactly what the engine wrote.
        assertEquals(json, read(results));
    }

    // ---- 9. Rating prompt -------------------------------------------------------------------

    @Test
    public void ratingCardAfterAMatchOnAStoreInstallOpensTheStore() {
        // An install by a store makes the prompt possible.
        installedBy("com.farsitel.bazaar");
        SharedPreferences r = app.getSharedPreferences("gx_rating", 0);
        // 39 minutes already played.
        r.edit().putLong("play_ms", 39 * MIN).commit();
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class,
                new Intent(app, GameActivity.class)).setup();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        c.pause();
        // Pausing adds the session's 2 minutes: 39 + 2 = 41.
        assertEquals(41 * MIN, r.getLong("play_ms", 0));
        c.resume();
        // Each phase change is followed by 3.1 s of idle before the check.
        GxSession.get().phase(Phase.MAIN_MENU);
        idle(3_100);
        // The menu alone does not prompt, because no match has been played yet.
        assertNull(ShadowDialog.getLatestDialog()); // no match yet
        GxSession.get().phase(Phase.IN_GAME);
        idle(3_100);
        GxSession.get().phase(Phase.MAIN_MENU);
        idle(3_100);
        // Back at the menu after a match, the card is up; its rate button opens the installing
        // store's details link with EDIT and sets done.
        click(ShadowDialog.getLatestDialog(), "ثبت امتیاز");
        Intent store = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, store.getAction());
        assertEquals("bazaar://details?id=me.obtebex.zh", store.getDataString());
        assertEquals("com.farsitel.bazaar", store.getPackage());
        assertTrue(r.getBoolean("done", false));
    }

    @Test
    public void ratingGateNeedsAStoreAndFortyMinutesSnoozesAWeekAndEndsAtTheThirdDecline() {
        // A plain Activity hosts the dialog, and StoreRating is called directly.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences r = app.getSharedPreferences("gx_rating", 0);
        // With no installing store there is no prompt, whatever the play time.
        assertFalse(StoreRating.maybeAskInGame(a, 90 * MIN)); // sideloaded
        installedBy("ir.mservices.market");
        // One millisecond under 40 minutes is refused, while exactly 40 minutes prompts.
        assertFalse(StoreRating.maybeAskInGame(a, 40 * MIN - 1));
        for (int n = 1; n <= 3; n++) {
            // Clearing snooze_until lets the next check through, as a week passing would.
            r.edit().remove("snooze_until").commit(); // a week went by
            assertTrue(StoreRating.maybeAskInGame(a, 40 * MIN));
            long before = System.currentTimeMillis();
            // A decline counts one snooze and, for the first two, puts snooze_until at least 7 *
            // 24 * 60 minutes, 604,800,000 ms, ahead.
            click(ShadowDialog.getLatestDialog(), "بعداً");
            assertEquals(n, r.getInt("snoozes", 0));
            if (n < 3) {
                assertTrue(r.getLong("snooze_until", 0) >= before + 7 * 24 * 60 * MIN);
                assertFalse(StoreRating.maybeAskInGame(a, 40 * MIN));
            }
        }
        // The third decline sets done, and after that the prompt never returns.
        assertTrue(r.getBoolean("done", false));
        assertFalse(StoreRating.maybeAskInGame(a, 90 * MIN));

        // With the prefs cleared the prompt is back, and this store's rate button opens a comment
        // link with VIEW.
        r.edit().clear().commit();
        assertTrue(StoreRating.maybeAskInGame(a, 40 * MIN));
        click(ShadowDialog.getLatestDialog(), "ثبت امتیاز");
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("myket://comment?id=me.obtebex.zh", store.getDataString());
    }

    // ---- helpers ----------------------------------------------------------------------------

    private GameActivity start() {
        return start(new Intent(app, GameActivity.class));
    }

    private GameActivity start(Intent i) {
        return Robolectric.buildActivity(GameActivity.class, i).setup().get();
    }

    /** In small steps: one long idleFor can stop at a traversal barrier and skip the ticks. */
    private static void idle(long ms) {
        // Steps of 16 ms until ms is reached: 200 gives 13 steps, 208 ms, and 1200 gives 75 steps,
        // exactly 1200 ms.
        for (long t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** The coach state is read about once a second. */
    private static void coach(String state) {
        EngineNatives.coachState = state;
        // 1.2 s, so that at least one read sees the new state.
        idle(1_200);
    }

    /** The texts a view draws, as "text@x,y". */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // A Canvas on an 8 by 8 bitmap whose drawText(String, float, float, Paint) records the
        // text and its rounded position without drawing. Other drawText overloads are not
        // recorded.
        v.draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                out.add(text + "@" + Math.round(x) + "," + Math.round(y));
            }
        });
        return out;
    }

    /** Draws the screen once, as the display would; the overlay places its chips while drawing. */
    private static void frame(Activity a) {
        // A tiny bitmap is enough, since only the placement work done during draw matters here.
        a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
    }

    private static TouchOverlayView overlay(Activity a) {
        // The activity's layout is child 0 of the content view, and the overlay is found among its
        // children by type.
        ViewGroup layout = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof TouchOverlayView) return (TouchOverlayView) layout.getChildAt(i);
        }
        throw new AssertionError("no overlay");
    }

    private static String clipCaption(TouchOverlayView o) {
        ViewGroup layout = (ViewGroup) o.getParent();
        // The clip is the layout's last child; its first child is the card, and the card's second
        // child is the caption.
        ViewGroup clip = (ViewGroup) layout.getChildAt(layout.getChildCount() - 1);
        return ((TextView) ((ViewGroup) clip.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    /** Pointers as x,y pairs; returns whether the screen consumed the event. */
    private static boolean touch(Activity a, int action, float... xy) {
        // Pointer ids run from 0 to n-1 in the order given, and an odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, with precision 1 and no meta, button, device,
        // edge, source or flags.
        MotionEvent e = MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
        boolean consumed = a.dispatchTouchEvent(e);
        // The event is not kept after dispatch, so it goes back to the pool.
        e.recycle();
        return consumed;
    }

    private static boolean tap(Activity a, float x, float y) {
        // Only the down's result is returned, since the down decides which view takes the gesture.
        boolean consumed = touch(a, MotionEvent.ACTION_DOWN, x, y);
        touch(a, MotionEvent.ACTION_UP, x, y);
        return consumed;
    }

    /** Two fingers at y=500, from x0,x1 to x2,x3. */
    private static void twoFingers(Activity a, float x0, float x1, float x2, float x3) {
        // Puts pointer index 1 into the action bits for the second finger's down and up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(a, MotionEvent.ACTION_DOWN, x0, 500);
        touch(a, MotionEvent.ACTION_POINTER_DOWN | second, x0, 500, x1, 500);
        // Both fingers move together from x0,x1 to x2,x3: a gap kept at 100 px is the pan, and a
        // gap grown from 100 to 300 px is the pinch.
        touch(a, MotionEvent.ACTION_MOVE, x2, 500, x3, 500);
        touch(a, MotionEvent.ACTION_POINTER_UP | second, x2, 500, x3, 500);
        touch(a, MotionEvent.ACTION_UP, x2, 500);
    }

    private static void assertScroll(float dx, float dy) {
        // The last vector sent to the engine, compared within 0.0001.
        float[] v = EngineNatives.lastScrollVector();
        assertEquals(dx, v[0], 1e-4f);
        assertEquals(dy, v[1], 1e-4f);
    }

    private void installedBy(String store) {
        // Sets both the initiating and the installing package to store.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), store, store);
    }

    private static void click(Dialog d, String label) {
        assertTrue(d.isShowing());
        View b = find(d.getWindow().getDecorView(), label);
        // Fails with the label when no view matches it or the click has no listener.
        assertTrue(label, b != null && b.performClick());
    }

    private static View find(View v, String text) {
        // Unlike BootPathTest.find, the whole text must match.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    private static Object field(Object o, String name) throws Exception {
        // Looks only at the object's runtime class, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field f = GameActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static void write(File f, String s) throws Exception {
        // Creates the parent folders, so files can be staged under GameData before the activity
        // runs.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
