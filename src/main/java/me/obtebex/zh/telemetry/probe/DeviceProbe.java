/*
 * Gathers device hardware, OS, storage, display and runtime-environment facts into one ordered map
 * of telemetry fields. The display readings come from screen(), which builds a Screen that the
 * caller hands to collect(); the other readings are taken inside collect() through private
 * helpers. Every helper catches Throwable itself, reports the failure through ProbeLog, and
 * returns null or a fallback value, so one failed reading leaves only its own field empty. The
 * class keeps no mutable static state, so any call can run in any order.
 */
package me.obtebex.zh.telemetry.probe;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The device probe. Static hardware/OS facts plus a small set of display and
 * runtime-environment readings.
 *
 * <p>Every reading is guarded: a denied api (or a field newer than the device) turns into a null
 * for that field, never a throw.
 *
 * <p>{@code cpu_cores} counts the {@code /sys/devices/system/cpu/cpuN} topology nodes;
 * {@link Runtime#availableProcessors()} is reported only when the topology is unreadable.
 * {@code ram_mb} uses the OS-reported {@code MemTotal}.
 */
final class DeviceProbe {

    /**
     * The ram_source label, stored only when memTotalMb produced a value.
     */
    private static final String RAM_SOURCE_MEMTOTAL = "memtotal";
    private static final String ABI_ARM64 = "arm64-v8a";
    private static final String ABI_X86_64 = "x86_64";

    private DeviceProbe() {
    }

    /** Framebuffer geometry and the display discriminators. Passed in whole. */
    static final class Screen {
        // Long side first: w is the larger dimension, h the smaller.
        Integer w;
        Integer h;
        /**
         * Set only from a densityDpi reading in 1..2000; otherwise it stays null.
         */
        Integer dpi;
        /**
         * Filled only from a rate in (0, 1000] Hz, rounded to two decimals.
         */
        Double refreshHz;
        /**
         * Null when neither the api29 Display cutout nor the Activity window insets gave an
         * answer.
         */
        Boolean hasCutout;
    }

    /** Assemble the complete field map; never throws. */
    static Map<String, Object> collect(Context context, Screen screen) {
        // A LinkedHashMap keeps insertion order, so the keys come out in the order of the puts
        // below.
        Map<String, Object> out = new LinkedHashMap<>();
        // With no Screen, the five display keys are still written, each with a null value.
        if (screen == null) {
            screen = new Screen();
        }
        // clean() trims the value and turns blank or "unknown" values into null. It cuts anything
        // longer to the given cap, here 64 chars.
        out.put("manufacturer", clean(Build.MANUFACTURER, 64));
        out.put("brand", clean(Build.BRAND, 64));
        out.put("model", clean(Build.MODEL, 64));
        out.put("device", clean(Build.DEVICE, 64));
        out.put("board", clean(Build.BOARD, 64));
        out.put("hardware", clean(Build.HARDWARE, 64));
        out.put("soc_model", socModel());
        // The release string is capped at 16 chars and the fingerprint below at 256.
        out.put("android_release", clean(Build.VERSION.RELEASE, 16));
        out.put("sdk_int", sdkInt());
        out.put("build_fingerprint", clean(Build.FINGERPRINT, 256));
        out.put("abi_primary", abiPrimary());

        // Both RAM keys are always put, and ram_source is null exactly when ram_mb is null.
        Integer ramMb = memTotalMb();
        out.put("ram_source", ramMb != null ? RAM_SOURCE_MEMTOTAL : null);
        out.put("ram_mb", ramMb);
        out.put("cpu_cores", cpuCores());

        // storageMb returns {totalMb, freeMb} or null, so the two storage keys are null together.
        long[] storage = storageMb(context);
        out.put("storage_total_mb", storage != null ? storage[0] : null);
        out.put("storage_free_mb", storage != null ? storage[1] : null);

        out.put("screen_w", screen.w);
        out.put("screen_h", screen.h);
        out.put("density_dpi", screen.dpi);
        out.put("refresh_hz", screen.refreshHz);
        out.put("has_cutout", screen.hasCutout);
        // navMode returns one of its four constants on every path, so nav_mode is never null.
        out.put("nav_mode", navMode());

        // Both environment checks give null only when their lookup threw.
        out.put("is_emulator", isEmulator());
        out.put("is_test_lab", isTestLab());
        return out;
    }

    private static String socModel() {
        // Build.SOC_MODEL on api31+; otherwise the ro.board.platform system property.
        try {
            // The SDK guard keeps devices below api31 from reading SOC_MODEL. A blank or "unknown"
            // value falls through to the system property.
            if (Build.VERSION.SDK_INT >= 31) {
                String soc = clean(Build.SOC_MODEL, 64);
                if (soc != null) {
                    return soc;
                }
            }
        } catch (Throwable t) {
            ProbeLog.nonfatal("probe_failed", "Build.SOC_MODEL failed: " + t.getClass().getSimpleName());
        }
        // Reached when the api is too old, the field was empty, or reading it threw.
        return clean(SysProps.get("ro.board.platform"), 64);
    }

    private static Integer sdkInt() {
        try {
            int sdk = Build.VERSION.SDK_INT;
            // An SDK level above 99 becomes null with a breadcrumb; any other level is returned
            // unchanged.
            if (sdk > 99) {
                ProbeLog.nonfatal("probe_failed", "sdk_int " + sdk + " outside the schema range 26..99");
                return null;
            }
            return sdk;
        } catch (Throwable t) {
            ProbeLog.nonfatal("probe_failed", "SDK_INT failed: " + t.getClass().getSimpleName());
            return null;
        }
    }

    private static String abiPrimary() {
        // SUPPORTED_ABIS[0] is the preferred ABI of this process.
        try {
            String[] abis = Build.SUPPORTED_ABIS;
            // A null or empty ABI list yields null rather than an index error.
            if (abis == null || abis.length == 0) {
                ProbeLog.nonfatal("probe_failed", "Build.SUPPORTED_ABIS is empty");
                return null;
            }
            // For example, a first entry of "armeabi-v7a" fails the check below and yields null.
            String primary = abis[0];
            // Only the two ABIs this project packages are reported; anything else is null
            // plus a breadcrumb that names it.
            if (!ABI_ARM64.equals(primary) && !ABI_X86_64.equals(primary)) {
                ProbeLog.nonfatal("probe_failed",
                        "primary ABI '" + primary + "' is not one this project packages (arm64-v8a / x86_64)");
                return null;
            }
            return primary;
        } catch (Throwable t) {
            ProbeLog.nonfatal("probe_failed", "SUPPORTED_ABIS failed: " + t.getClass().getSimpleName());
            return null;
        }
    }

    /** MemTotal from /proc/meminfo in MB, or null. Only the first few lines are read. */
    static Integer memTotalMb() {
        File meminfo = new File("/proc/meminfo");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(meminfo), StandardCharsets.UTF_8), 512)) {
            String line;
            // At most 8 lines are read, so a MemTotal line past the eighth is reported as missing.
            for (int i = 0; i < 8 && (line = reader.readLine()) != null; i++) {
                if (!line.startsWith("MemTotal:")) {
                    continue;
                }
                // "MemTotal:       7655556 kB" splits on whitespace runs into ["MemTotal:",
                // "7655556", "kB"].
                String[] parts = line.split("\\s+");
                // "MemTotal:       7655556 kB"
                if (parts.length >= 2) {
                    // A non-numeric value throws NumberFormatException, which the outer catch
                    // reports as unreadable.
                    long kb = Long.parseLong(parts[1]);
                    // Integer division truncates, for example 7655556 kB / 1024 = 7476 MB.
                    long mb = kb / 1024L;
                    // Only 1..1048576 MB is accepted; anything under 1024 kB truncates to 0 and is
                    // rejected.
                    if (mb > 0 && mb <= 1024L * 1024L) {
                        return (int) mb;
                    }
                    ProbeLog.nonfatal("probe_failed", "implausible MemTotal: " + kb + " kB");
                    return null;
                }
                // A MemTotal line without a value field ends the scan and is reported like a
                // missing line.
                break;
            }
            ProbeLog.nonfatal("probe_failed", "/proc/meminfo has no MemTotal line");
            return null;
        } catch (Throwable t) {
            ProbeLog.nonfatal("probe_failed", "/proc/meminfo unreadable: " + t.getClass().getSimpleName());
            return null;
        }
    }

    private static Integer cpuCores() {
        // Count the cpuN directories only; fall back to availableProcessors() when the
        // topology listing yields nothing usable.
        try {
            File cpuDir = new File("/sys/devices/system/cpu");
            // matches() needs the whole name to fit, so cpu0 and cpu12 count but cpufreq and
            // cpuidle do not. listFiles returns null when the path cannot be listed.
            File[] nodes = cpuDir.listFiles((dir, name) -> name.matches("cpu[0-9]+"));
            // A count outside 1..256 falls through to the runtime fallback.
            if (nodes != null && nodes.length > 0 && nodes.length <= 256) {
                return nodes.length;
            }
            // An empty listing can never be the answer on a readable topology dir.
        } catch (Throwable t) {
            ProbeLog.nonfatal("probe_failed", "cpu topology unreadable: " + t.getClass().getSimpleName());
        }
        try {
            int cores = Runtime.getRuntime().availableProcessors();
            // An out-of-range processor count becomes null, and this path logs nothing.
            return cores >= 1 && cores <= 256 ? cores : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static long[] storageMb(Context context) {
        File target = null;
        try {
            if (context != null) {
                // The external files dir is preferred; the internal files dir is used when it is
                // null.
                target = context.getExternalFilesDir(null);
            }
            if (target == null && context != null) {
                target = context.getFilesDir();
            }
        } catch (Throwable t) {
            ProbeLog.nonfatal("probe_failed", "files dir unavailable: " + t.getClass().getSimpleName());
        }
        // A null context or a failed dir lookup leaves no path to stat, so both storage fields
        // become null.
        if (target == null) {
            return null;
        }
        try {
            StatFs fs = new StatFs(target.getAbsolutePath());
            // Bytes are converted to MB by truncating division. getAvailableBytes counts only the
            // space open to apps, not all free blocks.
            long totalMb = fs.getTotalBytes() / (1024L * 1024L);
            long freeMb = fs.getAvailableBytes() / (1024L * 1024L);
            if (totalMb < 0 || freeMb < 0) {
                return null;
            }
            return new long[]{totalMb, freeMb};
        } catch (Throwable t) {
            ProbeLog.nonfatal("probe_failed", "StatFs failed: " + t.getClass().getSimpleName());
            return null;
        }
    }

    /** Display readings. All null-degrading. */
    static Screen screen(Context context) {
        // A null context yields a Screen with every field null.
        Screen out = new Screen();
        if (context == null) {
            return out;
        }
        Display display = defaultDisplay(context);
        // Pixels and density from the default display's real metrics.
        if (display != null) {
            try {
                DisplayMetrics metrics = new DisplayMetrics();
                // Real metrics give the full display size, not the app window.
                display.getRealMetrics(metrics);
                // setSize stores the long side first, so 1080x2400 becomes w=2400, h=1080.
                setSize(out, metrics.widthPixels, metrics.heightPixels);
                if (metrics.densityDpi > 0 && metrics.densityDpi <= 2000) {
                    out.dpi = metrics.densityDpi;
                }
            } catch (Throwable t) {
                ProbeLog.nonfatal("probe_failed", "getRealMetrics failed: " + t.getClass().getSimpleName());
            }
        }
        // Fallback for pixels only: the maximum window metrics on api30+.
        if (out.w == null) {
            try {
                if (Build.VERSION.SDK_INT >= 30) {
                    WindowManager wm = context.getSystemService(WindowManager.class);
                    if (wm != null) {
                        Rect bounds = wm.getMaximumWindowMetrics().getBounds();
                        setSize(out, bounds.width(), bounds.height());
                    }
                }
            } catch (Throwable t) {
                ProbeLog.nonfatal("probe_failed", "MaximumWindowMetrics failed: " + t.getClass().getSimpleName());
            }
        }
        // Without a Display, the dpi fallback, refresh rate and cutout steps are all skipped, and
        // only pixels from the window metrics can be present.
        if (display == null) {
            if (out.w == null) {
                ProbeLog.nonfatal("probe_failed", "no default Display; screen fields degraded to null");
            }
            return out;
        }
        if (out.dpi == null) {
            try {
                // The context's resource density is used only when the display metrics gave no
                // usable dpi.
                int dpi = context.getResources().getDisplayMetrics().densityDpi;
                if (dpi > 0 && dpi <= 2000) {
                    out.dpi = dpi;
                }
            } catch (Throwable t) {
                ProbeLog.nonfatal("probe_failed", "densityDpi failed: " + t.getClass().getSimpleName());
            }
        }
        // refresh_hz is rounded to two decimals.
        try {
            float hz;
            // The active Mode's rate is preferred, and Display.getRefreshRate is used when no mode
            // is returned.
            Display.Mode mode = display.getMode();
            if (mode != null) {
                hz = mode.getRefreshRate();
            } else {
                hz = display.getRefreshRate();
            }
            if (hz > 0f && hz <= 1000f) {
                // Example: 59.94006 Hz gives 5994.006, which rounds to 5994 and then 59.94.
                out.refreshHz = Math.round(hz * 100.0) / 100.0;
            }
        } catch (Throwable t) {
            ProbeLog.nonfatal("probe_failed", "refresh rate failed: " + t.getClass().getSimpleName());
        }
        out.hasCutout = cutout(context, display);
        return out;
    }

    private static void setSize(Screen screen, int width, int height) {
        // If either side is outside 1..16384, nothing is written, and any earlier values stay as
        // they were.
        if (width <= 0 || height <= 0 || width > 16384 || height > 16384) {
            return;
        }
        screen.w = Math.max(width, height);
        screen.h = Math.min(width, height);
    }

    private static Display defaultDisplay(Context context) {
        try {
            DisplayManager dm = context.getSystemService(DisplayManager.class);
            if (dm != null) {
                Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);
                if (display != null) {
                    return display;
                }
            }
        } catch (Throwable t) {
            ProbeLog.nonfatal("probe_failed", "DisplayManager failed: " + t.getClass().getSimpleName());
        }
        return null;
    }

    private static Boolean cutout(Context context, Display display) {
        // The display's cutout on api29+; otherwise the activity window's insets when the
        // context is an activity.
        try {
            // On api29+ with a display this decides the result: false when getCutout returns null,
            // true otherwise.
            if (Build.VERSION.SDK_INT >= 29 && display != null) {
                return display.getCutout() != null;
            }
        } catch (Throwable t) {
            ProbeLog.nonfatal("probe_failed", "Display.getCutout failed: " + t.getClass().getSimpleName());
        }
        try {
            // The Activity insets path runs only below api29, with no display, or after getCutout
            // threw.
            if (Build.VERSION.SDK_INT >= 28 && context instanceof Activity) {
                Activity activity = (Activity) context;
                View decor = activity.getWindow() == null ? null
                        : activity.getWindow().getDecorView();
                // getRootWindowInsets is null while the decor view is not attached, which leads to
                // the final null.
                WindowInsets insets = decor == null ? null : decor.getRootWindowInsets();
                if (insets != null) {
                    return insets.getDisplayCutout() != null;
                }
            }
        } catch (Throwable t) {
            ProbeLog.nonfatal("probe_failed", "getRootWindowInsets failed: " + t.getClass().getSimpleName());
        }
        // Null means the cutout could not be determined, which is different from false.
        return null;
    }

    private static String navMode() {
        // There is no public api for the system navigation mode, so the framework resource is
        // read. "unknown" when it is absent or holds an unrecognized value.
        try {
            Resources system = Resources.getSystem();
            // getIdentifier returns 0 when the framework has no such resource.
            int id = system.getIdentifier("config_navBarInteractionMode", "integer", "android");
            if (id == 0) {
                return NAV_UNKNOWN;
            }
            // The resource values 0, 1 and 2 map to 3button, 2button and gesture, and any other
            // value maps to unknown.
            switch (system.getInteger(id)) {
                case 0:
                    return NAV_3BUTTON;
                case 1:
                    return NAV_2BUTTON;
                case 2:
                    return NAV_GESTURE;
                default:
                    return NAV_UNKNOWN;
            }
        } catch (Throwable t) {
            ProbeLog.nonfatal("probe_failed", "nav mode lookup failed: " + t.getClass().getSimpleName());
            return NAV_UNKNOWN;
        }
    }

    private static final String NAV_3BUTTON = "3button";
    private static final String NAV_2BUTTON = "2button";
    private static final String NAV_GESTURE = "gesture";
    private static final String NAV_UNKNOWN = "unknown";

    private static Boolean isEmulator() {
        try {
            // Either property that SysProps.isTrue reports as true decides the result on its own.
            if (SysProps.isTrue("ro.kernel.qemu") || SysProps.isTrue("ro.boot.qemu")) {
                return true;
            }
            // Locale.ROOT lowercasing avoids locale-specific case rules, so matching does not
            // depend on the device language.
            String hw = lower(Build.HARDWARE);
            if (hw != null && (hw.contains("goldfish") || hw.contains("ranchu")
                    || hw.contains("vsoc") || hw.contains("cutf"))) {
                return true;
            }
            String fingerprint = lower(Build.FINGERPRINT);
            if (fingerprint != null && (fingerprint.startsWith("generic")
                    || fingerprint.contains("/sdk_") || fingerprint.contains("emulator"))) {
                return true;
            }
            String product = lower(Build.PRODUCT);
            // False only when none of the property, hardware, fingerprint or product checks
            // matched.
            return product != null && (product.contains("sdk_")
                    || product.startsWith("sdk") || product.contains("emulator"));
        } catch (Throwable t) {
            ProbeLog.nonfatal("probe_failed", "emulator detection failed: " + t.getClass().getSimpleName());
            return null;
        }
    }

    private static Boolean isTestLab() {
        try {
            // Null only when the property lookup threw.
            return SysProps.isTrue("firebase.test.lab");
        } catch (Throwable t) {
            ProbeLog.nonfatal("probe_failed", "test lab detection failed: " + t.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Examples: "  Pixel 7  " becomes "Pixel 7", "Unknown" becomes null, and a 70-char value with
     * max 64 keeps its first 64 chars.
     */
    private static String clean(String value, int max) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty() || "unknown".equalsIgnoreCase(trimmed)) {
            return null;
        }
        return trimmed.length() > max ? trimmed.substring(0, max) : trimmed;
    }

    private static String lower(String value) {
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }
}
