/*
 * Chooses a UI language, loads its string table from assets, and installs the matching font and
 * marker files into a game asset directory. selected() maps the device locale to one of CODES
 * unless a saved preference overrides it. initialize() must run before token, text, rtl, isArabic
 * or install, since they read the static active code and strings table. install() writes the
 * language data, then fonts/ui.ttf from a bundled CJK font or an Arabic or Latin font already in
 * the asset directory, then the marker files.
 */
package me.obtebex.zh;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

final class NexusLocale {

    /**
     * Parallel to NAMES by index; selectedIndex() returns a position valid in both arrays.
     */
    static final String[] CODES = new String[]{
            "en",
            "ar",
            "fr",
            "de",
            "es",
            "it",
            "pt-BR",
            "ru",
            "uk",
            "pl",
            "tr",
            "fa",
            "ko",
            "zh-Hans",
            "zh-Hant"};

    static final String[] NAMES = new String[]{
            "English",
            "العربية",
            "Français",
            "Deutsch",
            "Español",
            "Italiano",
            "Português (Brasil)",
            "Русский",
            "Українська",
            "Polski",
            "Türkçe (57%)",
            "فارسی",
            "한국어",
            "简体中文",
            "繁體中文"};

    private static String active = "en";

    private static JSONObject strings = new JSONObject();

    /**
     * The device default is mapped first: pt becomes pt-BR, and zh becomes zh-Hant for the Hant
     * script or TW, HK or MO, otherwise zh-Hans. A saved ui_language replaces it, and any value
     * outside CODES, such as "xx", yields "en".
     */
    static String selected(Context context) {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if (language.equals("pt")) {
            language = "pt-BR";
        } else if (language.equals("zh")) {
            language = locale.getScript().equals("Hant")
                    || Arrays.asList("TW", "HK", "MO").contains(locale.getCountry())
                    ? "zh-Hant"
                    : "zh-Hans";
        }
        String value = context
                .getSharedPreferences("view_settings", Context.MODE_PRIVATE)
                .getString("ui_language", language);
        return Arrays.asList(CODES).contains(value) ? value : "en";
    }

    /**
     * Never -1, because selected() always returns a member of CODES.
     */
    static int selectedIndex(Context context) {
        return Arrays.asList(CODES).indexOf(selected(context));
    }

    static boolean isArabic() {
        return active.equals("ar");
    }

    static boolean rtl() {
        return active.equals("ar") || active.equals("fa");
    }

    static void initialize(Context context) {
        active = selected(context);
        if (!supported(active)) {
            Log.w("ObteBex", "Saved locale font unavailable; using English");
            active = "en";
        }
        // A missing or malformed table throws instead of leaving the previous strings in place.
        try (
                InputStream input = context.getAssets().open("localization/ui/" + active + ".json")
        ) {
            strings = new JSONObject(new String(read(input), StandardCharsets.UTF_8));
        } catch (Exception error) {
            throw new IllegalStateException("Cannot read UI locale " + active, error);
        }
    }

    /**
     * Looks up by key and returns the fallback when the key is absent.
     */
    static String token(String name, String fallback) {
        return strings.optString(name, fallback);
    }

    /**
     * Looks up by the source text itself and returns it untranslated when absent. For Arabic it
     * always returns the caller's fallback.
     */
    static String text(String source, String fallback) {
        return active.equals("ar") ? fallback : strings.optString(source, source);
    }

    private static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (; ; ) {
            int count = input.read(buffer);
            if (count == -1) {
                break;
            }
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    private static boolean cjk(String code) {
        return code.startsWith("zh-") || code.equals("ko");
    }

    static boolean supported(String code) {
        return Arrays.asList(CODES).contains(code);
    }

    private static String cjkAsset(String code) {
        return "fonts/cjk-" + code + ".otf";
    }

    /**
     * Writes to a .tmp sibling, syncs it to disk, then renames it over the target, so the target
     * is replaced only by a complete file. An empty copy or a failed rename throws. The try block
     * closes the input.
     */
    private static void copy(InputStream input, File target) throws IOException {
        File directory = target.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        File temporary = new File(directory, target.getName() + ".tmp");
        try (
                input;
                FileOutputStream output = new FileOutputStream(temporary)
        ) {
            byte[] buffer = new byte[8192];
            for (; ; ) {
                int count = input.read(buffer);
                if (count == -1) {
                    break;
                }
                output.write(buffer, 0, count);
            }
            output.getFD().sync();
        }
        if (temporary.length() == 0L || !temporary.renameTo(target)) {
            throw new IOException("Cannot publish " + target);
        }
    }

    /**
     * A wanted marker is a one-byte file written through copy(); an unwanted one is deleted if
     * present.
     */
    private static void marker(File asset, String name, boolean wanted) throws IOException {
        File target = new File(asset, name);
        if (wanted) {
            copy(new ByteArrayInputStream(new byte[]{1}), target);
        } else if (target.exists() && !target.delete()) {
            throw new IOException("Cannot clear " + target);
        }
    }

    static void install(Context context, File asset) throws IOException {
        if (!supported(active)) {
            throw new IOException("CJK font unavailable for " + active);
        }
        NexusAssetPreparation.language(context, asset, active,
                new File(asset, "data/ui_current/generals.csf"));
        // CJK languages read the font from the app's assets. Others reuse a font inside the asset
        // directory: arabic.ttf for ar and fa, arial.ttf for the rest.
        InputStream source = cjk(active)
                ? context.getAssets().open(cjkAsset(active))
                : new FileInputStream(new File(asset, "fonts/" + (rtl() ? "arabic.ttf" : "arial.ttf")));
        copy(source, new File(asset, "fonts/ui.ttf"));
        marker(asset, "UIArabic.enabled", rtl());
        marker(asset, "UICJK.enabled", cjk(active));
        marker(asset, "UITranslation.enabled", true);
    }
}
