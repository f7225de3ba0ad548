/*
 * Shows a centred right-to-left notice card on a full-screen background during boot and forwards
 * to the next activity once. onCreate records the NOTICE phase with the telemetry session, builds
 * the view tree in code and schedules a timeout. A tap, onPause or that timeout all funnel into
 * proceed, and only the first call launches the next activity. That activity's class name comes
 * from this activity's manifest meta-data through resolveNext, with GameActivity as the default.
 */
package me.obtebex.zh;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.obtebex.zh.telemetry.core.GxSession;
import me.obtebex.zh.telemetry.core.Phase;
import me.obtebex.zh.telemetry.term.TerminationDetector;

/**
 * Notice card shown during boot. Tapping anywhere, leaving the screen, or waiting
 * {@link #AUTO_ADVANCE_MS} forwards to the next activity.
 */
public class NoticeActivity extends Activity {

    /**
     * Meta-data key read by resolveNext; its value must be a fully qualified class name, because
     * it is passed straight to Intent.setClassName.
     */
    private static final String META_NEXT = "me.obtebex.zh.NEXT_ACTIVITY";
    private static final int CARD_FILL   = 0xFF0C1A33;
    private static final int CARD_BORDER = 0xFF4A6BC8;
    private static final int BODY_TEXT   = 0xFFF2F5F6;
    private static final int LATIN_TEXT  = 0xFFBFD0FF;

    /** Auto-advance after this much inactivity. */
    private static final long AUTO_ADVANCE_MS = 5000;

    /**
     * Set by the first proceed call and never cleared. finish() later triggers onPause, which
     * calls proceed again, and this flag turns that call into a no-op.
     */
    private boolean forwarded = false;
    /**
     * Bound to the main looper, so the timeout runs proceed on the UI thread like the click
     * listener does.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so that removeCallbacks in proceed cancels exactly the Runnable that
     * was posted; a fresh lambda would not match it.
     */
    private final Runnable timeout = this::proceed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GxSession.get().phase(Phase.NOTICE);
        BootChrome.applyImmersive(this);
        BootChrome.applyStageOpen(this);

        // Converts the dp sizes below into pixels; at density 2.75 the 20 dp padding becomes (int)
        // 55.0 = 55 px.
        float density = getResources().getDisplayMetrics().density;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BootChrome.bootBg());
        /* tap anywhere forwards */
        root.setOnClickListener(v -> proceed());

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        // Lays the card's children out right-to-left to suit the RTL text in each line.
        card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int pad = (int) (20 * density);
        card.setPadding(pad, pad, pad, pad);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(CARD_FILL);
        // Truncation can produce a zero-width border on low-density screens; at density 0.5, 1.5 *
        // 0.5 = 0.75 casts to 0, so Math.max clamps it to 1 px.
        cardBg.setStroke(Math.max(1, (int) (1.5f * density)), CARD_BORDER);
        cardBg.setCornerRadius(14 * density);
        card.setBackground(cardBg);

        card.addView(line("این نسخه\u0654 موبایل از بازی", BODY_TEXT, 16, density));
        card.addView(line("Command & Conquer: Generals — Zero Hour", LATIN_TEXT, 16, density));
        card.addView(line(
                "به\u200cطور کامل و اختصاصی توسط تیم استودیو نمونه\n"
              + "بازسازی و بومی\u200cسازی شده است.", BODY_TEXT, 16, density));
        card.addView(gap(density));
        card.addView(line(
                "هرگونه کپی\u200cبرداری، انتشار مجدد یا استفاده\u0654 تجاری\n"
              + "بدون مجوز کتبی، پیگرد قانونی و قضایی در پی دارد.", BODY_TEXT, 14, density));
        card.addView(gap(density));
        card.addView(line("© استودیو نمونه — تمامی حقوق محفوظ است.", LATIN_TEXT, 14, density));

        // The card wraps its text and is centred in the root, with 32 dp margins keeping it clear
        // of the screen edges.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        int margin = (int) (32 * density);
        lp.setMargins(margin, margin, margin, margin);
        root.addView(card, lp);

        /* Hint at the bottom of the screen. */
        TextView hint = new TextView(this);
        hint.setText("برای ادامه لمس کنید");
        hint.setTextColor(0x99BFD0FF);   /* latin tint at ~60% */
        hint.setTextSize(13);
        hint.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Pinned to the bottom edge, independent of the card, and raised 28 dp by the bottom
        // margin.
        hp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        hp.bottomMargin = (int) (28 * density);
        root.addView(hint, hp);

        setContentView(root);

        /* Advance on its own after a delay. */
        ui.postDelayed(timeout, AUTO_ADVANCE_MS);
    }

    /**
     * Builds one centred RTL text block; the size is in sp (the setTextSize default), lines are
     * spaced at 1.15× and there is 3 dp of padding above and below.
     */
    private TextView line(String text, int color, float sp, float density) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(color);
        t.setTextSize(sp);
        t.setGravity(Gravity.CENTER);
        t.setTextDirection(View.TEXT_DIRECTION_RTL);
        t.setLineSpacing(0, 1.15f);
        int p = (int) (3 * density);
        t.setPadding(0, p, 0, p);
        return t;
    }

    /** Vertical spacer between paragraphs. */
    private View gap(float density) {
        // Uses LinearLayout.LayoutParams because the spacer is added to the vertical card; the 10
        // dp height is its only effect.
        View v = new View(this);
        v.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (10 * density)));
        return v;
    }

    /**
     * Marks the app as backgrounded, publishes frames and flushes the session without blocking,
     * then forwards. After an earlier forward, the proceed call here returns at once.
     */
    @Override
    protected void onPause() {
        super.onPause();
        TerminationDetector.setForeground(false);
        TerminationDetector.publishFrames();
        GxSession.get().flushAsync();
        proceed();   /* leaving the screen forwards as well */
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the foreground flag that onPause clears.
        TerminationDetector.setForeground(true);
    }

    /**
     * synchronized together with the flag ensures only one caller ever builds and starts the next
     * activity. The pending timeout is removed first so it cannot fire after forwarding.
     */
    private synchronized void proceed() {
        if (forwarded) return;
        forwarded = true;
        ui.removeCallbacks(timeout);
        Intent next = new Intent();
        next.setClassName(this, resolveNext());
        next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Hands both this activity's launch intent and the new intent to BootChrome before the
        // launch, so anything it adds is included when the activity starts.
        BootChrome.forwardLaunchIntent(getIntent(), next);
        startActivity(next, BootChrome.stageAnimOptions(this));
        finish();
        BootChrome.applyStageClose(this);
    }

    /** Next activity from this activity's meta-data, or GameActivity when unset. */
    private String resolveNext() {
        try {
            android.content.pm.ActivityInfo ai = getPackageManager().getActivityInfo(
                    getComponentName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                String v = ai.metaData.getString(META_NEXT);
                if (v != null && !v.isEmpty()) return v;
            }
        } catch (Throwable ignored) {}
        return "me.obtebex.zh.GameActivity";
    }

    /** Re-applies immersive mode whenever the window regains focus. */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) BootChrome.applyImmersive(this);
    }
}
