/*
 * Replaces the platform AlertDialog layout with a self-drawn panel that is sized to fit the host
 * game window. The Builder overrides the standard setters only to record title, message, custom
 * view, items, buttons and cancel settings in its own fields. create() hands the whole Builder to
 * PanelDialog, whose onCreate reads those fields and builds a vertical layout: an optional
 * heading, one body, and a row of action buttons. The body is the custom view if one is set,
 * otherwise the item list, otherwise a scrolling message. Width and maximum height come from
 * availableBounds(), which is recomputed on start, on every layout of the host decor view and on
 * configuration changes. Static helpers supply the shared text styling, backgrounds and click
 * sound.
 */
package me.obtebex.zh;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class NexusGameDialog {
  /**
   * Used as the border colour of default panels; GOLD tints headings, check marks, sliders and the
   * pressed or focused border, and TEXT is the enabled text colour in text().
   */
  private static final int EDGE = -13329441;
  private static final int TEXT = -1708558;
  private static final int GOLD = -1914240;

  /**
   * Each setter returns this Builder without calling super, so the base AlertDialog.Builder never
   * sees the values, and PanelDialog reads these private fields directly through spec.
   */
  static final class Builder extends AlertDialog.Builder {
    private CharSequence title;
    private CharSequence message;
    private CharSequence[] items;
    /**
     * A value of -1 means no row starts checked; it is only read when single is true.
     */
    private int checked = -1;
    private boolean single = false;
    private boolean cancelable = true;
    private DialogInterface.OnClickListener itemClick;
    private DialogInterface.OnCancelListener cancel;
    private View content;
    /**
     * A LinkedHashMap keeps the buttons in the order their kinds were first set. Setting the same
     * kind again replaces its label but keeps its position.
     */
    private final LinkedHashMap<Integer, CharSequence> labels = new LinkedHashMap<>();
    private final Map<Integer, DialogInterface.OnClickListener> clicks = new HashMap<>();

    Builder(Context context) { super(context, android.R.style.Theme_Material_Dialog_Alert); }

    @Override
    public Builder setTitle(CharSequence value) { title = value; return this; }
    @Override public Builder setTitle(int value) { return setTitle(getContext().getText(value)); }
    @Override public Builder setMessage(CharSequence value) { message = value; return this; }
    @Override public Builder setMessage(int value) { return setMessage(getContext().getText(value)); }
    @Override public Builder setView(View value) { content = value; return this; }
    @Override
    public Builder setItems(CharSequence[] values, DialogInterface.OnClickListener listener) {
      items = values; itemClick = listener; single = false; return this;
    }
    @Override
    public Builder setSingleChoiceItems(CharSequence[] values, int checkedItem,
        DialogInterface.OnClickListener listener) {
      // Marks the list as single-choice. Clicks then update checked instead of dismissing the
      // dialog.
      items = values; checked = checkedItem; itemClick = listener; single = true; return this;
    }
    /**
     * which is one of the DialogInterface.BUTTON_* constants and later becomes the key passed back
     * to the click listener and to getButton().
     */
    private Builder add(int which, CharSequence text, DialogInterface.OnClickListener listener) {
      labels.put(which, text); clicks.put(which, listener); return this;
    }
    @Override
    public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
      return add(DialogInterface.BUTTON_POSITIVE, text, listener);
    }
    @Override
    public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
      return add(DialogInterface.BUTTON_NEGATIVE, text, listener);
    }
    @Override
    public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
      return add(DialogInterface.BUTTON_NEUTRAL, text, listener);
    }
    @Override public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
      return setPositiveButton(getContext().getText(text), listener);
    }
    @Override public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
      return setNegativeButton(getContext().getText(text), listener);
    }
    @Override public Builder setNeutralButton(int text, DialogInterface.OnClickListener listener) {
      return setNeutralButton(getContext().getText(text), listener);
    }
    @Override public Builder setCancelable(boolean value) { cancelable = value; return this; }
    @Override public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
      cancel = listener; return this;
    }

    @Override
    public AlertDialog create() {
      // Only the cancel settings are applied here. Title, items and buttons are read from this
      // Builder later, when PanelDialog.onCreate runs.
      PanelDialog dialog = new PanelDialog(this);
      dialog.setCancelable(cancelable);
      dialog.setOnCancelListener(cancel);
      return dialog;
    }

    @Override
    public AlertDialog show() {
      AlertDialog dialog = create();
      dialog.show();
      return dialog;
    }
  }

  private static final class PanelDialog extends AlertDialog {
    private final NexusGameDialog.Builder spec;
    private final Map<Integer, Button> buttons = new HashMap<>();
    private ListView list;
    private View panelRoot;
    private View boundsHost;
    /**
     * Registered on the host decor view in onStart and removed in onStop, so the panel is re-sized
     * on every host layout only while the dialog is started.
     */
    private final View.OnLayoutChangeListener boundsListener =
        (view, l, t, r, b, ol, ot, or, ob) -> updatePanelBounds();
    PanelDialog(NexusGameDialog.Builder value) {
      super(value.getContext(), android.R.style.Theme_Material_Dialog_Alert);
      spec = value;
    }

    /**
     * Falls back to the full display size when there is no GameActivity host or its decor view has
     * not been laid out yet (zero width or height). Otherwise it returns the decor view's
     * on-screen rectangle, clipped to the visible display frame and, on API 28 and above, to the
     * cutout safe area. Rect.intersect leaves the rectangle unchanged when the two areas do not
     * overlap.
     */
    private Rect availableBounds() {
      Context context = getContext();
      Rect rect = new Rect(0, 0,
          context.getResources().getDisplayMetrics().widthPixels,
          context.getResources().getDisplayMetrics().heightPixels);
      GameActivity game = gameHost();
      if (game == null) return rect;
      View decorView = game.getWindow().getDecorView();
      if (decorView.getWidth() <= 0 || decorView.getHeight() <= 0) return rect;
      int[] decorPosition = new int[2];
      decorView.getLocationOnScreen(decorPosition);
      rect.set(decorPosition[0], decorPosition[1],
          decorPosition[0] + decorView.getWidth(), decorPosition[1] + decorView.getHeight());
      Rect visibleFrame = new Rect();
      decorView.getWindowVisibleDisplayFrame(visibleFrame);
      if (!visibleFrame.isEmpty()) rect.intersect(visibleFrame);
      if (Build.VERSION.SDK_INT >= 28) {
        WindowInsets insets = decorView.getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        if (cutout != null) {
          rect.intersect(decorPosition[0] + cutout.getSafeInsetLeft(),
              decorPosition[1] + cutout.getSafeInsetTop(),
              decorPosition[0] + decorView.getWidth() - cutout.getSafeInsetRight(),
              decorPosition[1] + decorView.getHeight() - cutout.getSafeInsetBottom());
        }
      }
      return rect;
    }

    /**
     * Width is the available width minus 28dp, capped at 440dp for plain dialogs and 680dp when a
     * custom view is set. Example at density 2 with 1000px available: 1000-56=944, capped to 880
     * without a view and kept at 944 with one. The value never drops below 1.
     */
    private void updatePanelBounds() {
      Window window = getWindow();
      if (window == null) return;
      Rect bounds = availableBounds();
      int width = Math.max(1, Math.min(bounds.width() - dp(getContext(), 28), dp(getContext(),
          spec.content == null ? 440 : 680)));
      // Skips setLayout when the width is unchanged, so repeated host layout callbacks do not
      // re-apply the window attributes. The requestLayout below makes onMeasure re-read the height
      // limit.
      if (window.getAttributes().width != width) window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
      if (panelRoot != null) panelRoot.requestLayout();
    }

    @Override
    protected void onStart() {
      super.onStart();
      // Resolves the host each time the dialog starts; onStop clears boundsHost so the listener is
      // removed only once.
      GameActivity game = gameHost();
      boundsHost = game == null ? null : game.getWindow().getDecorView();
      if (boundsHost != null) boundsHost.addOnLayoutChangeListener(boundsListener);
      updatePanelBounds();
    }

    /**
     * Unwraps ContextWrapper layers until a GameActivity is found. The base == context check stops
     * a wrapper that returns itself from looping forever. The method returns null when the chain
     * ends in a non-wrapper context.
     */
    private GameActivity gameHost() {
      Context context = spec.getContext();
      while (context instanceof ContextWrapper) {
        if (context instanceof GameActivity) return (GameActivity)context;
        Context base = ((ContextWrapper)context).getBaseContext();
        if (base == context) break;
        context = base;
      }
      return null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      GameActivity game = gameHost();
      // Tells the game whenever this dialog gains or loses window focus; onStop sends a final
      // false in case no focus-loss event arrived first.
      if (game != null) game.nexusDialogFocus(this, hasFocus);
    }

    @Override
    protected void onStop() {
      if (boundsHost != null) {
        boundsHost.removeOnLayoutChangeListener(boundsListener);
        boundsHost = null;
      }
      GameActivity game = gameHost();
      if (game != null) game.nexusDialogFocus(this, false);
      super.onStop();
    }

    /**
     * Returns null for a kind that was never set, and for every kind before onCreate has filled
     * the map.
     */
    @Override public Button getButton(int which) { return buttons.get(which); }
    /**
     * Non-null only when the dialog was built with items and no custom view.
     */
    @Override public ListView getListView() { return list; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Context context = getContext();
      LinearLayout root = new LinearLayout(context) {
        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
          super.onConfigurationChanged(newConfig);
          // Posted rather than run inline, so the bounds are read after the new configuration has
          // been applied to the layout.
          post(PanelDialog.this::updatePanelBounds);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
          // Caps the panel at the available height minus 24dp. Example at density 2 with 720px
          // available: 720-48=672, and the parent's limit is used instead when it is smaller. A
          // WebView body gets EXACTLY so the panel fills that height and its zero-height, weighted
          // body receives the space. Every other body gets AT_MOST, so the panel wraps its
          // content.
          int maximumHeight = availableBounds().height() - dp(context, 24);
          int requestedHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
              ? maximumHeight : Math.min(maximumHeight, MeasureSpec.getSize(heightMeasureSpec));
          int heightMode = spec.content instanceof WebView
              ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST;
          super.onMeasure(widthMeasureSpec,
              MeasureSpec.makeMeasureSpec(Math.max(1, requestedHeight), heightMode));
        }
      };
      panelRoot = root;
      // The panel frame stays left-to-right; only the body and the text direction follow
      // NexusLocale.rtl() through arabic().
      root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
      root.setOrientation(LinearLayout.VERTICAL);
      root.setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 12));
      root.setBackground(panel(-1777592806, -1777592806, EDGE));

      if (spec.title != null) {
        TextView heading = new TextView(context);
        text(heading, true);
        heading.setText(spec.title);
        heading.setTextColor(GOLD);
        heading.setTextSize(20);
        heading.setPadding(dp(context, 12), dp(context, 6), dp(context, 12), dp(context, 12));
        root.addView(heading, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      }

      View body;
      if (spec.content != null) {
        body = spec.content;
        body.setLayoutDirection(arabic(context) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        // Identity-based, so views are matched by reference and not by their equals(). Each view
        // is styled at most once, however often layout runs.
        Set<View> styled = Collections.newSetFromMap(new IdentityHashMap<>());
        styleContent(body, styled);
        // Views added after the first pass are styled on later layouts.
        body.getViewTreeObserver().addOnGlobalLayoutListener(
            () -> styleContent(spec.content, styled));
      } else if (spec.items != null) {
        list = new ListView(context) {
          @Override public void playSoundEffect(int soundConstant) { clickSound(this, soundConstant); }
        };
        // The transparent divider with a 7dp height leaves gaps between the bordered rows.
        list.setDivider(new ColorDrawable(0));
        list.setDividerHeight(dp(context, 7));
        list.setPadding(dp(context, 2), dp(context, 3), dp(context, 2), dp(context, 3));
        list.setClipToPadding(true);
        list.setChoiceMode(spec.single ? AbsListView.CHOICE_MODE_SINGLE : AbsListView.CHOICE_MODE_NONE);
        list.setAdapter(new BaseAdapter() {
          @Override public int getCount() { return spec.items.length; }
          @Override public Object getItem(int position) { return spec.items[position]; }
          @Override public long getItemId(int position) { return position; }
          @Override
          public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row only when it is a CheckedTextView and restyles it fully each
            // time, because a recycled row may carry an earlier position's text and checked state.
            CheckedTextView row = convertView instanceof CheckedTextView
                ? (CheckedTextView) convertView : new CheckedTextView(context);
            text(row, true);
            row.setText(spec.items[position]);
            row.setTextSize(18);
            row.setBackground(button());
            row.setPadding(dp(context, 20), dp(context, 10), dp(context, 20), dp(context, 10));
            row.setMinHeight(dp(context, 50));
            if (spec.single) {
              row.setCheckMarkDrawable(android.R.drawable.btn_radio);
              row.setCheckMarkTintList(ColorStateList.valueOf(GOLD));
            }
            row.setChecked(spec.single && position == spec.checked);
            return row;
          }
        });
        // In single-choice mode the dialog stays open and spec.checked tracks the selection, so
        // rebinding the rows shows the new choice. Otherwise the dialog dismisses before the item
        // listener runs. Either way the listener receives this dialog and the row position.
        list.setOnItemClickListener((parent, view, position, id) -> {
          if (spec.single) {
            spec.checked = position;
            list.setItemChecked(position, true);
          } else {
            dismiss();
          }
          if (spec.itemClick != null) spec.itemClick.onClick(this, position);
        });
        // Applies the initial selection from setSingleChoiceItems. An index outside the rows is
        // not checked here.
        if (spec.single && spec.checked >= 0) list.setItemChecked(spec.checked, true);
        body = list;
      } else {
        TextView message = new TextView(context);
        text(message, false);
        message.setText(spec.message);
        message.setTextSize(17);
        message.setPadding(
            dp(context, 10), dp(context, 10), dp(context, 10), dp(context, 10));
        ScrollView scroll = new ScrollView(context);
        scroll.addView(message);
        body = scroll;
      }
      // A WebView gets zero height plus weight 1 so it takes exactly the leftover height. Other
      // bodies wrap their content, and the weight lets them shrink under the AT_MOST limit.
      int bodyHeight = body instanceof WebView ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
      root.addView(body, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, bodyHeight, 1));

      if (!spec.labels.isEmpty()) {
        LinearLayout actions = new LinearLayout(context);
        actions.setGravity(Gravity.CENTER);
        actions.setPadding(0, dp(context, 12), 0, 0);
        // Width 0 with weight 1 makes every button the same width.
        for (Map.Entry<Integer, CharSequence> slot : spec.labels.entrySet()) {
          int which = slot.getKey();
          Button action = action(context, slot.getValue());
          buttons.put(which, action);
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
              0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
          params.setMargins(dp(context, 3), 0, dp(context, 3), 0);
          actions.addView(action, params);
          // The stored listener runs first and the dialog dismisses afterwards, even when no
          // listener was given.
          action.setOnClickListener(view -> {
            DialogInterface.OnClickListener listener = spec.clicks.get(which);
            if (listener != null) listener.onClick(this, which);
            dismiss();
          });
        }
        root.addView(actions, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      }

      setContentView(root);
      Window window = getWindow();
      if (window != null) {
        // The transparent window background and zero decor padding let the panel drawable form the
        // whole visible frame, and the cleared dim keeps the game visible behind it.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.getDecorView().setPadding(0, 0, 0, 0);
        updatePanelBounds();
        window.setGravity(Gravity.CENTER);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setDimAmount(0f);
        // The legacy flags hide the system bars on older releases. From API 30 the insets
        // controller also hides them, and they reappear only transiently after a swipe.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        if (Build.VERSION.SDK_INT >= 30 && window.getInsetsController() != null) {
          window.getInsetsController().setSystemBarsBehavior(
              WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
          window.getInsetsController().hide(WindowInsets.Type.systemBars());
        }
      }
    }
  }

  /**
   * Recursion into children runs even for views already in styled, so new children added under an
   * existing group are still reached on later layout passes. Plain buttons get centred text and
   * the button background, and edit fields get their own panel. Other text views, check boxes and
   * switches included, keep any padding larger than 6dp by 4dp. CompoundButton and SeekBar
   * controls also get GOLD tints.
   */
  private static void styleContent(View view, Set<View> styled) {
    if (styled.add(view)) {
      Context context = view.getContext();
      if (view instanceof TextView) {
        TextView text = (TextView) view;
        boolean button = view instanceof Button;
        text(text, button && !(view instanceof CompoundButton));
        if (button && !(view instanceof CompoundButton)) {
          text.setAllCaps(false);
          text.setBackground(button());
          text.setMinHeight(dp(context, 46));
          text.setPadding(dp(context, 10), dp(context, 6), dp(context, 10), dp(context, 6));
        } else if (view instanceof EditText) {
          text.setBackground(panel(1712068128, 1711803925, EDGE));
          text.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
        } else {
          text.setPadding(Math.max(text.getPaddingLeft(), dp(context, 6)),
              Math.max(text.getPaddingTop(), dp(context, 4)),
              Math.max(text.getPaddingRight(), dp(context, 6)),
              Math.max(text.getPaddingBottom(), dp(context, 4)));
        }
      }
      if (view instanceof CompoundButton) {
        ((CompoundButton) view).setButtonTintList(ColorStateList.valueOf(GOLD));
      }
      if (view instanceof SeekBar) {
        SeekBar slider = (SeekBar) view;
        slider.setProgressTintList(ColorStateList.valueOf(GOLD));
        slider.setThumbTintList(ColorStateList.valueOf(GOLD));
      }
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) {
        styleContent(group.getChildAt(index), styled);
      }
    }
  }

  /**
   * Rounds to the nearest pixel; for example 14dp at density 2.625 gives 36.75, which becomes 37.
   */
  private static int dp(Context context, int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  /**
   * Just forwards to NexusLocale.rtl(); the context argument is not used.
   */
  private static boolean arabic(Context context) {
    return NexusLocale.rtl();
  }

  /**
   * Replaces the platform click sound: callers override playSoundEffect without calling super, so
   * only the native settings click plays. It plays only for CLICK effects on enabled views that
   * have sound effects turned on.
   */
  private static void clickSound(View view, int soundConstant) {
    if (soundConstant == SoundEffectConstants.CLICK && view.isEnabled()
        && view.isSoundEffectsEnabled()) GameActivity.nativeSettingsClick();
  }

  /**
   * Button whose click sound is sent through clickSound to the game's native click instead of the
   * system sound.
   */
  static class SoundButton extends Button {
    SoundButton(Context context) { super(context); }
    @Override public void playSoundEffect(int soundConstant) { clickSound(this, soundConstant); }
  }

  /**
   * CheckBox with the same click-sound routing as SoundButton.
   */
  static class SoundCheckBox extends CheckBox {
    SoundCheckBox(Context context) { super(context); }
    @Override public void playSoundEffect(int soundConstant) { clickSound(this, soundConstant); }
  }

  /**
   * Top-to-bottom two-colour gradient with square corners. The stroke width is 2 raw pixels, not
   * dp.
   */
  private static GradientDrawable panel(int start, int end, int edge) {
    GradientDrawable drawable = new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM, new int[]{start, end});
    drawable.setStroke(2, edge);
    drawable.setCornerRadius(0);
    return drawable;
  }

  /**
   * A StateListDrawable uses the first state that matches, so disabled wins over pressed, and
   * pressed wins over checked or focused. The empty state set must stay last as the fallback.
   */
  private static StateListDrawable button() {
    StateListDrawable drawable = new StateListDrawable();
    drawable.addState(new int[]{-android.R.attr.state_enabled},
        panel(1712791592, 1712330525, -12365732));
    drawable.addState(new int[]{android.R.attr.state_pressed},
        panel(1713655410, 1712597831, GOLD));
    drawable.addState(new int[]{android.R.attr.state_checked},
        panel(1713455978, 1712597054, GOLD));
    drawable.addState(new int[]{android.R.attr.state_focused},
        panel(1713455978, 1712597054, GOLD));
    drawable.addState(new int[0],
        panel(1712595244, 1711869719, EDGE));
    return drawable;
  }

  /**
   * Alignment follows the NexusLocale.rtl() direction: centred text ignores it, while other text
   * is placed right or left and centred vertically. Disabled views get the first colour in the
   * list, and every other state gets TEXT.
   */
  private static void text(TextView view, boolean centered) {
    Context context = view.getContext();
    view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    view.setIncludeFontPadding(true);
    boolean rtl = arabic(context);
    view.setTextDirection(rtl ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
    view.setTextAlignment(centered ? View.TEXT_ALIGNMENT_CENTER : View.TEXT_ALIGNMENT_GRAVITY);
    view.setGravity(centered ? Gravity.CENTER : ((rtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL));
    view.setTextColor(new ColorStateList(new int[][]{
        new int[]{-android.R.attr.state_enabled}, new int[0]},
        new int[]{-8154981, TEXT}));
  }

  private static Button action(Context context, CharSequence label) {
    SoundButton action = new SoundButton(context);
    action.setText(label);
    text(action, true);
    action.setAllCaps(false);
    action.setTextSize(17);
    // Both the TextView and the View minimum widths are cleared, so the equal weights alone decide
    // each button's width.
    action.setMinWidth(0);
    action.setMinimumWidth(0);
    action.setMinHeight(dp(context, 48));
    action.setMinimumHeight(dp(context, 48));
    action.setPadding(dp(context, 14), dp(context, 8), dp(context, 14), dp(context, 8));
    action.setBackground(button());
    return action;
  }
}
