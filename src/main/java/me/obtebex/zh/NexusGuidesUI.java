/*
 * Opens offline guides listed in `manifest.json` inside a dialog `WebView`, and saves PDFs through
 * the Storage Access Framework. `show()` loads the manifest that `file()` and `verified()` depend
 * on. It then either opens a prebuilt HTML guide or offers a menu through `options()`. Every
 * prebuilt asset is checked against the manifest's byte count and SHA-256 before use. Saving
 * happens in two steps: `saveManual` or `exportApplied` records what to write in `pending` or
 * `pendingApplied` and starts `ACTION_CREATE_DOCUMENT`, and `onActivityResult`, which the host
 * activity must forward, writes it and clears both fields.
 */
package me.obtebex.zh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Offline language/profile guide opener and SAF saver. */
public final class NexusGuidesUI {
    private final Activity activity;
    private final boolean arabic;
    public static final int EXPORT_REQUEST = 20039;
    /**
     * Reloaded on every `show` call. `file()` reads it, so `show` must run before `options` or
     * `saveManual`.
     */
    private JSONObject manifest;
    /**
     * Manifest entry of a prebuilt PDF waiting for a destination. Each export path clears
     * whichever of `pending` and `pendingApplied` it does not use.
     */
    private JSONObject pending;
    /**
     * Rendered applied-controls PDF waiting for a destination. `onActivityResult` prefers it over
     * `pending`.
     */
    private byte[] pendingApplied;

    public NexusGuidesUI(Activity activity, boolean arabic) { this.activity = activity; this.arabic = arabic; }

    private String t(String english, String localized) { return NexusLocale.text(english, localized); }

    private byte[] read(String asset) throws Exception {
        // Only letters, digits, dot, underscore and hyphen are accepted, so any name containing a
        // slash is rejected before opening.
        if (!asset.matches("[A-Za-z0-9._-]+")) throw new IllegalArgumentException("Invalid local asset");
        try (InputStream input = activity.getAssets().open("nexus/guides/" + asset);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
            return output.toByteArray();
        }
    }

    public void show(String profile, NexusGuideBindings applied) {
        try {
            manifest = new JSONObject(new String(read("manifest.json"), StandardCharsets.UTF_8));
            String language = NexusLocale.selected(activity);
            // "CUSTOM" has no prebuilt guide and goes straight to the menu.
            if ("CUSTOM".equalsIgnoreCase(profile)) { options(profile, language, applied); return; }
            // The manifest's "profile" values are lowercase, so the profile is lowercased; the
            // language must match exactly.
            JSONObject entry = file(profile.toLowerCase(Locale.ROOT), language, "html");
            byte[] bytes = verified(entry);
            String html = new String(bytes, StandardCharsets.UTF_8);
            open(html, () -> options(profile, language, applied), () -> saveManual(profile, language));
        } catch (Exception error) { failure(); }
    }

    private JSONObject file(String profile, String language, String format) throws Exception {
        JSONArray files = manifest.getJSONArray("files");
        for (int index = 0; index < files.length(); index++) {
            JSONObject file = files.getJSONObject(index);
            // The first matching file wins. If none matches, the exception becomes the failure
            // toast in every caller.
            if (file.getString("profile").equals(profile) && file.getString("language").equals(language)
                    && file.getString("format").equals(format)) return file;
        }
        throw new IllegalStateException("Guide unavailable");
    }

    private void options(String profile, String language, NexusGuideBindings applied) {
        boolean manual = "PLAYER".equalsIgnoreCase(profile) || "PROFESSIONAL".equalsIgnoreCase(profile);
        if (!manual && applied == null) {
            Toast.makeText(activity, t("Applied controls are not available from this engine.",
                    "التحكم المطبق غير متاح من هذا المحرك."), Toast.LENGTH_LONG).show();
            return;
        }
        // Manual order: Read, Save PDF, then Applied and Save applied when bindings exist.
        // Otherwise the order is Applied, Save applied, Read Professional. The click handler
        // depends on this order.
        ArrayList<String> choices = new ArrayList<>();
        if (manual) {
            choices.add(t("Read offline", "قراءة دون اتصال"));
            choices.add(t("Save PDF locally", "حفظ PDF محليًا"));
        }
        if (applied != null) {
            choices.add(t("Applied controls", "التحكم المطبق"));
            choices.add(t("Save applied PDF", "حفظ PDF للتحكم المطبق"));
        }
        if (!manual) choices.add(t("Read offline", "قراءة دون اتصال") + " · "
                + t("Professional", "المحترف"));
        boolean manualFinal = manual;
        new NexusGameDialog.Builder(activity).setItems(choices.toArray(new String[0]), (dialog, index) -> {
            try {
                // For example, manual with bindings at index 3 gives 3 - 2 = 1, which exports the
                // applied PDF, and index 2 opens applied HTML. Non-manual index 1 gives 1 - 0 = 1,
                // which also exports.
                if (manualFinal && index < 2) {
                    JSONObject file = file(profile.toLowerCase(Locale.ROOT), language, index == 0 ? "html" : "pdf");
                    if (index == 0) open(new String(verified(file), StandardCharsets.UTF_8));
                    else saveManual(profile, language);
                } else if (!manualFinal && index == 2) show("PROFESSIONAL", applied);
                else if (index - (manualFinal ? 2 : 0) == 0) open(new NexusGuideText(
                        activity.getAssets(), language).html(applied));
                else exportApplied(applied, language);
            } catch (Exception error) { pending = null; pendingApplied = null; failure(); }
        }).setNegativeButton(t("Close", "إغلاق"), null).show();
    }

    private void exportApplied(NexusGuideBindings bindings, String language) throws Exception {
        // Throws into the menu's catch, which shows the failure toast.
        if (bindings.entries.isEmpty()) throw new IllegalStateException("No applied touch bindings");
        NexusGuideText catalog = new NexusGuideText(activity.getAssets(), language);
        PdfDocument document = new PdfDocument();
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(12f); paint.setColor(0xFF172332);
        // The page is 595 by 842 points. A 499-point column with 48-point margins spans 48 + 499 +
        // 48 = 595.
        PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(595, 842, 1).create());
        int pageNumber = 1, y = 48;
        ArrayList<String> blocks = new ArrayList<>();
        // The first block is the header, followed by one block per entry and then the catalog
        // supplements.
        blocks.add("NEXUS v2.3.0 · " + catalog.profileLabel(bindings.profile) + " · "
                + catalog.inputLabel(bindings.input) + " · r" + bindings.revision);
        for (NexusGuideBindings.Entry entry : bindings.entries)
            blocks.add(catalog.command(entry.action) + "\n" + catalog.binding(entry) + "\n"
                    + catalog.result(entry.action) + "\n" + catalog.example(entry.action));
        blocks.addAll(catalog.supplementalBlocks());
        for (String block : blocks) {
            StaticLayout layout = StaticLayout.Builder.obtain(block, 0, block.length(), paint, 499)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setTextDirection(language.equals("ar") || language.equals("fa")
                            ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.FIRSTSTRONG_LTR)
                    .setIncludePad(true).setLineSpacing(3f, 1f).build();
            // Takes the longest run of lines from `line` whose bottom stays within 780 at the
            // current y. For example, with y=700, top 0 and line bottoms 20, 40, 60, 80, 100, four
            // lines fit (bottom 780), and the fifth continues on a new page.
            for (int line = 0; line < layout.getLineCount();) {
                int top = layout.getLineTop(line), end = line;
                while (end < layout.getLineCount() && layout.getLineBottom(end) + y - top <= 780) end++;
                if (end == line) { // The next line does not fit on this page; continue on a new one.
                    finishAppliedPage(document, page, pageNumber, bindings.revision);
                    page = document.startPage(new PdfDocument.PageInfo.Builder(595, 842, ++pageNumber).create());
                    y = 48; continue;
                }
                int sliceHeight = layout.getLineBottom(end - 1) - top;
                // Moves to the column origin at y, clips to the slice height, then shifts up by
                // the first line's top so that only lines line through end-1 are drawn.
                page.getCanvas().save(); page.getCanvas().translate(48, y);
                page.getCanvas().clipRect(0, 0, 499, sliceHeight); page.getCanvas().translate(0, -top);
                layout.draw(page.getCanvas()); page.getCanvas().restore(); y += sliceHeight;
                if (end < layout.getLineCount()) {
                    finishAppliedPage(document, page, pageNumber, bindings.revision);
                    page = document.startPage(new PdfDocument.PageInfo.Builder(595, 842, ++pageNumber).create());
                    y = 48;
                }
                line = end;
            }
            // Adds an 18-point gap between blocks. This can push the next block to a new page
            // through the fit check.
            y += 18;
        }
        finishAppliedPage(document, page, pageNumber, bindings.revision);
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            // The `finally` block closes the document even if `writeTo` throws.
            document.writeTo(bytes); pendingApplied = bytes.toByteArray();
        } finally { document.close(); }
        // Clearing `pending` makes `onActivityResult` write these rendered bytes.
        pending = null;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/pdf").putExtra(Intent.EXTRA_TITLE,
                        "nexus-applied-" + bindings.profile.toLowerCase(Locale.ROOT) + "-"
                                + language + "-r" + bindings.revision + ".pdf");
        activity.startActivityForResult(intent, EXPORT_REQUEST);
    }

    private void finishAppliedPage(PdfDocument document, PdfDocument.Page page, int number, long revision) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); paint.setColor(0xFF64748B);
        paint.setTextSize(9f);
        // The footer sits at 808, below the 780 content limit. The page number is right-aligned at
        // 547, the column's right edge.
        page.getCanvas().drawText("NEXUS v2.3.0 · r" + revision, 48, 808, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        page.getCanvas().drawText(String.valueOf(number), 547, 808, paint);
        document.finishPage(page);
    }

    /**
     * The size is checked first, then the lowercase hex SHA-256 is compared as an exact string.
     * The manifest must therefore store lowercase hex.
     */
    private byte[] verified(JSONObject file) throws Exception {
        byte[] bytes = read(file.getString("asset"));
        if (bytes.length != file.getLong("bytes")) throw new IllegalStateException("Asset size mismatch");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        if (!hex.toString().equals(file.getString("sha256")))
            throw new IllegalStateException("Asset integrity mismatch");
        return bytes;
    }

    private void saveManual(String profile, String language) {
        try {
            JSONObject file = file(profile.toLowerCase(Locale.ROOT), language, "pdf");
            // Verifying before opening the picker lets a bad asset fail early. The bytes are read
            // and verified again when they are written.
            verified(file); pendingApplied = null;
            pending = file;
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/pdf").putExtra(Intent.EXTRA_TITLE, file.getString("asset"));
            activity.startActivityForResult(intent, EXPORT_REQUEST);
        } catch (Exception error) { pending = null; failure(); }
    }

    private void open(String html) { open(html, null, null); }

    private void open(String html, Runnable settings, Runnable save) {
        WebView web = new WebView(activity);
        // JavaScript, file access and content access are off and network loads are blocked. The
        // page is served from memory through request interception.
        web.getSettings().setJavaScriptEnabled(false); web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        final byte[] guideBytes = html.getBytes(StandardCharsets.UTF_8);
        final String guideUrl = "https://appassets.androidplatform.net/guide/index.html";
        web.getSettings().setBlockNetworkLoads(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Only the main-frame request for this exact URL is answered. Every other request
                // falls through to default handling.
                if (guideUrl.equals(request.getUrl().toString()) && request.isForMainFrame())
                    return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(guideBytes));
                return super.shouldInterceptRequest(view, request);
            }
            // Returning true cancels every link navigation inside the guide.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
        });
        NexusGameDialog.Builder builder = new NexusGameDialog.Builder(activity);
        builder.setView(web).setPositiveButton(t("Close", "إغلاق"), null);
        if (settings != null) builder.setNeutralButton(t("Settings", "الإعدادات"),
                (dialog, which) -> settings.run());
        if (save != null) builder.setNegativeButton(t("Save PDF locally", "حفظ PDF محليًا"),
                (dialog, which) -> save.run());
        AlertDialog dialog = builder.create();
        // Destroying the `WebView` on dismiss releases it, whichever button closed the dialog.
        dialog.setOnDismissListener(closed -> web.destroy());
        // `loadUrl` runs after the client is set, so the first request is intercepted.
        dialog.show(); web.loadUrl(guideUrl);
    }

    public boolean onActivityResult(int request, int result, Intent data) {
        if (request != EXPORT_REQUEST) return false;
        // The fields are read and then cleared before any check, so a cancel, a missing URI or an
        // error discards the export, and a repeated result writes nothing.
        JSONObject selected = pending; byte[] selectedApplied = pendingApplied; pending = null; pendingApplied = null;
        // Every result for this request code counts as handled; false is returned only for other
        // codes.
        if (result != android.app.Activity.RESULT_OK || data == null || (selected == null && selectedApplied == null)) return true;
        Uri uri = data.getData();
        if (uri == null) return true;
        try (OutputStream output = activity.getContentResolver().openOutputStream(uri, "w")) {
            if (output == null) throw new IllegalStateException("No destination stream");
            // Applied bytes are written as rendered. A prebuilt PDF is reread and reverified at
            // write time.
            output.write(selectedApplied == null ? verified(selected) : selectedApplied);
            Toast.makeText(activity, t("Guide saved", "تم حفظ الدليل"), Toast.LENGTH_SHORT).show();
        } catch (Exception error) { failure(); }
        return true;
    }

    private void failure() {
        Toast.makeText(activity, t("The local guide could not be opened or saved.",
                "تعذر فتح الدليل المحلي أو حفظه."), Toast.LENGTH_LONG).show();
    }
}
