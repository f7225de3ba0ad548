package me.obtebex.zh;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import me.obtebex.zh.telemetry.core.GxSession;
import me.obtebex.zh.telemetry.core.Phase;
import me.obtebex.zh.telemetry.net.GxUploader;
import me.obtebex.zh.telemetry.probe.BuildAsset;
import me.obtebex.zh.telemetry.probe.GxProbe;
import me.obtebex.zh.telemetry.term.ProblemReporter;
import me.obtebex.zh.telemetry.term.TerminationDetector;

/**
 * Opening promo.
 *
 * Plays a short intro on a SurfaceView, then forwards to the next screen. Any
 * asset or playback trouble forwards straight through, and a hard timeout
 * forwards regardless. A device refused by the Vulkan gate gets a refusal
 * screen instead.
 */
public class SplashActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Tag shared by every log line from this screen.
     */
    private static final String TAG = "ObteBexSplash";

    private static final int LATIN_TEXT = 0xFFBFD0FF;

    private static final int WARN_TEXT = 0xFFFFC24A;

    /** Manifest meta-data naming the screen that follows the promo. */
    private static final String META_NEXT = "me.obtebex.zh.NEXT_ACTIVITY";

    private static final String PROMO_ASSET = "promo/intro.mp4";
    private static final long HARD_TIMEOUT_MS = 20_000;

    /**
     * Set just before the next screen starts; every later proceed() call then does nothing, so
     * completion, error, timeout and onPause can all call it.
     */
    private boolean forwarded = false;
    private boolean refused = false;   // Vulkan gate refused — the refusal screen holds here
    private boolean ratingUp = false;
    /**
     * While ratingUp or reportUp is true a card owns the screen and proceed() returns at once; the
     * card's own action clears the flag and calls proceed() again.
     */
    private boolean reportUp = false;
    private long gateDeadline;         // the decision is never held past this
    private MediaPlayer player;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable, so removeCallbacks(timeout) cancels exactly the hard timeout posted in
     * surfaceCreated.
     */
    private final Runnable timeout = this::proceed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Telemetry first, at the earliest possible moment.
        GxSession.get().init(this);
        TerminationDetector.install(this);
        GxProbe.attach(this);
        BuildAsset.attach(this);
        GxSession.get().phase(Phase.SPLASH);

        // Vulkan probe off the UI thread; proceed() reads its verdict.
        VulkanGate.start();
        // The 2,500 ms budget starts here, before the layout work below, so that time counts
        // against it too.
        gateDeadline = SystemClock.uptimeMillis() + VulkanGate.WAIT_BUDGET_MS;

        StoreUpdate.maybeCheck(this);

        // Locked to landscape from the very first frame.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        BootChrome.applyImmersive(this);
        BootChrome.applyStageOpen(this);

        SurfaceView view = new SurfaceView(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BootChrome.bootBg());   // one colour, every surface
        root.addView(view, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        // Playback waits for surfaceCreated, because the player needs an existing surface to draw
        // on.
        view.getHolder().addCallback(this);

        ProblemReporter.attach(this);
        TerminationDetector.sweepPrevious(this);
        GxUploader.onLaunch(this);

        StoreRating.noteLaunch(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TerminationDetector.setForeground(true);
        offerReport();
    }

    /**
     * Offer a pending problem report once; proceed() holds while the card is up. The sweep that
     * marks it pending runs in the background and seldom ends before onResume, so proceed() asks
     * again before it forwards.
     */
    private void offerReport() {
        // Skipped once refused, so the refusal screen is not covered. reportUp keeps a second card
        // from opening while one is showing.
        if (!refused && !reportUp && ProblemReporter.pending(this) != null) {
            reportUp = true;
            GxCard.showWithInput(this,
                    "\uD83D\uDE15 بازی درست اجرا نشد!",
                    "اگر مشکلی دیدید، برامون بنویسید تا بررسی کنیم و برای رفعش تلاش کنیم. \uD83D\uDEE0\uFE0F",
                    "مثلاً: «صفحه سیاه بود و چیزی نمایش داده نمی‌شد.»",
                    "\uD83D\uDCE4 ارسال",
                    msg -> { ProblemReporter.send(this, msg); reportUp = false; proceed(); },
                    "بی‌خیال",
                    () -> { ProblemReporter.clear(this); reportUp = false; proceed(); },
                    300, 0xB0000000);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        AssetFileDescriptor afd = null;
        try {
            // A surface made again (after the app went to the background) replaces the earlier
            // player, which is released first.
            releasePlayer();
            // openFd throws for a compressed or absent asset; the catch below then forwards at
            // once.
            afd = getAssets().openFd(PROMO_ASSET);
            player = new MediaPlayer();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // Closing is safe once setDataSource has returned, because the player holds its own
            // reference to the data.
            afd.close();
            player.setDisplay(holder);
            player.setOnCompletionListener(mp -> proceed());
            // Returning true marks the error handled, so the completion listener does not fire as
            // well.
            player.setOnErrorListener((mp, what, extra) -> { proceed(); return true; });
            // start() runs only after asynchronous preparation ends; calling it earlier would be
            // an illegal-state error.
            player.setOnPreparedListener(MediaPlayer::start);
            player.prepareAsync();
            // The hard timeout is armed only when playback was set up; the failure path forwards
            // straight away.
            ui.postDelayed(timeout, HARD_TIMEOUT_MS);
        } catch (Throwable t) {
            Log.w(TAG, "no promo (" + PROMO_ASSET + "), skipping", t);
            if (afd != null) try { afd.close(); } catch (java.io.IOException ignored) {}
            proceed();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) { }

    @Override
    protected void onPause() {
        super.onPause();
        TerminationDetector.setForeground(false);
        TerminationDetector.publishFrames();
        GxSession.get().flushAsync();
        proceed();   // leaving the screen forwards as well
    }

    /**
     * Synchronized because it is called from the timeout, the player callbacks, lifecycle methods
     * and card actions.
     */
    private synchronized void proceed() {
        // A card owns the screen; its actions call proceed() again.
        if (ratingUp || reportUp) return;
        if (!forwarded && !refused) {
            // The Vulkan gate answers now if the probe has; a probe still running
            // gets until gateDeadline, after which an unknown verdict passes.
            VulkanGate.Verdict verdict = VulkanGate.peek();
            long now = SystemClock.uptimeMillis();
            if (verdict == null && now < gateDeadline) {
                // Polls every 50 ms. A call at 800 ms with no verdict retries about 34 times, then
                // passes at 2,500 ms with no verdict.
                ui.postDelayed(this::proceed, 50);
                return;
            }
            // Only a verdict the probe actually produced is reported; an unknown one is neither
            // reported nor logged.
            if (verdict != null) VulkanGate.report(verdict);
            if (verdict != null && !verdict.pass()) {
                refused = true;
                // The timeout is cancelled so it cannot forward away from the refusal screen;
                // refused also keeps onPause from forwarding.
                ui.removeCallbacks(timeout);
                releasePlayer();
                Log.w(TAG, "GPU gate refused: " + verdict);
                showRefusal(verdict);
                return;
            }
            if (verdict != null) {
                Log.i(TAG, "GPU gate: " + verdict + " (lib=" + VulkanGate.libraryLoaded() + ")");
            }
            offerReport();
            if (reportUp) return;
            // Set before startActivity, so a second call to proceed() cannot launch the next
            // screen twice.
            forwarded = true;
            ui.removeCallbacks(timeout);
            releasePlayer();
            // Target the next screen by class name.
            Intent go = new Intent();
            go.setClassName(this, resolveNext());
            // CLEAR_TOP drops any activities above an existing copy of the target, so there is no
            // duplicate on the back stack.
            go.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Pass the launch intent along to the next screen.
            BootChrome.forwardLaunchIntent(getIntent(), go);
            startActivity(go, BootChrome.stageAnimOptions(this));
            finish();
            // Called after finish(), so the closing transition replaces this screen's default exit
            // animation.
            BootChrome.applyStageClose(this);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // release() can throw if the player is in a bad state; the field is cleared either
            // way.
            try { player.release(); } catch (Throwable ignored) { }
            player = null;
        }
    }

    /** Refusal screen naming the GPU and its Vulkan level. */
    private void showRefusal(VulkanGate.Verdict v) {
        float d = getResources().getDisplayMetrics().density;
        // The refusal replaces the promo view.
        FrameLayout full = new FrameLayout(this);
        full.setBackgroundColor(BootChrome.bootBg());

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int pad = (int) (14 * d);
        card.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(CARD_FILL);
        // The stroke is never thinner than 1 px; at density 0.5, (int)(0.75) would give 0.
        bg.setStroke(Math.max(1, (int) (1.5f * d)), CARD_BORDER);
        bg.setCornerRadius(14 * d);
        card.setBackground(bg);

        card.addView(line("این دستگاه پشتیبانی نمی‌شود", WARN_TEXT, 18, d));
        card.addView(gap(d));
        card.addView(line(
                "no_timeline".equals(v.reason)
                        ? "درایور گرافیکی این دستگاه یکی از قابلیت‌های لازم\n"
                        + "(timeline semaphore) را ندارد و بازی روی آن اجرا نمی‌شود."
                        : "پردازنده\u0654 گرافیکی این دستگاه از Vulkan 1.1 پشتیبانی\n"
                        + "نمی‌کند و بازی روی آن اجرا نمی‌شود.",
                BODY_TEXT, 15, d));
        card.addView(gap(d));
        card.addView(line(v.gpu + "  —  Vulkan " + v.api, LATIN_TEXT, 14, d));
        card.addView(gap(d));
        card.addView(line(
                "اگر به‌روزرسانی نرم‌افزار برای دستگاه شما منتشر شده،\n"
                + "نصب آن ممکن است درایور گرافیکی را ارتقا دهد.",
                BODY_TEXT, 13, d));

        TextView exit = line("خروج  ·  Exit", BODY_TEXT, 15, d);
        GradientDrawable exitBg = new GradientDrawable();
        exitBg.setColor(0xFF16305C);
        exitBg.setStroke(Math.max(1, (int) (1.5f * d)), CARD_BORDER);
        exitBg.setCornerRadius(10 * d);
        exit.setBackground(exitBg);
        exit.setPadding((int) (30 * d), (int) (8 * d), (int) (30 * d), (int) (8 * d));
        exit.setOnClickListener(x -> quit());
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ep.topMargin = (int) (16 * d);
        ep.gravity = Gravity.CENTER_HORIZONTAL;
        card.addView(exit, ep);

        // Scrollable so the card is never cut off on a short screen.
        int margin = (int) (24 * d);
        // Worked example: 1080 px wide at density 2.625 gives margin 63, and min(1080 - 126, 1470)
        // = 954 px.
        int cardW = Math.min(getResources().getDisplayMetrics().widthPixels - margin * 2,
                (int) (560 * d));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        FrameLayout centering = new FrameLayout(this);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(cardW,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.gravity = Gravity.CENTER;
        cp.setMargins(margin, margin, margin, margin);
        centering.addView(card, cp);
        scroll.addView(centering, new FrameLayout.LayoutParams(-1, -2));
        full.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        // Replaces the promo layout; the SurfaceView is detached and its surface destroyed.
        setContentView(full);
    }

    /** The refusal card's exit: flush telemetry (bounded wait), then close the
     *  app and its task. */
    private void quit() {
        // The wait is capped at 750 ms, and any failure is ignored, so the exit always goes ahead.
        try { GxSession.get().flushBlocking(750); }
        catch (Throwable ignored) { }
        finishAndRemoveTask();
    }

    private TextView line(String text, int color, float sp, float d) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setTextSize(sp);
        tv.setGravity(Gravity.CENTER);
        tv.setTextDirection(View.TEXT_DIRECTION_RTL);
        tv.setLineSpacing(0, 1.12f);
        int ip = (int) (3 * d);
        tv.setPadding(0, ip, 0, ip);
        return tv;
    }

    private View gap(float d) {
        View spacer = new View(this);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(-1, (int) (8 * d)));
        return spacer;
    }

    private static final int CARD_FILL = 0xFF0C1A33;
    private static final int CARD_BORDER = 0xFF4A6BC8;
    private static final int BODY_TEXT = 0xFFF2F5F6;

    private String resolveNext() {
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(
                    getComponentName(), PackageManager.GET_META_DATA);
            // A missing, empty or unreadable meta-data entry falls back to the class name below.
            String cls = info.metaData != null ? info.metaData.getString(META_NEXT) : null;
            if (cls != null && !cls.isEmpty()) return cls;
        } catch (Throwable ignored) { }
        return "me.obtebex.zh.GameActivity";
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is applied again whenever focus returns, because the system bars can show
        // again while focus is away.
        if (hasFocus) BootChrome.applyImmersive(this);
    }
}
