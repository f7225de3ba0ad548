package me.obtebex.zh;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

/**
 * Modal card in the boot screens' style, drawn in its own window so that it sits over a
 * SurfaceView (the promo, the game) as well. A button closes the card, then runs its action; the
 * dismiss callback runs once, whatever closed the card.
 */
public final class GxCard {

    private static final String TAG = "GxCard";

    private static final int CARD_FILL = 0xFF0C1A33;
    private static final int CARD_BORDER = 0xFF4A6BC8;
    private static final int BODY_TEXT = 0xFFF2F5F6;
    private static final int BUTTON_FILL = 0xFF16305C;

    private GxCard() {}

    /**
     * A card with up to two buttons; a null label leaves its button out. When cancelable, back
     * and a tap on the scrim close it and run {@code cancel}. Returns whether the card was shown.
     */
    public static boolean show(Activity host, String title, String body,
                               String yesLabel, Runnable yes, String noLabel, Runnable no,
                               Runnable cancel, Runnable onDismiss, boolean cancelable,
                               int scrimColor) {
        return open(host, title, body, null, 0, yesLabel, null, yes, noLabel, no, cancel,
                onDismiss, cancelable, scrimColor);
    }

    /**
     * A card with a text field (at most {@code maxLen} characters); send hands over the typed
     * text, which may be empty. Not cancelable: one of the two buttons closes it.
     */
    public static boolean showWithInput(Activity host, String title, String body, String hint,
                                        String sendLabel, Consumer<String> send,
                                        String noLabel, Runnable no, int maxLen, int scrimColor) {
        return open(host, title, body, hint, maxLen, sendLabel, send, null, noLabel, no, null,
                null, false, scrimColor);
    }

    private static boolean open(Activity host, String title, String body, String hint, int maxLen,
                                String yesLabel, Consumer<String> send, Runnable yes,
                                String noLabel, Runnable no, Runnable cancel, Runnable onDismiss,
                                boolean cancelable, int scrimColor) {
        if (host == null || host.isFinishing() || host.isDestroyed()) return false;
        try {
            float d = host.getResources().getDisplayMetrics().density;
            Dialog dialog = new Dialog(host);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            FrameLayout scrim = new FrameLayout(host);
            scrim.setBackgroundColor(scrimColor);

            LinearLayout card = new LinearLayout(host);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER);
            card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            int pad = (int) (18 * d);
            card.setPadding(pad, pad, pad, pad);
            card.setBackground(rounded(CARD_FILL, 14 * d, d));
            // Taps on the card itself never reach the scrim.
            card.setClickable(true);

            if (title != null) card.addView(line(host, title, BODY_TEXT, 18, d));
            if (body != null) card.addView(line(host, body, BODY_TEXT, 15, d));

            final EditText input;
            if (hint != null) {
                input = new EditText(host);
                input.setHint(hint);
                input.setHintTextColor(0x99BFD0FF);
                input.setTextColor(BODY_TEXT);
                input.setTextSize(14);
                input.setTextDirection(View.TEXT_DIRECTION_RTL);
                input.setMinLines(2);
                input.setGravity(Gravity.TOP | Gravity.START);
                if (maxLen > 0) input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLen) });
                input.setBackground(rounded(0xFF081226, 8 * d, d));
                int ip = (int) (8 * d);
                input.setPadding(ip, ip, ip, ip);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                lp.topMargin = (int) (10 * d);
                card.addView(input, lp);
            } else {
                input = null;
            }

            LinearLayout buttons = new LinearLayout(host);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            buttons.setGravity(Gravity.CENTER);
            if (yesLabel != null) {
                buttons.addView(button(host, yesLabel, d, () -> {
                    dialog.dismiss();
                    if (send != null) send.accept(input != null ? input.getText().toString() : "");
                    if (yes != null) yes.run();
                }));
            }
            if (noLabel != null) {
                buttons.addView(button(host, noLabel, d, () -> {
                    dialog.dismiss();
                    if (no != null) no.run();
                }));
            }
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
            bp.topMargin = (int) (14 * d);
            bp.gravity = Gravity.CENTER_HORIZONTAL;
            card.addView(buttons, bp);

            int margin = (int) (24 * d);
            int cardW = Math.min(host.getResources().getDisplayMetrics().widthPixels - margin * 2,
                    (int) (520 * d));
            FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(cardW, -2);
            cp.gravity = Gravity.CENTER;
            scrim.addView(card, cp);

            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(false);
            if (cancelable) scrim.setOnClickListener(v -> dialog.cancel());
            if (cancel != null) dialog.setOnCancelListener(x -> cancel.run());
            if (onDismiss != null) dialog.setOnDismissListener(x -> onDismiss.run());
            dialog.setContentView(scrim);

            Window w = dialog.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                w.setDimAmount(0f);
                BootChrome.applyImmersive(w);
            }
            dialog.show();
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "card could not be shown", t);
            return false;
        }
    }

    private static GradientDrawable rounded(int fill, float radius, float d) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(fill);
        // Never thinner than 1 px, as on the boot cards.
        bg.setStroke(Math.max(1, (int) (1.5f * d)), CARD_BORDER);
        bg.setCornerRadius(radius);
        return bg;
    }

    private static TextView line(Activity host, String text, int color, float sp, float d) {
        TextView tv = new TextView(host);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setTextSize(sp);
        tv.setGravity(Gravity.CENTER);
        tv.setTextDirection(View.TEXT_DIRECTION_RTL);
        tv.setLineSpacing(0, 1.12f);
        int ip = (int) (4 * d);
        tv.setPadding(0, ip, 0, ip);
        return tv;
    }

    private static TextView button(Activity host, String label, float d, Runnable action) {
        TextView b = line(host, label, BODY_TEXT, 15, d);
        b.setBackground(rounded(BUTTON_FILL, 10 * d, d));
        b.setPadding((int) (26 * d), (int) (8 * d), (int) (26 * d), (int) (8 * d));
        b.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        int m = (int) (6 * d);
        lp.setMargins(m, 0, m, 0);
        b.setLayoutParams(lp);
        return b;
    }
}
