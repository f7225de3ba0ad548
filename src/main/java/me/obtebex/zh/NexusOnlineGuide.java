package me.obtebex.zh;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Strictly local guide rendered from a packaged HTML template, with scripts and network loads disabled. */
final class NexusOnlineGuide {
    private final GameActivity host;
    private WebView web;
    private AlertDialog panel;
    private AlertDialog notes;
    /**
     * Run after the panel is dismissed; dispose clears it so it cannot fire.
     */
    private Runnable returnToSettings;
    /**
     * Set by dispose before it dismisses, so the panel's dismiss listener skips returnToSettings;
     * show resets it for the next opening.
     */
    private boolean disposing;
    NexusOnlineGuide(GameActivity host) { this.host = host; }

    /**
     * Converts density-independent units to pixels, rounding to nearest; for example 170 at
     * density 2.75 gives 467.5, which becomes 468.
     */
    private int dp(int value) {
        return Math.round(value * host.getResources().getDisplayMetrics().density);
    }

    /**
     * Prefixes the key with "online_" and passes the bracketed key, for example "[title]", as the
     * second argument to NexusLocale.token.
     */
    static String t(String key) { return NexusLocale.token("online_" + key, "[" + key + "]"); }

    /**
     * "&" must be replaced first, or the "&" inside "&lt;" and the others would be escaped again
     * into "&amp;lt;".
     */
    private static String escape(String raw) {
        // Both quote kinds are escaped as well, so a value can also sit inside a quoted attribute.
        return raw.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Only placeholders of lower-case letters, digits and underscores match; other brace text is
     * copied unchanged by appendTail. The key "direction" is not looked up but becomes "rtl" or
     * "ltr" from the locale. For example "<html dir={{direction}}>{{title}}" becomes "<html
     * dir=ltr>" followed by the escaped value of t("title").
     */
    static String render(String template) {
        Matcher matcher = Pattern.compile("\\{\\{([a-z0-9_]+)\\}\\}").matcher(template);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = key.equals("direction") ? (NexusLocale.rtl() ? "rtl" : "ltr") : t(key);
            // quoteReplacement stops "$" and "\" in translated text from being read as group
            // references by appendReplacement.
            matcher.appendReplacement(out, Matcher.quoteReplacement(escape(value)));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    void show(Runnable returnToSettings) {
        // A second call while a panel is open, or while the activity is finishing, does nothing,
        // so panels never stack.
        if (panel != null || host.isFinishing()) return;
        disposing = false;
        this.returnToSettings = returnToSettings;
        String html;
        try (InputStream input = host.getAssets().open("online-guide/guide.html");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            for (int read; (read = input.read(chunk)) != -1; ) output.write(chunk, 0, read);
            // Decoding happens once after the whole asset is read, so a multi-byte UTF-8 character
            // is never split across two 4096-byte chunks.
            html = render(new String(output.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Missing packaged online guide", e);
        }

        web = new WebView(host) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                // The height is capped at screen height minus 170dp, but never below 80dp. For
                // example, a 2400px screen at density 3 gives 2400 - 510 = 1890. An UNSPECIFIED
                // parent gets the full cap, any other gets the smaller of the cap and its size,
                // and the result is always passed as EXACTLY.
                int maximum = Math.max(dp(80), host.getResources().getDisplayMetrics().heightPixels - dp(170));
                int height = View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.UNSPECIFIED
                    ? maximum : Math.min(maximum, View.MeasureSpec.getSize(heightSpec));
                super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            }
        };
        web.setBackgroundColor(0xFF0C161A);
        web.getSettings().setJavaScriptEnabled(false);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setBlockNetworkLoads(true);
        web.getSettings().setSaveFormData(false);
        // Follows the system font scale but never shrinks below 100%; fontScale 1.3 gives 130, and
        // 0.85 gives 100.
        web.getSettings().setTextZoom(Math.max(100, Math.round(host.getResources().getConfiguration().fontScale * 100f)));
        web.setWebViewClient(new WebViewClient() {
            // Both overloads route to navigate, which always returns true, so the WebView itself
            // never loads a tapped link.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return navigate(request.getUrl());
            }
            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return navigate(Uri.parse(url));
            }
            // Every resource request the page makes is answered with an empty text/plain body, so
            // images, styles or other files the template references are not fetched.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            }
        });
        // The base URL is under the reserved .invalid domain, so relative links resolve to
        // addresses that never match allowed.
        web.loadDataWithBaseURL("https://online-guide.invalid/", html, "text/html", "UTF-8", null);
        panel = new NexusGameDialog.Builder(host).setTitle(t("title")).setView(web)
            .setNegativeButton(t("back"), null).create();
        // Closes notes first, and clears panel before destroying the WebView. The WebView is
        // detached from its parent before destroy, and the field is nulled so a later show builds
        // a fresh one. returnToSettings runs only when not disposing and the activity is still
        // alive.
        panel.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                if (notes != null) { notes.dismiss(); notes = null; }
                panel = null;
                if (web != null) {
                    ViewGroup parent = (ViewGroup) web.getParent();
                    if (parent != null) parent.removeView(web);
                    web.destroy();
                    web = null;
                }
                if (!disposing && !host.isFinishing() && !host.isDestroyed() && NexusOnlineGuide.this.returnToSettings != null) {
                    NexusOnlineGuide.this.returnToSettings.run();
                }
            }
        });
        panel.show();
        // Added after show, once the dialog window exists. The width is screen width minus 28dp,
        // capped at 680dp; for example, 1080px at density 3 gives min(996, 2040) = 996. setLayout
        // is called only when the width differs, since it triggers another layout pass and would
        // otherwise call this listener again.
        panel.getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                                 int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (panel == null) return;
                int width = Math.min(host.getResources().getDisplayMetrics().widthPixels - dp(28), dp(680));
                if (panel.getWindow().getAttributes().width != width) panel.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        });
    }

    private boolean navigate(Uri uri) {
        if ("guide".equals(uri.getScheme()) && "notes".equals(uri.getHost())) { showNotes(); return true; }
        if (!allowed(uri.toString())) return true;
        try {
            // On ActivityNotFoundException or SecurityException, the URL is shown in a selectable
            // text dialog with a copy button, replacing any open notes dialog.
            host.startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException | SecurityException blocked) {
            TextView fallback = new TextView(host);
            fallback.setText(t("open_error") + "\n\n" + uri);
            fallback.setTextIsSelectable(true);
            if (notes != null) { notes.dismiss(); }
            notes = new NexusGameDialog.Builder(host).setTitle(t("title")).setView(fallback)
                .setPositiveButton(t("copy"), (dialog, which) -> copy(uri.toString()))
                .setNegativeButton(NexusLocale.text("Close", "إغلاق"), null).create();
            notes.setOnDismissListener(dialog -> notes = null);
            notes.show();
        }
        return true;
    }

    /**
     * Exact string equality with five URLs, so any change in case, trailing slash or query fails;
     * for example, the download URL without its final "/" returns false.
     */
    static boolean allowed(String target) {
        return target.equals("https://www.zerotier.com/download/")
            || target.equals("https://play.google.com/store/apps/details?id=com.zerotier.one&pcampaignid=web_share")
            || target.equals("https://central.zerotier.com/")
            || target.equals("https://docs.zerotier.com/start/")
            || target.equals("https://www.zerotier.com/pricing/");
    }

    static boolean valid(String raw, boolean network) {
        if (network) return raw.matches("[0-9a-fA-F]{16}");
        if (!raw.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) return false;
        String[] parts = raw.split("\\.");
        for (String part : parts) {
            if (Integer.parseInt(part) > 255 || part.length() > 1 && part.startsWith("0")) return false;
        }
        int first = Integer.parseInt(parts[0]);
        return first > 0 && first < 224 && first != 127 && !raw.equals("255.255.255.255");
    }

    private void copy(String value) {
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns silently without a toast if the clipboard service is unavailable.
        if (clipboard == null) return;
        ClipData clip = ClipData.newPlainText(t("title"), value);
        // On API 33 and up, the clip is flagged with EXTRA_IS_SENSITIVE, which asks the system
        // clipboard preview to hide its contents.
        if (Build.VERSION.SDK_INT >= 33) {
            android.os.PersistableBundle extras = new android.os.PersistableBundle();
            extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(extras);
        }
        clipboard.setPrimaryClip(clip);
        Toast.makeText(host, t("copied"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Only one notes dialog at a time. Field 0 takes a network ID and field 1 an IPv4 address, and
     * each copy button checks its own trimmed text with valid before copying.
     */
    private void showNotes() {
        if (notes != null) return;

        // This local shadows the panel field; in this method, panel is the vertical layout, not
        // the dialog.
        LinearLayout panel = new LinearLayout(host);
        panel.setOrientation(LinearLayout.VERTICAL);
        TextView intro = new TextView(host);
        intro.setText(t("note"));
        intro.setTextSize(16);
        panel.addView(intro);

        EditText[] fields = new EditText[2];
        for (int index = 0; index < 2; index++) {
            boolean network = index == 0;
            String label = t(network ? "network" : "ip");
            TextView labelView = new TextView(host);
            labelView.setText(label);
            labelView.setTextSize(17);
            panel.addView(labelView);

            EditText input = fields[index] = new EditText(host);
            input.setSingleLine(true);
            input.setTextSize(18);
            input.setContentDescription(label);
            // Keeps the typed value out of the saved view state.
            input.setSaveEnabled(false);
            // The visible-password variation plus no-suggestions keeps the keyboard from offering
            // predictions. IME_FLAG_NO_PERSONALIZED_LEARNING asks it not to learn the entries.
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            input.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(128) });
            panel.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

            Button copy = new NexusGameDialog.SoundButton(host);
            copy.setText(t("copy") + " · " + (network ? "Network ID" : "IPv4"));
            panel.addView(copy, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
            // The lambda captures this iteration's input and network, so each button checks only
            // its own field.
            copy.setOnClickListener(view -> {
                String value = input.getText().toString().trim();
                if (valid(value, network)) { copy(value); }
                else { input.setError(t("invalid")); }
            });
        }

        ScrollView container = new ScrollView(host);
        container.addView(panel);
        notes = new NexusGameDialog.Builder(host).setTitle(t("notes"))
            .setView(container).setNegativeButton(NexusLocale.text("Close", "إغلاق"), null).create();
        notes.setOnDismissListener(dialog -> {
            // Both fields are emptied on dismiss, so typed values do not linger in the views.
            for (EditText field : fields) field.setText("");
            notes = null;
        });
        notes.show();
        // Resize mode lets the keyboard shrink the dialog instead of covering the fields.
        notes.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Forced left-to-right after show, so IDs and dotted addresses keep their order and
        // alignment under an RTL locale.
        for (EditText field : fields) {
            field.setTextDirection(View.TEXT_DIRECTION_LTR);
            field.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            field.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
    }

    /**
     * Closes the innermost open dialog first, notes before panel, one per call; returns false when
     * neither is open.
     */
    boolean closePanel() {
        if (notes != null) { notes.dismiss(); return true; }
        if (panel != null) { panel.dismiss(); return true; }
        return false;
    }

    /**
     * disposing and the cleared callback must be set before the dismiss calls, so the panel's
     * dismiss listener does not return to settings.
     */
    void dispose() {
        disposing = true;
        returnToSettings = null;
        if (notes != null) { notes.dismiss(); }
        if (panel != null) { panel.dismiss(); }
    }
}
