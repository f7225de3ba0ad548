/*
 * Draws a transparent touch layer over a natively rendered game and translates its own touches
 * into native calls. A 33 ms self-reposting tick on the main looper polls native state (gameplay,
 * cinematic, main menu, pause menu, options overlay, selection, coach counters) and turns changes
 * into visibility, layout, fade and redraw decisions. onDraw paints only the layers those flags
 * enable. onTouchEvent hit-tests against rectangles and centres that the draw and layout passes
 * last stored. The tutorial drill, first-battle steps, coach tips, legal notice, language and
 * subtitle size are remembered in the "gx" shared preferences, so each one-time item stays done
 * across launches.
 */
package me.obtebex.zh;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Transparent touch overlay: soft joystick, cancel (X) and menu keys, help
 * button, tutorial drill, first-battle steps and coach tips in game; language,
 * subtitle-size and replay-tutorial chips on the options menu; plus the
 * cinematic SKIP chip, the coming-soon popup and the one-time legal panel.
 */
public class TouchOverlayView extends View {

    // ---- Theme: dark fill, light rim ----
    private static final int PLATE = 0xFF171D21;           // fill
    /**
     * Key fill while pressed, and for the menu key while the pause menu is open.
     */
    private static final int PLATE_PRESSED = 0xFF26363E;   // pressed fill
    private static final int RIM = 0xFFC9D2D6;             // light outline
    private static final int RIM_SHADOW = 0xFF000000;      // drop shadow ring
    private static final int GLYPH = 0xFFF2F5F6;           // symbol color
    private static final int ACCENT_AMBER = 0xFFFFC44D;    // ticks
    private static final int ACCENT_RED = 0xFFFF6B4A;      // cancel
    /**
     * Grey used for the X when nothing is cancellable, for unfinished step ticks and for card SKIP
     * labels.
     */
    private static final int DISABLED = 0xFF7C8B92;        // greyed-out state
    // joystick knob shades
    private static final int KNOB_DARK = 0xFF6E787E;
    private static final int KNOB_MID = 0xFFAEB6BC;
    private static final int KNOB_LIGHT = 0xFFE7EBEE;
    private static final int KNOB_RIM = 0xFF0A1013;

    // ---- Sizes ----
    private static final float JOY_BASE_D = 72f;
    private static final float JOY_KNOB_D = 34f;
    /**
     * Largest knob offset from the base in dp. updateKnob clamps to it and measures deflection as
     * a fraction of it.
     */
    private static final float JOY_TRAVEL = 15f;     // max knob travel
    /**
     * Radius in dp. The joystick hit test passes JOY_CAPTURE_R * 2 because inCircle takes a
     * diameter, so a touch within 44 dp of the base centre grabs the stick.
     */
    private static final float JOY_CAPTURE_R = 44f;  // start zone around base
    private static final float CANCEL_D = 42f;
    private static final float MENU_D = 46f;
    /**
     * Touch-target diameters (the *_CAP_D values) are larger than the drawn keys, so a finger
     * slightly off the glyph still registers.
     */
    private static final float CANCEL_CAP_D = 56f;
    private static final float MENU_CAP_D = 58f;
    private static final float HELP_D = 38f;
    private static final float HELP_CAP_D = 50f;
    /**
     * clampJoyY never lets the joystick base go above this fraction of the view height.
     */
    private static final float JOY_TOP_LIMIT_FRAC = 0.50f;
    private static final float CONTROLBAR_GAP = 2f;
    /**
     * Used when the native control-bar fraction is missing or outside 0.40 to 0.95. On a 1080 px
     * tall view it puts the bar top at 799.2 px.
     */
    private static final float CONTROLBAR_TOP_FRAC_FALLBACK = 0.740f;
    private static final float JOY_EDGE_MARGIN = 104f;
    private static final float EDGE_MARGIN = 24f;
    private static final float RIM_W = 3f;
    // custom artwork (null → drawn plate fallback)
    private Bitmap icJoy, icCancel, icMenu;
    /**
     * Reused for every bitmap draw. drawIcon and the red overlay in drawCancel reset its alpha and
     * colour filter on each call.
     */
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    // greyscale for disabled icons; red tint for the X while units are selected
    private static final android.graphics.ColorMatrixColorFilter GREY_FILTER;
    /**
     * SRC_IN keeps the icon's own alpha mask and replaces its colour with ACCENT_RED. The result
     * is a solid red silhouette of the X that drawCancel lays over the normal icon.
     */
    private static final android.graphics.PorterDuffColorFilter RED_TINT =
            new android.graphics.PorterDuffColorFilter(ACCENT_RED,
                    android.graphics.PorterDuff.Mode.SRC_IN);
    static {
        // A saturation of 0 turns every colour into its grey luminance. drawIcon uses it for the
        // disabled X.
        android.graphics.ColorMatrix cm = new android.graphics.ColorMatrix();
        cm.setSaturation(0f);
        GREY_FILTER = new android.graphics.ColorMatrixColorFilter(cm);
    }
    /**
     * Joystick artwork moves only this fraction of the knob offset. At the full 15 dp travel the
     * art shifts by 6.75 dp.
     */
    private static final float JOY_ART_LEAN = 0.45f; // subtle knob travel
    // Persian captions for options-menu controls, keyed by window name
    private static final java.util.Map<String, String> FA_CAPTIONS =
            new java.util.HashMap<>();
    static {
        // Keys must equal the window names reported in the native options-overlay string. Entries
        // whose name is absent here are dropped by the tick parser and get no caption.
        FA_CAPTIONS.put("ComboBoxResolution", "وضوح تصویر");
        FA_CAPTIONS.put("ComboBoxDetail", "جزئیات گرافیک");
        FA_CAPTIONS.put("ComboBoxAntiAliasing", "نرم‌سازی لبه‌ها");
        FA_CAPTIONS.put("SliderGamma", "روشنایی");
        FA_CAPTIONS.put("SliderMusicVolume", "موسیقی");
        FA_CAPTIONS.put("SliderSFXVolume", "جلوه‌های صوتی");
        FA_CAPTIONS.put("SliderVoiceVolume", "صدای گفتار");
        FA_CAPTIONS.put("SliderScrollSpeed", "سرعت دوربین");
        FA_CAPTIONS.put("CheckAlternateMouse", "ماوس جایگزین");
        FA_CAPTIONS.put("Retaliation", "تلافی خودکار");
        FA_CAPTIONS.put("CheckDoubleClickAttackMove", "حمله با دوکلیک");
        FA_CAPTIONS.put("CheckLanguageFilter", "فیلتر الفاظ");
        FA_CAPTIONS.put("CheckSendDelay", "تاخیر ارسال");
        FA_CAPTIONS.put("ComboBoxIP", "آی‌پی شبکه");
        FA_CAPTIONS.put("ComboBoxOnlineIP", "آی‌پی آنلاین");
        FA_CAPTIONS.put("ButtonBack", "بازگشت");
        FA_CAPTIONS.put("ButtonAccept", "تایید");
        FA_CAPTIONS.put("ButtonDefaults", "پیش‌فرض‌ها");
        FA_CAPTIONS.put("ButtonKeyboardOptions", "کلیدها");
    }
    // legal / coming-soon panel colours
    private static final int GEN_BLUE_BORDER = 0xFF4A6BC8;
    /**
     * Fill colour for the legal and coming-soon panels. The matching border colour also fills the
     * legal acknowledge button.
     */
    private static final int GEN_BLUE_FILL = 0xFF0C1A33;
    /**
     * Drawn one entry per row by drawLegal. An empty string advances the cursor 10 dp instead of
     * 24 dp. Rows starting with "Command" or "©" are styled smaller and blue.
     */
    private static final String[] FA_LEGAL = {
            "این نسخهٔ موبایل از بازی",
            "Command & Conquer: Generals — Zero Hour",
            "به‌طور کامل و اختصاصی توسط تیم استودیو نمونه",
            "بازسازی و بومی‌سازی شده است.",
            "",
            "هرگونه کپی‌برداری، انتشار مجدد یا استفادهٔ تجاری",
            "بدون مجوز کتبی، پیگرد قانونی و قضایی در پی دارد.",
            "",
            "© استودیو نمونه — تمامی حقوق محفوظ است."
    };
    // drill step texts
    private static final String[] DRILL_EN = {
            "Tap the battlefield — select or command",
            "Drag a box around your units",
            "Drag with TWO fingers — move the camera",
            "Pinch with two fingers — zoom",
            "Hold the joystick until it speeds up",
            "Press the X button — cancel/deselect"
    };
    /**
     * Must stay index-aligned with DRILL_EN and with the drillComplete indices: 0 tap, 1 marquee,
     * 2 two-finger pan, 3 pinch, 4 joystick hold, 5 X press.
     */
    private static final String[] DRILL_FA = {
            "روی زمین ضربه بزن تا واحدی را انتخاب کنی یا دستور حرکت بدهی",
            "انگشتت را بکش و دور چند نیرو کادر بکش تا همه با هم انتخاب شوند",
            "با دو انگشت صفحه را بکش تا دوربین روی نقشه حرکت کند",
            "دو انگشت را باز و بسته کن تا تصویر بزرگ یا کوچک شود",
            "اهرم حرکت را نگه دار؛ هرچه بیشتر نگه داری، دوربین تندتر می‌رود",
            "دکمه‌ی X را بزن تا ساخت لغو شود یا انتخابت برداشته شود"
    };
    /**
     * Indexed by subSizeIdx, which the subtitle chip cycles modulo 3, so the array needs exactly
     * three entries.
     */
    private static final String[] FA_SUB_SIZES = {"کوچک", "معمولی", "بزرگ"};
    // ---- First battle: step texts, advanced from the coach state ----
    private static final String[] FB_FA = {
            "اول یک مرکز تدارکات بساز؛ همه‌چیز از اقتصاد شروع می‌شود",
            "پایگاهت را بزرگ‌تر کن و حواست باشد برق کم نیاید",
            "پنج سرباز پیاده آموزش بده",
            "ارتشت را به ده نیرو برسان تا برای حمله آماده شوی",
            "حالا وقت حمله است! (برای پایان آموزش همین کادر را لمس کن)"
    };
    /**
     * Index-aligned with FB_FA and fbDone. Steps 0 to 3 are completed by coachTick from game
     * counters. Step 4 is completed only by tapping the card.
     */
    private static final String[] FB_EN = {
            "Build a Supply Center — economy first!",
            "Expand the base and keep the power on",
            "Train 5 infantry",
            "Grow your army to 10",
            "Now attack! (tap this card to confirm)"
    };
    /**
     * Length of fbDone. fbComplete finishes the first battle once all of these are true.
     */
    private static final int FB_STEPS = 5;
    // Coach state poll: [money,power,dozers,supply,structs,infantry]
    private int stMoney = -1, stPower = 1, stDozers, stSupply, stStructs, stInfantry;
    /**
     * Infantry count at the previous coach poll. -1 means no previous sample, which suppresses the
     * losses tip.
     */
    private int prevInfantry = -1;
    /**
     * Time at which money first exceeded 4000 in the current streak. 0 means no streak.
     */
    private long richSince = 0L;
    /**
     * Counts ticks. coachTick runs every 30th tick during gameplay, about once per second.
     */
    private int coachPollDivider = 0;
    private boolean firstBattleActive = false;
    /**
     * First-battle completion flags. They are kept in memory only; only the overall finished flag
     * is persisted.
     */
    private final boolean[] fbDone = new boolean[FB_STEPS];
    /**
     * Set by drawFirstBattle each time the card is drawn and hit-tested by onTouchEvent, so they
     * hold the last drawn position.
     */
    private final RectF fbSkipBtn = new RectF(), fbCardRect = new RectF();
    // coach chips: tiny, dismiss-on-timer, once per DEVICE per trigger
    private String chipText = null;
    /**
     * Time of the last maybeChip call. drawCoachChip clears chipText once 7000 ms have passed
     * since then.
     */
    private long chipShownAt = 0L;
    /**
     * Counts ticks. The options-overlay string is fetched every 10th tick, about every 330 ms.
     */
    private int overlayPollDivider = 0;
    /**
     * Last time noteTouch ran. The tick fades the overlay once this is more than IDLE_MS old.
     */
    private long lastTouchAt = 0L;
    private static final float HALO_W = 2f;
    private final Paint captionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Overlay language; the language chip toggles and persists it. */
    private boolean langFa = false;
    /** Subtitle size: 0 small, 1 normal, 2 large — persisted. */
    private int subSizeIdx = 1;
    /** Movie playing — the SKIP chip shows bottom-right over the cinematic. */
    private boolean cinematicActive = false;
    /**
     * Filled by drawSkipChip at the bottom-right and hit-tested on touch-down while a cinematic
     * plays.
     */
    private final RectF skipBtn = new RectF();
    /** Options overlay present — shows the menu chips. */
    private boolean optionsVisible = false;
    /** "coming soon" popup. */
    private boolean comingSoonPopup = false;
    /**
     * When the popup opened. The tick closes it after 4000 ms, and a tap closes it sooner.
     */
    private long comingSoonAt = 0L;
    private final RectF comingSoonRect = new RectF();
    /** Main menu up — legal intro gate. */
    private boolean mainMenuVisible = false;
    /** one-time legal panel. */
    private boolean legalPanel = false;
    /**
     * Acknowledge button bounds, set during drawLegal. Dismissal on touch does not test it: any
     * touch-down closes the panel.
     */
    private final RectF legalDismiss = new RectF();
    // ---- in-game tutorial drill ----
    private static final int TUT_STEPS = 6;
    /**
     * Starts true unless "tutorial_done" is stored. tutorialReplay turns it back on.
     */
    private boolean tutorialActive = false;
    private final boolean[] drillDone = new boolean[TUT_STEPS];
    private final RectF tutSkipBtn = new RectF(), tutShowBtn = new RectF();
    /**
     * Step index seen by the previous drawTutorial. A change restarts the 6 s timer for
     * auto-playing the demo.
     */
    private int lastDrillCurrent = -1;
    private long stepFocusedAt = 0L;
    /**
     * Step whose demo already auto-played, so each step auto-plays at most once until the step
     * changes.
     */
    private int autoShownStep = -1;
    // when the joystick was grabbed, for the hold drill
    private long joyEngagedAt = 0L;
    // observer state (the game still receives every touch; pointers are only
    // tracked to judge the learner's gesture)
    private float obsDownX, obsDownY, obsMaxDisp, obsStartDist, obsCurDist,
            obsCentroidStartX, obsCentroidStartY, obsCentroidDisp;
    /**
     * Gesture start time, used for the 350 ms tap limit.
     */
    private long obsDownAt;
    /**
     * Most pointers seen in the current gesture. 1 sends the gesture to the tap/marquee checks;
     * more sends it to the pinch/pan checks.
     */
    private int obsMaxPointers;
    /**
     * Replaced with a new list whenever the overlay string changes, never edited in place.
     */
    private List<Caption> captions = new ArrayList<Caption>();
    /**
     * Last raw options-overlay string. Parsing runs only when a freshly polled value differs from
     * it.
     */
    private String lastOverlayRaw = "";
    private float chipY;
    private float subChipY;
    /**
     * Computed in drawLangChip, because it depends on whether the Persian subtitle chip is shown.
     * The replay chip hit test uses the last drawn value.
     */
    private float replayChipY;
    private float chipX;
    private float chipW, chipH;
    private float helpX, helpY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Placeholder scale for dp(). The constructor replaces it with the real display density before
     * any layout.
     */
    private float density = 2.8125f;
    private final Handler ui = new Handler(Looper.getMainLooper());

    private boolean inGame = false;
    private boolean hasSelection = false;  // X turns red while units are selected
    /**
     * Makes the tick send the RTL setting only on its first run.
     */
    private boolean rtlPushed = false;     // RTL flag pushed to native once
    /**
     * Key centres in px. cancelY is re-docked to the control bar every tick, the others are set in
     * layoutControls.
     */
    private float cancelX, cancelY, menuX, menuY;
    /** Native reports something cancellable; the X is greyed otherwise. */
    private boolean cancelEnabled = true;
    /**
     * Where the joystick rests. The base moves to the touch on grab and springs back here after
     * release.
     */
    private float joyHomeX, joyHomeY;
    private float joyBaseX, joyBaseY;
    private float joyKnobX, joyKnobY;
    /**
     * Base position at release, the start point of the spring-home animation.
     */
    private float joyReleaseFromX, joyReleaseFromY;
    /**
     * Release time. Non-zero means the spring-home animation is running. It is reset to 0 when the
     * animation ends or the stick is grabbed again.
     */
    private long joyReleaseAt = 0L;
    /**
     * Pointer ids that hold each key. -1 means free. Each key follows only its own finger, so
     * several keys can be held with different fingers.
     */
    private int joyPointerId = -1;
    private int cancelPointerId = -1;
    private int menuPointerId = -1;
    /**
     * Mirrors nativeIsPauseMenuOpen. The menu key is lit while it is true.
     */
    private boolean menuOpen = false;

    // ---- Auto-hide: the overlay FADES when idle and returns at FULL
    // strength on any touch. ----
    private float overlayAlpha = 1f;
    private static final float IDLE_ALPHA = 0.55f;
    private static final long IDLE_MS = 6000;
    /**
     * Fade speed: each tick changes the alpha by 100 / FADE_MS = 0.25, so dropping from 1 to 0.55
     * takes two ticks (1 to 0.75, then 0.5 clamped to 0.55).
     */
    private static final long FADE_MS = 400;
    private static final long UNFADE_MS = 120;
    private static final float JOY_IDLE_ALPHA_MUL = 0.7f;  // idle joystick alpha factor
    private static final float CURVE_EXP = 1.4f;           // velocity curve exponent
    /**
     * Spring duration. The tick eases with 1 - (1 - p)². At 80 ms, p = 0.5 and the base has
     * covered 75% of the way home.
     */
    private static final long RETURN_MS = 160;  // spring-home duration after release (ease-out)
    // joystick velocity curve: dead inner zone, then a power curve
    private static final float DEADZONE = 0.12f;
    // key corner radius as a fraction of the key size
    private static final float BTN_CORNER_FRAC = 0.24f;

    // ~30 Hz poll of native state: drives fade, spring-home, visibility and redraws
    private final Runnable tick = new Runnable() {
        // Polls native state, updates flags and redraws only when something changed, then reposts
        // itself 33 ms later. onDetachedFromWindow removes the pending post.
        @Override
        public void run() {
            final long now = System.currentTimeMillis();
            // Exceptions from the native call are swallowed and the flag stays set, so the call is
            // never retried.
            if (!rtlPushed) {
                rtlPushed = true;
                try { GameActivity.nativeSetRtlUi(langFa); } catch (Throwable t) {}
            }
            // Run every tick so the joystick home and the X follow the control-bar height reported
            // by native code.
            boolean dirty = updateBarDockedPositions();
            // Animates the base and knob together from the release point home. At p ≥ 1 it snaps
            // exactly to home and clears joyReleaseAt.
            if (joyReleaseAt > 0L) {
                float p = (now - joyReleaseAt) / (float) RETURN_MS;
                if (p >= 1f) {
                    joyBaseX = joyHomeX;
                    joyBaseY = joyHomeY;
                    joyKnobX = joyBaseX;
                    joyKnobY = joyBaseY;
                    joyReleaseAt = 0L;
                } else {
                    float inv = 1f - p;
                    float ease = 1f - inv * inv;
                    joyBaseX = joyReleaseFromX + (joyHomeX - joyReleaseFromX) * ease;
                    joyBaseY = joyReleaseFromY + (joyHomeY - joyReleaseFromY) * ease;
                    joyKnobX = joyBaseX;
                    joyKnobY = joyBaseY;
                }
                dirty = true;
            }
            // Full strength for IDLE_MS after the last touch, then IDLE_ALPHA.
            float targetAlpha = now - lastTouchAt > IDLE_MS ? IDLE_ALPHA : 1f;
            if (Math.abs(overlayAlpha - targetAlpha) > 0.001f) {
                // The step depends on direction: FADE_MS while dimming, UNFADE_MS while
                // brightening. The clamp on the next lines stops overshoot past either end.
                float step = 100f / (targetAlpha < overlayAlpha ? FADE_MS : UNFADE_MS);
                overlayAlpha += targetAlpha > overlayAlpha ? step : -step;
                overlayAlpha = Math.max(IDLE_ALPHA, Math.min(1f, overlayAlpha));
                dirty = true;
            }
            boolean gameplay = GameActivity.nativeIsInGameplay();
            if (inGame != gameplay) {
                inGame = gameplay;
                dirty = true;
            }
            boolean cinematic = false;
            try { cinematic = GameActivity.nativeIsCinematicActive(); } catch (Throwable t) {}
            if (cinematicActive != cinematic) {
                cinematicActive = cinematic;
                dirty = true;
            }
            boolean mainMenu = false;
            try { mainMenu = GameActivity.nativeIsMainMenuVisible(); } catch (Throwable t) {}
            if (mainMenuVisible != mainMenu) {
                mainMenuVisible = mainMenu;
                dirty = true;
            }
            // Arms the legal panel while the main menu is up and the "legal_shown" preference is
            // still false. The touch handler sets that preference on dismissal, so the panel
            // appears once per install.
            if (mainMenuVisible && !legalPanel
                    && !getContext().getSharedPreferences("gx", Context.MODE_PRIVATE)
                            .getBoolean("legal_shown", false)) {
                legalPanel = true;
                dirty = true;
            }
            boolean pauseOpen = GameActivity.nativeIsPauseMenuOpen();
            if (menuOpen != pauseOpen) {
                menuOpen = pauseOpen;
                dirty = true;
            }
            // A true result from nativeConsumeComingSoon opens the popup and restarts its 4000 ms
            // lifetime.
            if (GameActivity.nativeConsumeComingSoon()) {
                comingSoonPopup = true;
                comingSoonAt = System.currentTimeMillis();
                dirty = true;
            }
            // Keeps redrawing while the popup is open, so the 4 s expiry is drawn away promptly.
            if (comingSoonPopup) {
                if (System.currentTimeMillis() - comingSoonAt > 4000) comingSoonPopup = false;
                dirty = true;
            }
            // Each ';'-separated entry is name,x,y,w,h, with the four numbers as fractions of the
            // view size. Entries with the wrong field count, an unknown name or unparsable numbers
            // are skipped. An empty string hides the options chips.
            if (++overlayPollDivider >= 10) {
                overlayPollDivider = 0;
                String raw = "";
                try { raw = GameActivity.nativeGetOptionsOverlay(); } catch (Throwable t) {}
                if (raw == null) raw = "";
                if (!raw.equals(lastOverlayRaw)) {
                    lastOverlayRaw = raw;
                    optionsVisible = !raw.isEmpty();
                    // entries "name,x,y,w,h" separated by ';'
                    List<Caption> list = new ArrayList<>();
                    for (String entry : raw.split(";")) {
                        String[] parts = entry.split(",");
                        if (parts.length != 5) continue;
                        String label = FA_CAPTIONS.get(parts[0]);
                        if (label == null) continue;
                        try {
                            list.add(new Caption(label, Float.parseFloat(parts[1]),
                                    Float.parseFloat(parts[2]), Float.parseFloat(parts[3]),
                                    Float.parseFloat(parts[4])));
                        } catch (NumberFormatException e) {}
                    }
                    captions = list;
                    dirty = true;
                }
            }
            // The overlay stays visible only while some layer can be drawn. When GONE it receives
            // no touches, but the tick keeps polling on the handler.
            int vis = inGame || optionsVisible || cinematicActive || comingSoonPopup || legalPanel
                    ? View.VISIBLE : View.GONE;
            if (getVisibility() != vis) setVisibility(vis);
            boolean cancellable = GameActivity.nativeHasCancellableState();
            if (cancelEnabled != cancellable) {
                cancelEnabled = cancellable;
                dirty = true;
            }
            boolean selection = false;
            try { selection = GameActivity.nativeHasSelection(); } catch (Throwable t) {}
            if (hasSelection != selection) {
                hasSelection = selection;
                dirty = true;
            }
            // The counter advances only during gameplay, so coach polling pauses outside a match.
            if (inGame && ++coachPollDivider >= 30) {
                coachPollDivider = 0;
                coachTick();
            }
            // Keeps redrawing while a coach chip is shown, so drawCoachChip can expire it after 7
            // s.
            if (chipText != null) dirty = true;
            // While the drill runs in game, it redraws every tick: drawTutorial checks its 6 s
            // auto-demo timer only when it draws.
            if (dirty || (tutorialActive && inGame)) invalidate();
            ui.postDelayed(this, 33);
        }
    };

    /**
     * Reads language, subtitle size and the drill and first-battle flags from preferences, loads
     * key artwork, and starts the tick 100 ms later.
     */
    public TouchOverlayView(Context ctx) {
        super(ctx);
        // A View with no background normally skips onDraw. Clearing the flag makes invalidate()
        // reach onDraw.
        setWillNotDraw(false);
        setBackgroundColor(Color.TRANSPARENT);
        density = getResources().getDisplayMetrics().density;
        lastTouchAt = System.currentTimeMillis();
        langFa = "persian".equals(GameActivity.getLanguage(ctx));
        subSizeIdx = GameActivity.getSubtitleSizeIndex(ctx);
        // ---- Key artwork (assets/overlay/*.png) ----
        icJoy = loadIcon(ctx, "overlay/joystick.png");
        icCancel = loadIcon(ctx, "overlay/cancel_x.png");
        icMenu = loadIcon(ctx, "overlay/menu.png");
        // tutorial drill runs until finished or skipped
        tutorialActive = !ctx.getSharedPreferences("gx", Context.MODE_PRIVATE)
                .getBoolean("tutorial_done", false);
        // first battle: once per device; finishing or skipping sets the flag
        firstBattleActive = !ctx.getSharedPreferences("gx",
                Context.MODE_PRIVATE).getBoolean("firstbattle_done", false);
        ui.postDelayed(tick, 100);
    }

    /**
     * Draws the bitmap scaled into a sizeDp square centred on (cx, cy), with alpha multiplied by
     * the idle fade and optionally greyed.
     */
    private void drawIcon(Canvas c, Bitmap bmp, float cx, float cy, float sizeDp,
            int alpha, boolean desat) {
        float half = dp(sizeDp) / 2f;
        iconPaint.setAlpha((int) (alpha * overlayAlpha));
        iconPaint.setColorFilter(desat ? GREY_FILTER : null);
        c.drawBitmap(bmp, null,
                new RectF(cx - half, cy - half, cx + half, cy + half), iconPaint);
    }

    // ============ Tutorial drill: observer + step card =========

    private int drillCurrent() {
        // Returns the first unfinished step, or TUT_STEPS when all are done. If step 1 is done but
        // step 0 is not, the result is 0, so the card always asks for the lowest open step.
        int i = 0;
        while (i < TUT_STEPS && drillDone[i]) i++;
        return i;
    }

    /** Read-only observer fed every native touch while the drill runs:
     *	  classifies tap, marquee drag, two-finger pan and pinch. */
    public void observeTouch(android.view.MotionEvent ev) {
        // Reads the gesture without consuming it. It classifies only while the drill runs during
        // gameplay.
        if (!tutorialActive || !inGame) return;
        switch (ev.getActionMasked()) {
            case android.view.MotionEvent.ACTION_DOWN:
                obsDownX = ev.getX(); obsDownY = ev.getY();
                obsDownAt = System.currentTimeMillis();
                // A new gesture resets every metric, so values from the previous gesture never
                // leak into this one.
                obsMaxPointers = 1; obsMaxDisp = 0;
                obsStartDist = obsCurDist = obsCentroidDisp = 0;
                break;
            case android.view.MotionEvent.ACTION_POINTER_DOWN:
                obsMaxPointers = Math.max(obsMaxPointers, ev.getPointerCount());
                // Baselines are taken only when the second finger lands. A gesture that never has
                // exactly two pointers keeps obsStartDist at 0 and skips the pinch and pan checks.
                if (ev.getPointerCount() == 2) {
                    obsStartDist = obsCurDist = dist2(ev);
                    obsCentroidStartX = (ev.getX(0) + ev.getX(1)) / 2f;
                    obsCentroidStartY = (ev.getY(0) + ev.getY(1)) / 2f;
                }
                break;
            case android.view.MotionEvent.ACTION_MOVE:
                // Single finger: keep the farthest distance from the down point. Two fingers: keep
                // the current finger spread and the farthest drift of their midpoint.
                if (ev.getPointerCount() == 1) {
                    float ddx = ev.getX() - obsDownX, ddy = ev.getY() - obsDownY;
                    obsMaxDisp = Math.max(obsMaxDisp, (float) Math.hypot(ddx, ddy));
                } else if (ev.getPointerCount() == 2 && obsStartDist > 0) {
                    obsCurDist = dist2(ev);
                    float cx = (ev.getX(0) + ev.getX(1)) / 2f;
                    float cy = (ev.getY(0) + ev.getY(1)) / 2f;
                    obsCentroidDisp = Math.max(obsCentroidDisp,
                            (float) Math.hypot(cx - obsCentroidStartX, cy - obsCentroidStartY));
                }
                break;
            case android.view.MotionEvent.ACTION_UP:
                long held = System.currentTimeMillis() - obsDownAt;
                // Single finger under 350 ms and under 24 dp counts as a tap. Over 60 dp counts as
                // a marquee. A slow short press counts as neither.
                if (obsMaxPointers == 1) {
                    if (held < 350 && obsMaxDisp < dp(24)) {
                        drillComplete(0); // tap
                    } else if (obsMaxDisp > dp(60)) {
                        drillComplete(1); // marquee
                    }
                } else if (obsStartDist > 0) {
                    // A spread ratio above 1.25 or below 0.8 counts as a pinch. For example,
                    // fingers moving from 200 px to 260 px apart give 1.3. One gesture can satisfy
                    // both pinch and pan.
                    float zoom = obsCurDist / obsStartDist;
                    if (zoom > 1.25f || zoom < 0.8f) drillComplete(3); // pinch zoom
                    if (obsCentroidDisp > dp(60)) drillComplete(2);    // pan
                }
                break;
        }
    }

    /**
     * Distance between pointers 0 and 1. Callers only use it when two pointers are down.
     */
    private static float dist2(android.view.MotionEvent ev) {
        return (float) Math.hypot(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1));
    }

    private void drillComplete(int idx) {
        // Ignores repeated or out-of-range steps, so haptics and clip hiding happen once per step.
        if (!tutorialActive || idx >= TUT_STEPS || drillDone[idx]) return;
        drillDone[idx] = true;
        GameActivity.hideClip(); // a step done = its clip is stale
        performHapticFeedback(android.view.HapticFeedbackConstants.CONFIRM);
        // Redraws and returns while any step is open. The last open step shows the toast and
        // finishes the drill.
        for (boolean d : drillDone) if (!d) { invalidate(); return; }
        Toast.makeText(getContext(),
                langFa ? "آماده‌ای، فرمانده!" : "You're ready, Commander!",
                Toast.LENGTH_LONG).show();
        tutorialFinish();
    }

    private void tutorialReplay() {
        // Clears all drill progress and the stored done flag, so the drill restarts at step 0 in
        // the next match or immediately if already in game.
        java.util.Arrays.fill(drillDone, false);
        tutorialActive = true;
        getContext().getSharedPreferences("gx", Context.MODE_PRIVATE)
                .edit().putBoolean("tutorial_done", false).apply();
    }

    /**
     * Persists completion, so the constructor of a later session starts with the drill off.
     */
    private void tutorialFinish() {
        tutorialActive = false;
        getContext().getSharedPreferences("gx", Context.MODE_PRIVATE)
                .edit().putBoolean("tutorial_done", true).apply();
        invalidate();
    }

    private void drawTutorial(Canvas c) {
        final float W = getWidth();
        final String[] lines = langFa ? DRILL_FA : DRILL_EN;
        final int current = drillCurrent();
        // Nothing is drawn after completion. tutSkipBtn and tutShowBtn then keep their last
        // bounds, but touch handling checks tutorialActive first.
        if (current >= TUT_STEPS) return; // complete
        // The card is at most 400 dp or 60% of the width, centred 30 dp from the top.
        // drawFirstBattle uses the same geometry in the same spot, and onDraw never draws both.
        final float cw = Math.min(dp(400), 0.6f * W), ch = dp(74);
        final float cx = (W - cw) / 2f, cy = dp(30);
        RectF card = new RectF(cx, cy, cx + cw, cy + ch);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(215, 14, 20, 24));
        c.drawRoundRect(card, dp(10), dp(10), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.5f));
        paint.setColor(withAlpha(RIM, 120));
        c.drawRoundRect(card, dp(10), dp(10), paint);
        paint.setStrokeWidth(dp(3));
        paint.setColor(ACCENT_AMBER);
        c.drawLine(cx + dp(10), cy, cx + cw - dp(10), cy, paint);
        captionPaint.setShadowLayer(dp(2), 0, dp(1), 0xFF000000);
        captionPaint.setTextAlign(Paint.Align.CENTER);
        captionPaint.setTextSize(dp(11));
        captionPaint.setFakeBoldText(true);
        captionPaint.setColor(ACCENT_AMBER);
        c.drawText(langFa ? "آموزش کنترل‌ها" : "CONTROLS DRILL", cx + cw / 2f, cy + dp(16), captionPaint);
        captionPaint.setFakeBoldText(false);
        captionPaint.setTextSize(dp(13));
        captionPaint.setColor(GLYPH);
        c.drawText(lines[current], cx + cw / 2f, cy + dp(37), captionPaint);
        // ticker strip
        for (int i = 0; i < TUT_STEPS; i++) {
            // Six ticks 20 dp apart, centred on the card: (i - 2.5) × 20 dp gives offsets -50,
            // -30, -10, 10, 30, 50 dp.
            float tx = cx + cw / 2f + (i - (TUT_STEPS - 1) / 2f) * dp(20), ty = cy + ch - dp(18);
            if (drillDone[i]) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(ACCENT_AMBER);
                c.drawCircle(tx, ty, dp(5), paint);
                captionPaint.setTextSize(dp(8));
                captionPaint.setColor(0xFF000000);
                // The shadow is dropped for the tiny check mark and restored right after, because
                // captionPaint is shared by later text.
                captionPaint.setShadowLayer(0, 0, 0, 0);
                c.drawText("✓", tx, ty + dp(3), captionPaint);
                captionPaint.setShadowLayer(dp(2), 0, dp(1), 0xFF000000);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1.5f));
                paint.setColor(withAlpha(i == current ? ACCENT_AMBER : DISABLED, 220));
                c.drawCircle(tx, ty, dp(5), paint);
            }
        }
        // skip button
        tutSkipBtn.set(cx + cw - dp(64), cy, cx + cw, cy + dp(24));
        captionPaint.setTextSize(dp(10));
        captionPaint.setColor(withAlpha(DISABLED, 230));
        c.drawText(langFa ? "رد کردن" : "SKIP", cx + cw - dp(32), cy + dp(16), captionPaint);
        // "show me" only when the step has a demo clip
        final String drillId = "drill_" + current;
        // The button area exists only when a demo clip exists. An empty rect makes the touch check
        // skip it and blocks auto-play.
        if (GameActivity.hasClip(getContext(), drillId)) {
            tutShowBtn.set(cx, cy, cx + dp(84), cy + dp(24));
            captionPaint.setTextSize(dp(10));
            captionPaint.setColor(withAlpha(ACCENT_AMBER, 235));
            c.drawText(langFa ? "▶ نشانم بده" : "▶ SHOW ME", cx + dp(42), cy + dp(16), captionPaint);
        } else {
            tutShowBtn.setEmpty();
        }
        // Auto-play the demo once per step after 6s on it, if a clip exists.
        if (current != lastDrillCurrent) {
            lastDrillCurrent = current;
            stepFocusedAt = System.currentTimeMillis();
        } else if (autoShownStep != current && !tutShowBtn.isEmpty()
                && !GameActivity.isClipShowing()
                && System.currentTimeMillis() - stepFocusedAt > 6000) {
            autoShownStep = current;
            GameActivity.showClip(drillId, lines[current]);
        }
    }

    // ---- Coach chips: state thresholds → one-time text nudges ----
    private void coachTick() {
        // An empty or missing coach string means no match data. Clearing the trackers stops a
        // later match from comparing against this one's infantry or money streak.
        String s = "";
        try { s = GameActivity.nativeGetCoachState(); } catch (Throwable t) {}
        if (s == null || s.isEmpty()) {
            // no coach state — reset match-scoped trackers
            prevInfantry = -1;
            richSince = 0L;
            return;
        }
        String[] f = s.split(":");
        // Anything other than six fields, or a non-integer field, skips the whole poll and leaves
        // the previous values.
        if (f.length != 6) { return; }
        try {
            stMoney = Integer.parseInt(f[0]);
            stPower = Integer.parseInt(f[1]);
            stDozers = Integer.parseInt(f[2]);
            stSupply = Integer.parseInt(f[3]);
            stStructs = Integer.parseInt(f[4]);
            stInfantry = Integer.parseInt(f[5]);
        } catch (NumberFormatException e) { return; }
        // first-battle steps advance from game state
        if (firstBattleActive && !tutorialActive) {
            if (!fbDone[0] && stSupply >= 1) fbComplete(0);
            if (!fbDone[1] && stStructs >= 3 && stPower == 1) fbComplete(1);
            if (!fbDone[2] && stInfantry >= 5) fbComplete(2);
            if (!fbDone[3] && stInfantry >= 10) fbComplete(3);
        }
        if (stPower == 0) maybeChip("power",
                langFa ? "برقت کم آمده — یک نیروگاه دیگر بساز تا همه‌چیز کار کند"
                       : "Low power! Build another Power Plant");
        // Money must stay above 4000 through every coach poll for more than 20 s. The first poll
        // starts the streak and any poll at 4000 or below resets it.
        if (stMoney > 4000) {
            if (richSince == 0L) richSince = System.currentTimeMillis();
            else if (System.currentTimeMillis() - richSince > 20000)
                maybeChip("rich",
                        langFa ? "پولت روی هم جمع شده — خرجش کن: نیرو بساز، ساختمان بزن یا ارتقا بگیر"
                               : "Idle cash — spend it: units, buildings or upgrades");
        } else richSince = 0L;
        // A drop in infantry since the last poll, when the last count was positive, triggers the
        // losses tip. prevInfantry is updated afterwards for the next comparison.
        if (prevInfantry > 0 && stInfantry < prevInfantry) maybeChip("losses",
                langFa ? "نیرو از دست دادی — چند سرباز تازه بساز و این‌بار دسته‌جمعی حمله کن"
                       : "You took losses — train replacements and attack in groups");
        prevInfantry = stInfantry;
    }

    /**
     * Shows each tip key at most once per install: the "coach_" flag is written before the chip
     * appears, and a later call returns early. A new tip replaces any tip on screen.
     */
    private void maybeChip(String key, String text) {
        final Context c = getContext();
        final String k = "coach_" + key;
        if (c.getSharedPreferences("gx", Context.MODE_PRIVATE).getBoolean(k, false)) return;
        c.getSharedPreferences("gx", Context.MODE_PRIVATE).edit().putBoolean(k, true).apply();
        chipText = text;
        chipShownAt = System.currentTimeMillis();
        performHapticFeedback(android.view.HapticFeedbackConstants.CONTEXT_CLICK);
        invalidate();
    }

    /**
     * Duplicates return early. The call that completes the final open step ends the first battle
     * as a success.
     */
    private void fbComplete(int idx) {
        if (fbDone[idx]) return;
        fbDone[idx] = true;
        performHapticFeedback(android.view.HapticFeedbackConstants.CONFIRM);
        invalidate();
        for (boolean b : fbDone) if (!b) return;
        fbFinish(true);
    }

    /**
     * Both success and skip store "firstbattle_done", so the first-battle card never returns. Only
     * success shows the congratulation toast.
     */
    private void fbFinish(boolean success) {
        firstBattleActive = false;
        getContext().getSharedPreferences("gx", Context.MODE_PRIVATE)
                .edit().putBoolean("firstbattle_done", true).apply();
        if (success) Toast.makeText(getContext(),
                langFa ? "آفرین ژنرال — میدان مال توست!" : "Well done, General!",
                Toast.LENGTH_LONG).show();
        invalidate();
    }

    private void drawFirstBattle(Canvas c) {
        final float W = getWidth();
        final String[] lines = langFa ? FB_FA : FB_EN;
        // Current step is the first unfinished one. Nothing is drawn once all five are done.
        int cur = 0;
        while (cur < FB_STEPS && fbDone[cur]) cur++;
        if (cur >= FB_STEPS) return;
        final float cw = Math.min(dp(400), 0.6f * W), ch = dp(74);
        final float cx = (W - cw) / 2f, cy = dp(30);
        fbCardRect.set(cx, cy, cx + cw, cy + ch);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(215, 14, 20, 24));
        c.drawRoundRect(fbCardRect, dp(10), dp(10), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.5f));
        paint.setColor(withAlpha(RIM, 120));
        c.drawRoundRect(fbCardRect, dp(10), dp(10), paint);
        paint.setStrokeWidth(dp(3));
        paint.setColor(withAlpha(ACCENT_RED, 235));
        c.drawLine(cx + dp(10), cy, cx + cw - dp(10), cy, paint);
        captionPaint.setShadowLayer(dp(2), 0, dp(1), 0xFF000000);
        captionPaint.setTextAlign(Paint.Align.CENTER);
        captionPaint.setTextSize(dp(11));
        captionPaint.setFakeBoldText(true);
        captionPaint.setColor(withAlpha(ACCENT_RED, 255));
        c.drawText(langFa ? "نبرد اول" : "FIRST BATTLE", cx + cw / 2f, cy + dp(16), captionPaint);
        captionPaint.setFakeBoldText(false);
        captionPaint.setTextSize(dp(13));
        captionPaint.setColor(GLYPH);
        c.drawText(lines[cur], cx + cw / 2f, cy + dp(37), captionPaint);
        for (int i = 0; i < FB_STEPS; i++) {
            // Five ticks 20 dp apart: (i - 2) × 20 dp gives offsets -40, -20, 0, 20, 40 dp.
            float tx = cx + cw / 2f + (i - (FB_STEPS - 1) / 2f) * dp(20), ty = cy + ch - dp(18);
            if (fbDone[i]) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(withAlpha(ACCENT_RED, 255));
                c.drawCircle(tx, ty, dp(5), paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1.5f));
                paint.setColor(withAlpha(i == cur ? ACCENT_RED : DISABLED, 220));
                c.drawCircle(tx, ty, dp(5), paint);
            }
        }
        // Stored here for the touch handler. The card rect itself also acts as the confirm button
        // for the final step.
        fbSkipBtn.set(cx + cw - dp(64), cy, cx + cw, cy + dp(24));
        captionPaint.setTextSize(dp(10));
        captionPaint.setColor(withAlpha(DISABLED, 230));
        c.drawText(langFa ? "رد کردن" : "SKIP", cx + cw - dp(32), cy + dp(16), captionPaint);
    }

    private void drawCoachChip(Canvas c) {
        if (chipText == null) return;
        // Expiry happens on draw: after 7000 ms the text is cleared and nothing is drawn.
        if (System.currentTimeMillis() - chipShownAt > 7000) { chipText = null; return; }
        captionPaint.setTextSize(dp(13));
        captionPaint.setTextAlign(Paint.Align.CENTER);
        // The chip is the text width plus 14 dp padding on each side, centred horizontally, 96 dp
        // above the control-bar top.
        float tw = captionPaint.measureText(chipText) + dp(28);
        float cx = getWidth() * 0.5f - tw / 2f;
        float cy = controlBarTopPx() - dp(96);
        RectF chipRect = new RectF(cx, cy, cx + tw, cy + dp(34));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(225, 14, 20, 24));
        c.drawRoundRect(chipRect, dp(17), dp(17), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.5f));
        paint.setColor(withAlpha(ACCENT_AMBER, 220));
        c.drawRoundRect(chipRect, dp(17), dp(17), paint);
        captionPaint.setColor(GLYPH);
        captionPaint.setShadowLayer(dp(2), 0, dp(1), 0xFF000000);
        c.drawText(chipText, chipRect.centerX(), chipRect.centerY() + dp(5), captionPaint);
    }

    /**
     * Returns null on any failure, including a missing asset. Every key then falls back to a drawn
     * plate.
     */
    private static Bitmap loadIcon(Context ctx, String path) {
        try (java.io.InputStream in = ctx.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (Throwable t) {
            Log.w("ObteBex", "overlay icon missing: " + path);
            return null;
        }
    }

    /**
     * Converts dp to px with the display density. At density 2.8125, dp(24) is 67.5 px.
     */
    private float dp(float v) { return v * density; }

    /**
     * Falls back when the native call throws (f stays 0) or reports a fraction outside 0.40 to
     * 0.95.
     */
    private float controlBarTopPx() {
        float f = 0f;
        try { f = GameActivity.nativeControlBarTopFrac(); } catch (Throwable t) {}
        if (f < 0.40f || f > 0.95f) f = CONTROLBAR_TOP_FRAC_FALLBACK;
        return getHeight() * f;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutControls();
    }

    /**
     * Positions are proportional to the width, except for dp-sized top-right keys and chips. A
     * 2400 px wide view puts the joystick home at x = 276 px and the X at 1632 px.
     */
    private void layoutControls() {
        final float w = getWidth();
        // Joystick home: 11.5% of the width in from the left edge.
        joyHomeX = 0.115f * w;
        // While a finger holds the stick, the base stays under that finger instead of jumping to
        // the new home.
        if (joyPointerId < 0) joyBaseX = joyHomeX;
        joyKnobX = joyBaseX;
        // Cancel X at 68% of the width; its Y docks to the control bar.
        cancelX = 0.680f * w;
        updateBarDockedPositions();
        // ☰ escape key: top-right, help key below it.
        final float mCX = w - dp(MENU_D) / 2f;
        final float mCY = dp(36) + dp(MENU_D) / 2f;
        menuX = mCX;
        menuY = mCY;
        helpX = mCX;
        helpY = mCY + dp(MENU_D) / 2f + dp(10) + dp(HELP_D) / 2f;
        // options-menu chips: top-left column
        chipW = dp(150);
        chipH = dp(44);
        chipX = dp(24);
        chipY = dp(24);
        // The subtitle chip sits one chip height plus 10 dp below the language chip. The replay
        // chip's Y is worked out in drawLangChip.
        subChipY = chipY + chipH + dp(10);
    }

    /** Docks the joystick home and the X to the control-bar top; true if either moved. */
    private boolean updateBarDockedPositions() {
        // The joystick home sits 54 dp above the bar top (2 dp gap, 36 dp base radius, 16 dp
        // extra). The X is centred 23 dp below the bar top, overlapping the bar.
        final float ctrlTop = controlBarTopPx();
        float newJoyHomeY = ctrlTop - dp(CONTROLBAR_GAP) - dp(JOY_BASE_D) / 2f - dp(16);
        final float newCancelY = ctrlTop - dp(CANCEL_D) / 2f + dp(44);
        boolean changed = false;
        if (joyHomeY != newJoyHomeY) {
            joyHomeY = newJoyHomeY;
            // A resting stick moves with its home. During a hold or a spring-home animation only
            // joyHomeY changes, and the animation then ends at the new value.
            if (joyPointerId < 0 && joyReleaseAt == 0L) {
                joyBaseY = newJoyHomeY;
                joyKnobY = newJoyHomeY;
            }
            changed = true;
        }
        if (cancelY != newCancelY) { cancelY = newCancelY; changed = true; }
        return changed;
    }

    /**
     * Replaces the colour's alpha with a scaled by the idle fade. 0xD8 (216) at alpha 0.55 becomes
     * 118. The int cast truncates.
     */
    private int withAlpha(int color, int a) {
        a = (int) (a * overlayAlpha);
        return (color & 0x00FFFFFF) | (a << 24);
    }

    /** Rounded-square key: dark outline ring + fill + light rim. */
    private void drawRoundPlate(Canvas c, float cx, float cy, float dSize,
            int fill, int fillA, int rim, int rimA) {
        // The corner radius is 24% of the key size. For a 42 dp key that is about 10 dp.
        final float r = dp(dSize) / 2f;
        final float cr = dp(dSize) * BTN_CORNER_FRAC;
        RectF br = new RectF(cx - r, cy - r, cx + r, cy + r);
        // dark outline just outside the rim
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(HALO_W));
        paint.setColor(withAlpha(RIM_SHADOW, 127));
        // Outsets the halo by half the rim width plus half its own width (1.5 + 1 = 2.5 dp), so
        // the dark ring sits just outside the rim. The next inset restores the fill bounds.
        float shRim = dp(RIM_W) / 2f + dp(HALO_W) / 2f;
        br.inset(-shRim, -shRim);
        c.drawRoundRect(br, cr + shRim, cr + shRim, paint);
        br.inset(shRim, shRim);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(withAlpha(fill, fillA));
        c.drawRoundRect(br, cr, cr, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(RIM_W));
        paint.setColor(withAlpha(rim, rimA));
        // A stroke is centred on its path, so insetting by half the rim width keeps the whole rim
        // inside the fill edge.
        float half = dp(RIM_W) / 2f;
        br.inset(half, half);
        c.drawRoundRect(br, cr - half, cr - half, paint);
    }

    /** Round plate: dark outline ring + fill + light outline. */
    private void drawPlate(Canvas c, float cx, float cy, float dSize,
            int fill, int fillA, int rim, int rimA) {
        final float r = dp(dSize) / 2f;
        // dark outline just outside the rim
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(HALO_W));
        paint.setColor(withAlpha(RIM_SHADOW, 127));
        // The halo radius sits half a rim plus half a halo outside the fill edge. The rim circle
        // is drawn half a rim inside it, the same layering as drawRoundPlate.
        c.drawCircle(cx, cy, r + dp(RIM_W) / 2f + dp(HALO_W) / 2f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(withAlpha(fill, fillA));
        c.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(RIM_W));
        paint.setColor(withAlpha(rim, rimA));
        float half = dp(RIM_W) / 2f;
        c.drawCircle(cx, cy, r - half, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The tick ends with the view; it would otherwise keep reposting after the activity is
        // gone.
        ui.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Round caps and joins apply to every line drawn afterwards on the shared paint: ticks, X
        // strokes and menu bars.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        if (inGame) {
            drawJoystick(canvas);
            drawCancel(canvas);
            drawMenu(canvas);
            drawHelp(canvas);
            // Only one step card is drawn: the drill has priority, and the first-battle card waits
            // until the drill is finished or skipped.
            if (tutorialActive) drawTutorial(canvas);
            else if (firstBattleActive) drawFirstBattle(canvas);
            drawCoachChip(canvas);
        }
        if (cinematicActive) drawSkipChip(canvas);
        if (comingSoonPopup) drawComingSoon(canvas);
        if (legalPanel) drawLegal(canvas);
        if (optionsVisible) { drawCaptions(canvas); drawLangChip(canvas); }
    }

    private void drawHelp(Canvas c) {
        // Hidden during the drill. The touch handler likewise ignores the help area while the
        // drill is active.
        if (tutorialActive) return;
        drawRoundPlate(c, helpX, helpY, HELP_D, PLATE, 0xEA, RIM, 0xD8);
        captionPaint.setTextAlign(Paint.Align.CENTER);
        captionPaint.setShadowLayer(dp(2), 0, dp(1), 0xFF000000);
        captionPaint.setFakeBoldText(true);
        captionPaint.setTextSize(dp(22));
        // Text is drawn at 44 dp below the key centre plus 8 dp, roughly centring the glyph's
        // baseline.
        captionPaint.setColor(withAlpha(GLYPH, (int) (overlayAlpha * 0xFF)));
        c.drawText("؟", helpX, helpY + dp(8), captionPaint);
        captionPaint.setFakeBoldText(false);
    }

    /** One-time Persian legal panel (blue, solid). */
    private void drawLegal(Canvas c) {
        // A dark full-screen wash behind a centred panel at most 560 dp or 78% of the width. The
        // panel is modal because any touch-down dismisses it first.
        final float W = getWidth(), H = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(190, 0, 0, 0));
        c.drawRect(0, 0, W, H, paint);
        final float pw = Math.min(dp(560), 0.78f * W), ph = dp(300);
        final float px = (W - pw) / 2f, py = (H - ph) / 2f;
        RectF panel = new RectF(px, py, px + pw, py + ph);
        paint.setColor(GEN_BLUE_FILL);
        c.drawRoundRect(panel, dp(6), dp(6), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2.5f));
        paint.setColor(GEN_BLUE_BORDER);
        c.drawRoundRect(panel, dp(6), dp(6), paint);
        captionPaint.setTextAlign(Paint.Align.CENTER);
        captionPaint.setShadowLayer(dp(2), 0, dp(1), 0xFF000000);
        float ty = py + dp(34);
        for (int i = 0; i < FA_LEGAL.length; i++) {
            String ln = FA_LEGAL[i];
            boolean eng = ln.startsWith("Command");
            boolean copy = ln.startsWith("©");
            captionPaint.setFakeBoldText(i == 0 || copy);
            captionPaint.setTextSize(dp(eng || copy ? 14 : 15));
            captionPaint.setColor(copy ? 0xFFBFD0FF : (eng ? 0xFFBFD0FF : GLYPH));
            c.drawText(ln, px + pw / 2f, ty, captionPaint);
            // Blank rows advance 10 dp, text rows 24 dp, so the nine rows use about 174 dp of the
            // 300 dp panel, leaving room for the button at the bottom.
            ty += ln.isEmpty() ? dp(10) : dp(24);
        }
        captionPaint.setFakeBoldText(false);
        // acknowledge button
        final float bw = dp(120), bh = dp(38);
        legalDismiss.set(px + pw / 2f - bw / 2f, py + ph - dp(48),
                px + pw / 2f + bw / 2f, py + ph - dp(10));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(GEN_BLUE_BORDER);
        c.drawRoundRect(legalDismiss, dp(5), dp(5), paint);
        captionPaint.setTextSize(dp(16));
        captionPaint.setColor(0xFFFFFFFF);
        captionPaint.setFakeBoldText(true);
        c.drawText("تایید", legalDismiss.centerX(), legalDismiss.centerY() + dp(5), captionPaint);
        captionPaint.setFakeBoldText(false);
    }

    /** "coming soon" placeholder popup. */
    private void drawComingSoon(Canvas c) {
        final float W = getWidth(), H = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(150, 0, 0, 0));
        c.drawRect(0, 0, W, H, paint);
        // Panel at most 420 dp or 60% of the width by 150 dp, centred. Any touch-down closes it,
        // so its bounds are only used for drawing.
        final float pw = Math.min(dp(420), 0.6f * W), ph = dp(150);
        final float px = (W - pw) / 2f, py = (H - ph) / 2f;
        comingSoonRect.set(px, py, px + pw, py + ph);
        paint.setColor(GEN_BLUE_FILL);
        c.drawRoundRect(comingSoonRect, dp(6), dp(6), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2.5f));
        paint.setColor(GEN_BLUE_BORDER);
        c.drawRoundRect(comingSoonRect, dp(6), dp(6), paint);
        // A second 1 dp border inset 5 dp gives a double frame. The separate copy keeps
        // comingSoonRect unchanged.
        RectF comingSoonInnerRect = new RectF(comingSoonRect);
        comingSoonInnerRect.inset(dp(5), dp(5));
        paint.setStrokeWidth(dp(1));
        paint.setColor(withAlpha(GEN_BLUE_BORDER, 120));
        c.drawRoundRect(comingSoonInnerRect, dp(4), dp(4), paint);
        captionPaint.setTextAlign(Paint.Align.CENTER);
        captionPaint.setShadowLayer(dp(2), 0, dp(1), 0xFF000000);
        captionPaint.setFakeBoldText(true);
        captionPaint.setTextSize(dp(22));
        captionPaint.setColor(0xFFBFD0FF);
        c.drawText("در دست ساخت", px + pw / 2f, py + dp(48), captionPaint);
        captionPaint.setFakeBoldText(false);
        captionPaint.setTextSize(dp(16));
        captionPaint.setColor(GLYPH);
        c.drawText("عرضه توسط استودیو نمونه", px + pw / 2f, py + dp(85), captionPaint);
        captionPaint.setTextSize(dp(15));
        captionPaint.setColor(withAlpha(GLYPH, 200));
        c.drawText("به زودی …", px + pw / 2f, py + dp(118), captionPaint);
    }

    /** SKIP chip bottom-right over a playing cinematic. */
    private void drawSkipChip(Canvas c) {
        final float W = getWidth(), H = getHeight();
        final float bw = dp(110), bh = dp(40);
        // 110 × 40 dp, 20 dp from the right edge and 44 dp from the bottom. The same rect is the
        // touch target.
        skipBtn.set(W - dp(20) - bw, H - dp(44) - bh, W - dp(20), H - dp(44));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(withAlpha(PLATE, 216));
        c.drawRoundRect(skipBtn, dp(8), dp(8), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(withAlpha(ACCENT_AMBER, 220));
        c.drawRoundRect(skipBtn, dp(8), dp(8), paint);
        captionPaint.setTextAlign(Paint.Align.CENTER);
        captionPaint.setShadowLayer(dp(2), 0, dp(1), 0xFF000000);
        captionPaint.setTextSize(dp(14));
        captionPaint.setFakeBoldText(true);
        captionPaint.setColor(GLYPH);
        c.drawText(langFa ? "رد کردن ⏭" : "SKIP ⏭",
                skipBtn.centerX(), skipBtn.centerY() + dp(5), captionPaint);
        captionPaint.setFakeBoldText(false);
    }

    /** Options-menu chips: language, subtitle size (Persian only) and
     *	  replay tutorial. */
    private void drawLangChip(Canvas c) {
        // Draws the language chip, then the subtitle chip only in Persian, then the replay chip
        // below whichever came last. The touch handler uses the same coordinates.
        final float cr = dp(12);
        RectF chip = new RectF(chipX, chipY, chipX + chipW, chipY + chipH);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(withAlpha(PLATE, 0xEA));
        c.drawRoundRect(chip, cr, cr, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2.5f));
        paint.setColor(withAlpha(langFa ? ACCENT_AMBER : RIM, 0xD8));
        c.drawRoundRect(chip, cr, cr, paint);
        captionPaint.setTextAlign(Paint.Align.CENTER);
        captionPaint.setShadowLayer(dp(2), 0, dp(1), 0xFF000000);
        captionPaint.setTextSize(dp(9));
        captionPaint.setColor(withAlpha(GLYPH, 200));
        c.drawText("زبان / Language", chipX + chipW / 2f, chipY + dp(13), captionPaint);
        captionPaint.setTextSize(dp(15));
        captionPaint.setColor(langFa ? ACCENT_AMBER : GLYPH);
        c.drawText(langFa ? "فارسی" : "English", chipX + chipW / 2f,
                chipY + chipH - dp(9), captionPaint);
        if (langFa) {
            RectF sub = new RectF(chipX, subChipY, chipX + chipW, subChipY + chipH);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(withAlpha(PLATE, 0xEA));
            c.drawRoundRect(sub, cr, cr, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2.5f));
            paint.setColor(withAlpha(RIM, 0xD8));
            c.drawRoundRect(sub, cr, cr, paint);
            captionPaint.setTextSize(dp(9));
            captionPaint.setColor(withAlpha(GLYPH, 200));
            c.drawText("اندازه زیرنویس", chipX + chipW / 2f, subChipY + dp(13), captionPaint);
            captionPaint.setTextSize(dp(15));
            captionPaint.setColor(GLYPH);
            c.drawText(FA_SUB_SIZES[subSizeIdx], chipX + chipW / 2f,
                    subChipY + chipH - dp(9), captionPaint);
        }
        // replay-tutorial chip below the others
        replayChipY = (langFa ? subChipY : chipY) + chipH + dp(10);
        RectF replay = new RectF(chipX, replayChipY, chipX + chipW, replayChipY + chipH);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(withAlpha(PLATE, 0xEA));
        c.drawRoundRect(replay, cr, cr, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2.5f));
        paint.setColor(withAlpha(RIM, 0xD8));
        c.drawRoundRect(replay, cr, cr, paint);
        captionPaint.setTextSize(dp(13));
        captionPaint.setColor(GLYPH);
        c.drawText(langFa ? "تکرار آموزش" : "Replay tutorial",
                chipX + chipW / 2f, replayChipY + chipH / 2f + dp(5), captionPaint);
    }

    /** Translated captions drawn under the options-menu controls. */
    private void drawCaptions(Canvas c) {
        // Caption coordinates are fractions of the view. A control at x = 0.4, w = 0.2 gets its
        // caption centred at 0.5 × W.
        if (captions.isEmpty()) return;
        final float W = getWidth(), H = getHeight();
        captionPaint.setTextAlign(Paint.Align.CENTER);
        captionPaint.setTextSize(dp(13));
        captionPaint.setColor(ACCENT_AMBER);
        captionPaint.setShadowLayer(dp(2), 0, dp(1), 0xFF000000);
        for (Caption cap : captions) {
            float cxp = (cap.x + cap.w / 2f) * W;
            float top = cap.y * H;
            // The baseline is 14 dp under the control. If that would land within 4 dp of the
            // bottom edge, the caption goes 5 dp above the control's top instead.
            float row = (cap.y + cap.h) * H + dp(14);
            if (row > H - dp(4)) row = top - dp(5); // no room below → above
            c.drawText(cap.text, cxp, row, captionPaint);
        }
    }

    private void drawJoystick(Canvas c) {
        // A held stick draws larger and brighter. An idle stick is drawn at 70% of its normal
        // alpha.
        final boolean active = joyPointerId >= 0;
        // Artwork leans a fraction of the knob travel; drawn plate when no art.
        if (icJoy != null) {
            float drawX = joyBaseX + (joyKnobX - joyBaseX) * JOY_ART_LEAN;
            float drawY = joyBaseY + (joyKnobY - joyBaseY) * JOY_ART_LEAN;
            if (active) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                paint.setColor(withAlpha(ACCENT_AMBER, 90));
                c.drawCircle(joyBaseX, joyBaseY, dp(JOY_BASE_D) / 2f + dp(3), paint);
            }
            drawIcon(c, icJoy, drawX, drawY,
                    active ? JOY_BASE_D * 1.03f : JOY_BASE_D,
                    active ? 0xEB : Math.round(0xA5 * JOY_IDLE_ALPHA_MUL),
                    false);
            return;
        }
        drawPlate(c, joyBaseX, joyBaseY, JOY_BASE_D,
                active ? PLATE_PRESSED : PLATE, active ? 0xFF : Math.round(0xEA * JOY_IDLE_ALPHA_MUL),
                RIM, active ? 0xFF : Math.round(0xD8 * JOY_IDLE_ALPHA_MUL));
        final float baseR = dp(JOY_BASE_D) / 2f;
        // 4 compass ticks; flash amber toward the held aim direction
        final float tickIn = baseR - dp(6);
        final float tickOut = tickIn - dp(9);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        // With no knob offset, aim is NaN and no tick lights up. Otherwise each tick within 45° of
        // the drag direction is lit. Screen Y grows downwards, so i = 1 (π/2) is the bottom tick.
        float ddx = joyKnobX - joyBaseX, ddy = joyKnobY - joyBaseY;
        double aim = (ddx == 0f && ddy == 0f) ? Double.NaN
                : Math.atan2(ddy, ddx);
        for (int i = 0; i < 4; i++) {
            double a = i * (Math.PI / 2);
            boolean hot = !Double.isNaN(aim)
                    && Math.abs(angleDelta(aim, a)) < Math.PI / 4;
            paint.setColor(withAlpha(GLYPH, hot ? 0xE5 : 0x66));
            float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
            c.drawLine(joyBaseX + cos * tickOut, joyBaseY + sin * tickOut,
                    joyBaseX + cos * tickIn, joyBaseY + sin * tickIn, paint);
        }
        // glossy ball: dark-glass base + bright highlight
        final float knobR = dp(JOY_KNOB_D) / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(withAlpha(KNOB_DARK, 0xFF));
        c.drawCircle(joyKnobX, joyKnobY, knobR, paint);
        paint.setColor(withAlpha(KNOB_MID, 0xFF));
        c.drawCircle(joyKnobX, joyKnobY, knobR * 0.78f, paint);
        paint.setColor(withAlpha(KNOB_LIGHT, 0xFF));
        c.drawCircle(joyKnobX - knobR * 0.14f, joyKnobY - knobR * 0.14f,
                knobR * 0.42f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(withAlpha(KNOB_RIM, 0xFF));
        c.drawCircle(joyKnobX, joyKnobY, knobR - dp(2) / 2f, paint);
    }

    /** X button: live while something is selected or cancellable
     *	  (nativeHasCancellableState), greyed out otherwise. */
    private void drawCancel(Canvas c) {
        final boolean active = cancelPointerId >= 0;
        if (icCancel != null) {
            // Pressed shrinks the key to 92%. Alpha is full with a selection, 0xFF/0xD7 when
            // cancellable (pressed/idle), otherwise 0x5F and greyscale.
            float size = active ? CANCEL_D * 0.92f : CANCEL_D;
            int alpha = hasSelection ? 0xFF
                    : cancelEnabled ? (active ? 0xFF : 0xD7) : 0x5F;
            drawIcon(c, icCancel, cancelX, cancelY, size, alpha,
                    !hasSelection && !cancelEnabled);
            if (hasSelection) {
                // red tint over the icon while units are selected
                final float half = dp(size) / 2f;
                // The red silhouette is drawn at 0xAF over the normal icon, and the filter is
                // cleared afterwards because iconPaint is shared.
                iconPaint.setAlpha((int) (0xAF * overlayAlpha));
                iconPaint.setColorFilter(RED_TINT);
                c.drawBitmap(icCancel, null, new RectF(
                        cancelX - half, cancelY - half,
                        cancelX + half, cancelY + half), iconPaint);
                iconPaint.setColorFilter(null);
            }
            return;
        }
        // Without artwork, the same states set the rim colour, rim alpha, fill alpha and X-stroke
        // colour instead.
        int ring = (hasSelection || cancelEnabled) ? ACCENT_RED : DISABLED;
        int ringA = hasSelection ? 0xFF
                : cancelEnabled ? (active ? 0xFF : 0xD8) : 0x8C;
        drawRoundPlate(c, cancelX, cancelY, CANCEL_D,
                active ? PLATE_PRESSED : PLATE,
                (!hasSelection && !cancelEnabled) ? 0x72 : (active ? 0xFF : 0xEA),
                ring, ringA);
        // X glyph
        float r = dp(24) / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(3.5f));
        paint.setColor(withAlpha((cancelEnabled || hasSelection)
                ? GLYPH : DISABLED, (cancelEnabled || hasSelection)
                ? 0xFF : 0x8C));
        c.drawLine(cancelX - r, cancelY - r, cancelX + r, cancelY + r, paint);
        c.drawLine(cancelX + r, cancelY - r, cancelX - r, cancelY + r, paint);
    }

    private void drawMenu(Canvas c) {
        final boolean active = menuPointerId >= 0;
        if (icMenu != null) {
            // amber ring while the pause menu is open
            if (menuOpen) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2.5f));
                paint.setColor(withAlpha(ACCENT_AMBER, 200));
                float pad = dp(MENU_D) / 2f + dp(2);
                c.drawRoundRect(new RectF(menuX - pad, menuY - pad,
                        menuX + pad, menuY + pad), dp(12), dp(12), paint);
            }
            // Full alpha while pressed or while the pause menu is open, 0xD7 otherwise. Pressing
            // shrinks the key to 92%.
            float size = active ? MENU_D * 0.92f : MENU_D;
            drawIcon(c, icMenu, menuX, menuY, size,
                    !active && !menuOpen ? 0xD7 : 0xFF, false);
            return;
        }
        drawRoundPlate(c, menuX, menuY, MENU_D,
                active || menuOpen ? PLATE_PRESSED : PLATE,
                active || menuOpen ? 0xFF : 0xEA,
                menuOpen ? ACCENT_AMBER : RIM,
                active || menuOpen ? 0xFF : 0xD8);
        // Three 24 dp bars spaced 9 dp apart around the key centre, at i = -1, 0 and 1.
        float barHalf = dp(24) / 2f;
        float gap = dp(9);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(3));
        paint.setColor(withAlpha(GLYPH, 0xFF));
        for (int i = -1; i <= 1; i++) {
            float y = menuY + i * gap;
            c.drawLine(menuX - barHalf, y, menuX + barHalf, y, paint);
        }
    }

    /**
     * capD is a diameter, so the radius is half of it. The test includes the circle's edge and
     * compares squared distances, with no square root.
     */
    private boolean inCircle(float x, float y, float cx, float cy, float capD) {
        float dx = x - cx, dy = y - cy, r = dp(capD) / 2f;
        return dx * dx + dy * dy <= r * r;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Uses the pointer that caused this action. For ACTION_MOVE this is pointer 0, so moves
        // look up the joystick pointer by id.
        final int action = ev.getActionMasked();
        final int idx = ev.getActionIndex();
        final int pid = ev.getPointerId(idx);
        final float x = ev.getX(idx), y = ev.getY(idx);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Any finger down or up resets the idle timer and brings the overlay back to full
                // strength.
                noteTouch();
                // Checks run in priority order: modal panels first, then the cinematic skip, help,
                // cards, option chips, and finally the game keys. The first match consumes the
                // touch.
                if (legalPanel) {
                    legalPanel = false;
                    getContext().getSharedPreferences("gx", Context.MODE_PRIVATE)
                            .edit().putBoolean("legal_shown", true).apply();
                    performHapticFeedback(android.view.HapticFeedbackConstants.CONTEXT_CLICK);
                    invalidate();
                    return true;
                }
                if (comingSoonPopup) {
                    comingSoonPopup = false;
                    invalidate();
                    return true;
                }
                // A touch outside the skip chip during a cinematic falls through to the checks
                // below.
                if (cinematicActive && skipBtn.contains(x, y)) {
                    GameActivity.nativeSkipCinematic();
                    performHapticFeedback(android.view.HapticFeedbackConstants.CONTEXT_CLICK);
                    return true;
                }
                // ? button replays the drill
                if (inGame && !tutorialActive && inCircle(x, y, helpX, helpY, HELP_CAP_D)) {
                    // tutorialReplay has already set tutorialActive. The drill card replaces any
                    // first-battle card from the next frame on.
                    tutorialReplay();
                    tutorialActive = true;
                    performHapticFeedback(android.view.HapticFeedbackConstants.CONTEXT_CLICK);
                    invalidate();
                    return true;
                }
                // ---- tutorial card buttons ----
                if (tutorialActive && inGame && action == MotionEvent.ACTION_DOWN) {
                    if (tutSkipBtn.contains(x, y)) {
                        GameActivity.hideClip();
                        tutorialFinish();
                        return true;
                    }
                    if (!tutShowBtn.isEmpty() && tutShowBtn.contains(x, y)) {
                        final int cur = drillCurrent();
                        // The step index is capped at the last entry, so the text lookup cannot go
                        // out of range.
                        GameActivity.showClip("drill_" + cur, (langFa ? DRILL_FA : DRILL_EN)
                                [Math.min(cur, TUT_STEPS - 1)]);
                        return true;
                    }
                }
                // ---- first battle: card tap confirms the last step once
                //      the others are done ----
                if (!tutorialActive && firstBattleActive && inGame
                        && action == MotionEvent.ACTION_DOWN) {
                    // Skip ends the first battle without a toast. Tapping the card only completes
                    // step 4 once steps 0 to 3 are done, and is consumed either way.
                    if (fbSkipBtn.contains(x, y)) { fbFinish(false); return true; }
                    if (fbCardRect.contains(x, y)) {
                        if (fbDone[0] && fbDone[1] && fbDone[2] && fbDone[3]) fbComplete(4);
                        return true;
                    }
                }
                // Language chip: a tap toggles and persists the language.
                if (optionsVisible && !inGame
                        && x >= chipX && x <= chipX + chipW
                        && y >= chipY && y <= chipY + chipH) {
                    // The new value is saved through setLanguage, and the toast says the game must
                    // be restarted. Only the overlay's own text switches right away.
                    langFa = !langFa;
                    GameActivity.setLanguage(getContext(),
                            langFa ? "persian" : "english");
                    performHapticFeedback(android.view.HapticFeedbackConstants.CONTEXT_CLICK);
                    Toast.makeText(getContext(),
                            "برای اعمال تغییر، بازی را ببند و دوباره باز کن",
                            Toast.LENGTH_LONG).show();
                    invalidate();
                    return true;
                }
                // subtitle size chip (Persian only)
                if (optionsVisible && !inGame && langFa
                        && x >= chipX && x <= chipX + chipW
                        && y >= subChipY && y <= subChipY + chipH) {
                    // Cycles 0, 1, 2, 0. The chip is hit-testable only in Persian mode because it
                    // is only drawn then.
                    subSizeIdx = (subSizeIdx + 1) % 3;
                    GameActivity.setSubtitleSizeIndex(getContext(), subSizeIdx);
                    performHapticFeedback(android.view.HapticFeedbackConstants.CONTEXT_CLICK);
                    Toast.makeText(getContext(),
                            "برای اعمال تغییر، بازی را ببند و دوباره باز کن",
                            Toast.LENGTH_SHORT).show();
                    invalidate();
                    return true;
                }
                // Replay tutorial chip: re-arms the drill for the next battle.
                if (optionsVisible && !inGame
                        && x >= chipX && x <= chipX + chipW
                        && y >= replayChipY && y <= replayChipY + chipH) {
                    // Re-arms the drill out of game. It appears the next time gameplay starts, as
                    // the toast says.
                    tutorialReplay();
                    performHapticFeedback(android.view.HapticFeedbackConstants.CONTEXT_CLICK);
                    Toast.makeText(getContext(),
                            langFa ? "آموزش در نبرد بعدی نمایش داده می‌شود"
                                   : "Drill will show in your next battle",
                            Toast.LENGTH_SHORT).show();
                    return true;
                }
                // Out of game, unmatched touches return false so they are not consumed.
                if (!inGame) return false;
                // The base jumps to the touch point, clamped to its allowed zone, with the knob
                // centred. Any running spring-home is cancelled. The scroll vector is set only on
                // later moves.
                if (joyPointerId < 0 && inCircle(x, y, joyBaseX, joyBaseY, JOY_CAPTURE_R * 2)) {
                    joyPointerId = pid;
                    // base jumps to the touch, clamped to its zone
                    joyBaseX = clampJoyX(x);
                    joyBaseY = clampJoyY(y);
                    joyKnobX = joyBaseX;
                    joyKnobY = joyBaseY;
                    joyReleaseAt = 0;
                    joyEngagedAt = System.currentTimeMillis();
                    // no scroll yet; the drag sets it
                    performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK);
                    invalidate();
                    return true;
                }
                // The X and menu keys only record their pointer on down. Their action fires on
                // release, inside the capture circle.
                if (cancelPointerId < 0 && inCircle(x, y, cancelX, cancelY, CANCEL_CAP_D)) {
                    cancelPointerId = pid;
                    invalidate();
                    return true;
                }
                if (menuPointerId < 0 && inCircle(x, y, menuX, menuY, MENU_CAP_D)) {
                    menuPointerId = pid;
                    invalidate();
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE:
                if (joyPointerId >= 0) {
                    int mi = ev.findPointerIndex(joyPointerId);
                    if (mi >= 0) {
                        updateKnob(ev.getX(mi), ev.getY(mi));
                        invalidate();
                    }
                }
                // Moves stay consumed while any key is held, even when only the X or menu key
                // moves.
                return joyPointerId >= 0 || cancelPointerId >= 0 || menuPointerId >= 0;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                noteTouch();
                final boolean cancel = action == MotionEvent.ACTION_CANCEL;
                boolean consumed = false;
            // Releasing the joystick always zeroes the native scroll vector. Without that the
            // camera would keep moving after the finger lifts. A cancelled gesture releases every
            // held key, whichever pointer holds it.
            if (pid == joyPointerId || (cancel && joyPointerId >= 0)) {
                // holding the joystick over 1.6s completes the hold drill
                if (tutorialActive && joyEngagedAt > 0 &&
                        System.currentTimeMillis() - joyEngagedAt > 1600) drillComplete(4);
                // Clearing the engage time stops a later release from completing the hold step
                // again.
                joyEngagedAt = 0;
                GameActivity.nativeSetScrollVector(0f, 0f);
                joyPointerId = -1;
                // spring back home (animated in tick)
                joyReleaseFromX = joyBaseX; joyReleaseFromY = joyBaseY;
                joyReleaseAt = System.currentTimeMillis();
                performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK);
                consumed = true;
            }
            if (pid == cancelPointerId || (cancel && cancelPointerId >= 0)) {
                // Sends cancel only if the finger lifts within 28 dp of the X centre. Releasing
                // the X also completes the drill's last step.
                if (!cancel && inCircle(x, y, cancelX, cancelY, CANCEL_CAP_D)) {
                    GameActivity.nativeSendCancel();
                    performHapticFeedback(android.view.HapticFeedbackConstants.CONTEXT_CLICK);
                    if (tutorialActive) drillComplete(5);
                }
                cancelPointerId = -1;
                consumed = true;
            }
            if (pid == menuPointerId || (cancel && menuPointerId >= 0)) {
                // menu key sends Escape
                // Same release rule as the X: lifting outside the capture circle, or a cancelled
                // gesture, sends no Escape.
                if (!cancel && inCircle(x, y, menuX, menuY, MENU_CAP_D)) {
                    GameActivity.nativeSendEscape();
                    performHapticFeedback(android.view.HapticFeedbackConstants.CONTEXT_CLICK);
                }
                menuPointerId = -1;
                consumed = true;
            }
            // Unrelated fingers lifting still redraw, but return false, so the event is not
            // consumed.
            invalidate();
            return consumed;
            }
            default:
                return false;
        }
    }

    /** Keeps the joystick base on screen, in the lower half and above the control bar. */
    private float clampJoyX(float cx) {
        final float r = dp(JOY_BASE_D) / 2f;
        // Keeps the base at least 12 dp plus its radius from the left and right edges.
        return Math.max(dp(12) + r, Math.min(cx, getWidth() - dp(12) - r));
    }

    private float clampJoyY(float cy) {
        final float h = getHeight();
        final float r = dp(JOY_BASE_D) / 2f;
        float ctrlTop = controlBarTopPx();
        // The lower bound is the larger of a 12 dp margin and half the height. The upper bound
        // keeps the base bottom 8 dp above the bar. With a 1080 px height, density 2.8125 and bar
        // top 799.2, this gives 540 to 675.45 px.
        float lo = Math.max(r + dp(12), h * JOY_TOP_LIMIT_FRAC);
        float hi = ctrlTop - dp(8) - r;
        return Math.max(lo, Math.min(cy, hi));
    }

    private void updateKnob(float tx, float ty) {
        float dx = tx - joyBaseX, dy = ty - joyBaseY;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        float maxTravel = dp(JOY_TRAVEL);
        // Deflection is clamped to the travel circle. The knob stays on the rim in the drag
        // direction.
        if (len > maxTravel && len > 0f) {
            dx = dx / len * maxTravel;
            dy = dy / len * maxTravel;
            len = maxTravel;
        }
        joyKnobX = joyBaseX + dx;
        joyKnobY = joyBaseY + dy;
        float t = maxTravel > 0f ? len / maxTravel : 0f;
        // The normalised deflection t is remapped past the dead zone and then raised to the 1.4
        // power. For t = 0.56, (0.44 / 0.88)^1.4 ≈ 0.38. The sent vector is the unit direction
        // times this value, so its length is at most 1.
        float m = t <= DEADZONE ? 0f : (t - DEADZONE) / (1f - DEADZONE);
        m = (float) Math.pow(m, CURVE_EXP);
        float out = len > 0 ? m / len : 0f;
        GameActivity.nativeSetScrollVector(dx * out, dy * out);
    }

    /** Any touch cancels the idle fade. */
    private void noteTouch() {
        lastTouchAt = System.currentTimeMillis();
        // Snaps to full alpha at once instead of easing up, so a touch gives immediate feedback.
        if (overlayAlpha < 1f) {
            overlayAlpha = 1f;
        }
    }

    /**
     * One translated caption placed under an options control, in view-size fractions as parsed
     * from the overlay string.
     */
    private static final class Caption {
        final String text;
        final float x, y, w, h;
        Caption(String text, float x, float y, float w, float h) {
            this.text = text; this.x = x; this.y = y; this.w = w; this.h = h;
        }
    }

    /** Wakes the overlay from its idle fade for touches handled elsewhere. */
    public void notifyExternalTouch() { noteTouch(); }

    /**
     * Returns the last pause-menu state seen by the tick, so it can lag native state by up to one
     * tick.
     */
    public boolean isMenuOnlyMode() { return menuOpen; }

    /**
     * Wraps the difference into the range -π to π. For 350° against 10° it returns -20° (in
     * radians), so ticks near the 0/2π seam compare correctly.
     */
    private static double angleDelta(double a, double b) {
        double d = a - b;
        while (d > Math.PI) d -= 2 * Math.PI;
        while (d < -Math.PI) d += 2 * Math.PI;
        return d;
    }
}
