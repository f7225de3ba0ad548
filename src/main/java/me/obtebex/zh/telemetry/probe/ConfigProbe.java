package me.obtebex.zh.telemetry.probe;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import me.obtebex.zh.BuildConfig;

/** The rendering + configuration identity of this launch, for cell stratification.
 *  Every field is individually null-able. */

final class ConfigProbe {

    private static final String GAME_PREFS = "gx";
    private static final String PREF_LANG = "lang";

    private ConfigProbe() {}

    /** @param memTotalMb total memory in MB, used for the tier; null when unknown. */
    static Map<String, Object> collect(Context c, Integer memTotalMb,
                                       GpuProbe.Derived gfx, DeviceProbe.Screen screen,
                                       Boolean firstRun) {
        // Insertion order is the field order of the record.
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("flavor", flavor());
        m.put("gfx_lane", gfxLane(gfx));
        m.put("tier", tier(memTotalMb));

        File ini = OptionsIni.locate(c);
        Map<String, String> opts = OptionsIni.read(ini);
        // A missing ini is normal before the game first writes it, so it is only a note, not a
        // nonfatal.
        if (ini == null) ProbeLog.noteOnce("Options.ini not present yet; quality fields stay null this launch");

        // These bounds are handed to intVal as the accepted range for each field.
        m.put("texture_reduction", OptionsIni.intVal(opts, "texturereduction", 0, 4));
        m.put("max_particles", OptionsIni.intVal(opts, "maxparticlecount", 0, 100000));
        m.put("shadows", shadows(opts));

        m.put("gx_display_res", displayRes(screen));
        m.put("render_scale", renderScale(opts, screen));
        m.put("language", language(c));
        m.put("asset_set", assetSet());
        m.put("first_run", firstRun);
        return m;
    }

    /** "stock"|"personal". Compile-time flavor first, then a reflective BuildConfig
     *  read; anything else is reported and yields null. */
    private static String flavor() {
        String f = null;
        try { f = norm(BuildConfig.FLAVOR); }        // compile-time BuildConfig.FLAVOR
        catch (Throwable t) {
            ProbeLog.nonfatalOnce("probe_failed", "BuildConfig.FLAVOR unreadable: "
                    + t.getClass().getSimpleName());
        }
        // The reflective read runs only when the compile-time value normalizes to null.
        if (f == null) f = norm(buildConfigString("FLAVOR"));
        if (f == null) {
            ProbeLog.nonfatalOnce("probe_failed", "BuildConfig.FLAVOR is empty; flavor unknown");
            return null;
        }
        // Compared after norm, so " Stock" counts as stock.
        if (!"stock".equals(f) && !"personal".equals(f)) {
            ProbeLog.nonfatalOnce("probe_failed", "BuildConfig.FLAVOR is '" + f + "', not stock/personal");
            return null;
        }
        return f;
    }

    private static String norm(String s) {
        if (s == null) return null;
        String t = s.trim().toLowerCase(Locale.ROOT);
        // Whitespace-only becomes null so callers fall through to the next source.
        return t.isEmpty() ? null : t;
    }

    /** Reflective BuildConfig read — no compile-time dependency, survives the class
     *  being absent. */
    private static String buildConfigString(String name) {
        try {
            // The class name is a plain string: after a package rename this quietly returns null.
            Class<?> bc = Class.forName("me.obtebex.zh.BuildConfig");
            Object v = bc.getField(name).get(null);
            // String.valueOf lets non-String constants be read too.
            return v == null ? null : String.valueOf(v);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** The asset set, taken as the last non-empty path segment of GX_ASSET_BASE_URL
     *  (at most 32 chars). Null when the URL is unavailable. */
    private static String assetSet() {
        String u = null;
        try { u = BuildConfig.GX_ASSET_BASE_URL; }       // compile-time GX_ASSET_BASE_URL
        catch (Throwable t) {
            ProbeLog.nonfatalOnce("probe_failed",
                    "BuildConfig.GX_ASSET_BASE_URL unreadable: " + t.getClass().getSimpleName());
        }
        if (u == null || u.trim().isEmpty()) u = buildConfigString("GX_ASSET_BASE_URL");
        if (u == null || u.trim().isEmpty()) {
            ProbeLog.noteOnce("asset_set unavailable (GX_ASSET_BASE_URL is empty)");
            return null;
        }
        u = u.trim();
        // A trailing slash leaves an empty last part, so "a/b/v2/" yields "v2".
        String[] parts = u.split("/");
        for (int i = parts.length - 1; i >= 0; i--) {
            String seg = parts[i].trim();
            if (seg.isEmpty()) continue;
            return seg.length() > 32 ? seg.substring(0, 32) : seg;
        }
        return null;
    }

    /** dxvk26 for Vulkan 1.3+; below that a lane only when a verdict was seen:
     *  compat_vk11 for 1.1/1.2, otherwise "refused". */
    private static String gfxLane(GpuProbe.Derived gfx) {
        if (gfx == null) return null;
        // A refusal wins over any reported API version.
        if (gfx.refused) return "refused";
        if (gfx.apiVersion == null) return null;
        int[] mm = majorMinor(gfx.apiVersion);
        if (mm == null) return null;
        // "1.3.250" → [1,3] → dxvk26; "2.0" is dxvk26 as well.
        if (mm[0] > 1 || (mm[0] == 1 && mm[1] >= 3)) return "dxvk26";
        if (!gfx.verdictSeen) return null;                // older apiVersion is not a lane on its own
        // With a verdict, 1.1 and 1.2 map to compat_vk11, while 1.0 or a major below 1 is refused.
        return (mm[0] == 1 && mm[1] >= 1) ? "compat_vk11" : "refused";
    }

    private static int[] majorMinor(String apiVersion) {
        try {
            String[] p = apiVersion.split("\\.");
            // A bare "1" has no minor and gives no lane; parts after the minor are ignored.
            if (p.length < 2) return null;
            return new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1])};
        } catch (Throwable t) {
            return null;
        }
    }

    /** high ≥ 7.5 GiB, medium ≥ 5.5 GiB, else low; null when MemTotal is unavailable. */
    private static final int TIER_HIGH_MB = 7680;    // 7.5 GiB
    /**
     * 7680 = 7.5 × 1024 and 5632 = 5.5 × 1024; both limits are inclusive, so 7680 MB is high.
     */
    private static final int TIER_MEDIUM_MB = 5632;  // 5.5 GiB

    private static String tier(Integer memTotalMb) {
        if (memTotalMb == null) {
            ProbeLog.nonfatalOnce("probe_failed", "tier unknown: MemTotal could not be read");
            return null;
        }
        if (memTotalMb >= TIER_HIGH_MB) return "high";
        if (memTotalMb >= TIER_MEDIUM_MB) return "medium";
        return "low";
    }

    /** useshadowvolumes preferred; legacy useshadowdecals only when the new key is
     *  absent. */
    private static Boolean shadows(Map<String, String> opts) {
        Boolean sv = OptionsIni.boolVal(opts, "useshadowvolumes");
        // An explicit false from the new key also wins over the legacy key.
        if (sv != null) return sv;
        return OptionsIni.boolVal(opts, "useshadowdecals");
    }

    private static String displayRes(DeviceProbe.Screen screen) {
        if (screen == null || screen.w == null || screen.h == null) return null;
        return screen.w + "x" + screen.h;
    }

    /** Options.ini resolution width ÷ display width, rounded to 3 decimals. Null when
     *  the ini gives no resolution or the ratio is out of (0, 4]. */
    private static Double renderScale(Map<String, String> opts, DeviceProbe.Screen screen) {
        int[] res = OptionsIni.resolution(opts);
        if (res == null || screen == null || screen.w == null || screen.w <= 0) return null;
        // Example: an ini width of 1280 on a 1920-wide display gives 0.667.
        double s = (double) res[0] / screen.w;
        // A zero or negative ini width gives a ratio of 0 or less, which is rejected like ratios
        // above 4.
        if (s <= 0 || s > 4.0) return null;
        return Math.round(s * 1000d) / 1000d;
    }

    /** Language from prefs "gx/lang": "persian"→fa, "english"→en. Anything else → null
     *  + a one-time report. */
    private static String language(Context c) {
        try {
            if (c == null) return null;
            SharedPreferences p = c.getSharedPreferences(GAME_PREFS, Context.MODE_PRIVATE);
            // When the pref is absent it reads as "english" and maps to "en"; only explicitly
            // stored unmapped values are reported.
            String v = p.getString(PREF_LANG, "english");
            if (v == null) return null;
            // Matching ignores case and surrounding whitespace.
            switch (v.trim().toLowerCase(Locale.ROOT)) {
                case "persian": return "fa";
                case "english": return "en";
                default:
                    ProbeLog.nonfatalOnce("probe_failed", "unmapped language preference '" + v + "'");
                    return null;
            }
        } catch (Throwable t) {
            ProbeLog.nonfatalOnce("probe_failed", "language preference unreadable: "
                    + t.getClass().getSimpleName());
            return null;
        }
    }
}
