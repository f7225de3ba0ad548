package me.obtebex.zh.telemetry.probe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scans the pipeline engine's log for DXVK's startup block ("Device : ...", "Driver : ..."), the
 * "Found config" lines and the engine's own GXPREFLIGHT / GXREFUSAL verdict lines.
 *
 * <p>Bounded so that a large log cannot make the scan slow:
 *
 * <ul>
 *   <li>at most the first {@link #MAX_CHARS} characters of the file are read;
 *   <li>at most {@link #MAX_LINES} lines and {@link #MAX_LINE_CHARS} characters per line are
 *       examined.
 * </ul>
 *
 * <p>A missing or unreadable log is not an error: the result is returned unchanged.
 */
final class EngineLogScan {

    /**
     * The budget is counted in decoded UTF-16 characters, not file bytes, plus one per line for
     * the line terminator that readLine strips.
     */
    private static final long MAX_CHARS = 2L * 1024L * 1024L;
    private static final int MAX_LINES = 20_000;
    private static final int MAX_LINE_CHARS = 2_048;

    /** GXREFUSAL [bypass ...] gpu=<name> api=<maj.min.patch> reason=<code> ... */
    private static final Pattern REFUSAL = Pattern.compile(
            "GXREFUSAL\\s+(?:(bypass)\\b.*?)?gpu=(.*?)\\s+api=([0-9]+\\.[0-9]+\\.[0-9]+)\\s+reason=(\\S+)");

    /** GXPREFLIGHT ok gpu=<name> api=<maj.min.patch> ... */
    private static final Pattern PREFLIGHT_OK =
            Pattern.compile("GXPREFLIGHT\\s+ok\\s+gpu=(.*?)\\s+api=([0-9]+\\.[0-9]+\\.[0-9]+)");

    /** [dxvk] dxvkd3d9_42: Device : NVIDIA GeForce RTX 3090 / DXVK: Device: AMD .. */
    private static final Pattern DXVK_DEVICE =
            Pattern.compile("^(?:\\[\\w+\\]\\s+)?(?:\\w+:\\s+)?(?:Device(?:\\s+name)?\\s*:\\s*|DXVK:\\s*Device\\s+)(.+?)$");

    /** [dxvk] ...: Driver : NVIDIA 566.03 */
    private static final Pattern DXVK_DRIVER =
            Pattern.compile("^(?:\\[\\w+\\]\\s+)?(?:\\w+:\\s+)?Driver\\s*:\\s*(.+?)\\s+([0-9]+\\.[0-9]+(?:\\.[0-9]+)?)$");

    /** [dxvk] dxvkd3d9_42: Found config file: D:\p\dxvk.conf */
    private static final Pattern CONF_FILE =
            Pattern.compile("Found config file:\\s*(.+?)\\s*$");

    /** [bridge] Found config env: DXVK_CONFIG="D:\\p\\dxvk.conf" */
    private static final Pattern CONF_ENV =
            Pattern.compile("Found config env:\\s*(.+?)\\s*$");

    /** driver_id=<decimal>: the Vulkan driver id reported on a verdict line. */
    private static final Pattern DRIVER_ID =
            Pattern.compile("driver_id=([0-9]{1,10})\\b");

    private EngineLogScan() {}

    static final class Result {
        // GXPREFLIGHT / GXREFUSAL
        boolean preflightOkSeen;
        boolean refusalBypassed;
        String refusalReason;     // null unless a GXREFUSAL line was seen
        String deviceName;        // from the verdict line or the DXVK Device line, else null
        String apiVersion;        // from the verdict line, else null

        // [dxvk] startup block
        String deviceLine;        // first matching "Device" line, trimmed
        String driverName;
        String driverVersion;

        // dxvk.conf path
        String confFilePath;      // "Found config file: <path>"
        boolean confFileSeen;
        String confEnvLine;       // "Found config env: DXVK_CONFIG=..."

        /** "driver_id=..." token from a verdict line; null when none was reported. */
        Long driverId;

        /** Whether any expected line showed up at all. */
        boolean sawAnything;
    }

    /**
     * Read and scan one log file, never reading more than {@link #MAX_CHARS} characters of it and
     * never more than {@link #MAX_LINES} lines. Returns whatever was found so far plus a
     * {@code probe_failed} note for any I/O error.
     */
    static Result scan(File log, Result into) {
        // Passing an existing Result lets several logs fold into one. Fields that keep their first
        // value then keep the one from the earliest file scanned.
        Result r = (into == null) ? new Result() : into;
        // A missing, non-file or unreadable log returns the result untouched, with no note.
        if (log == null || !log.isFile() || !log.canRead()) return r;
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(log), StandardCharsets.UTF_8), 32_768)) {
            long budget = MAX_CHARS;
            int lines = 0;
            String line;
            // Both limits are checked before each read, so the line that exhausts the budget is
            // still scanned in full.
            while (budget > 0 && lines++ < MAX_LINES && (line = br.readLine()) != null) {
                budget -= (line.length() + 1);
                if (line.length() > MAX_LINE_CHARS) {
                    // Truncation happens after the budget is charged, so a long line costs its
                    // full length. A 5,000-character line costs 5,001, and only its first 2,048
                    // characters are matched.
                    line = line.substring(0, MAX_LINE_CHARS);
                }
                consume(line, r);
            }
        } catch (Throwable t) {
            // Any Throwable, including a decoding error, ends the scan. Whatever was already
            // folded into r is kept and returned.
            ProbeLog.nonfatalOnce("probe_failed", "scanning " + log.getName() + " failed: "
                    + t.getClass().getSimpleName());
        }
        return r;
    }

    /** Match one line against each pattern family and fold it into {@code r}. */
    private static void consume(String line, Result r) {
        // Families are tried in this order and each branch returns, so a line is folded at most
        // once. A verdict line that also mentions Device or Driver never feeds the DXVK fields.
        // The indexOf check keeps the regexes off unrelated lines.
        if (line.indexOf("GXREFUSAL") >= 0) {
            Matcher m = REFUSAL.matcher(line);
            if (m.find()) {
                r.sawAnything = true;
                // The bypass flag and the reason follow the last GXREFUSAL line seen. Device name
                // and API version keep the first value from any source.
                r.refusalBypassed = (m.group(1) != null);
                driverId(line, r);
                if (r.deviceName == null) r.deviceName = trimOrNull(m.group(2));
                if (r.apiVersion == null) r.apiVersion = trimOrNull(m.group(3));
                r.refusalReason = trimOrNull(m.group(4));
            }
            return;
        }
        if (line.indexOf("GXPREFLIGHT") >= 0) {
            Matcher m = PREFLIGHT_OK.matcher(line);
            if (m.find()) {
                r.sawAnything = true;
                r.preflightOkSeen = true;
                driverId(line, r);
                if (r.deviceName == null) r.deviceName = trimOrNull(m.group(1));
                if (r.apiVersion == null) r.apiVersion = trimOrNull(m.group(2));
            }
            return;
        }
        // Config lines are tested before the Device and Driver checks, so a path containing those
        // words is still read as a path.
        if (line.indexOf("Found config file:") >= 0) {
            Matcher m = CONF_FILE.matcher(line);
            if (m.find()) {
                r.sawAnything = true;
                r.confFileSeen = true;
                r.confFilePath = trimOrNull(m.group(1));
            }
            return;
        }
        if (line.indexOf("Found config env:") >= 0) {
            Matcher m = CONF_ENV.matcher(line);
            if (m.find()) {
                r.sawAnything = true;
                r.confEnvLine = trimOrNull(m.group(1));
            }
            return;
        }
        if (line.indexOf("Device") >= 0) {
            // The whole trimmed line must have the Device shape, since matches() is used. A blank
            // name after the colon does not count as seen.
            Matcher m = DXVK_DEVICE.matcher(line.trim());
            if (m.matches()) {
                String name = trimOrNull(m.group(1));
                if (name != null && !name.isEmpty()) {
                    r.sawAnything = true;
                    // This keeps the full trimmed line, not just the name.
                    if (r.deviceLine == null) r.deviceLine = line.trim();
                    if (r.deviceName == null) r.deviceName = name;
                }
            }
            return;
        }
        if (line.indexOf("Driver") >= 0) {
            // The version must be two or three dot-separated numbers at the end of the line. For
            // "Driver : Foo Bar 1.2.3" the name is "Foo Bar" and the version is "1.2.3".
            Matcher m = DXVK_DRIVER.matcher(line.trim());
            if (m.matches()) {
                r.sawAnything = true;
                if (r.driverName == null) r.driverName = trimOrNull(m.group(1));
                if (r.driverVersion == null) r.driverVersion = trimOrNull(m.group(2));
            }
        }
    }

    /**
     * The *.log files in the DXVK_LOG_PATH directory, if one is set, capped at {@code max} files,
     * most recently modified first.
     */
    static File[] dxvkLogFiles(int max) {
        return dxvkLogFiles(max, null);
    }

    /**
     * As {@link #dxvkLogFiles(int)}, but also lists the given directory. Missing directories simply
     * contribute nothing; the bounding is unchanged.
     */
    static File[] dxvkLogFiles(int max, File alsoFrom) {
        try {
            List<File> sources = new ArrayList<File>(2);
            String env = System.getenv("DXVK_LOG_PATH");
            // A blank value, or the literal "none", means there is no DXVK log directory.
            if (env != null && !env.trim().isEmpty() && !"none".equals(env.trim())) {
                sources.add(new File(env.trim()));
            }
            if (alsoFrom != null) {
                sources.add(alsoFrom);
            }
            if (sources.isEmpty()) {
                return new File[0];
            }
            List<File> all = new ArrayList<File>();
            for (File dir : sources) {
                if (dir == null || !dir.isDirectory()) {
                    continue;
                }
                // Any name ending in ".log" passes, which includes the _d3d9 and _d3d8 logs.
                File[] listed = dir.listFiles(new java.io.FilenameFilter() {
                    public boolean accept(File d, String n) {
                        return n.endsWith("_d3d9.log") || n.endsWith("_d3d8.log") || n.endsWith(".log");
                    }
                });
                if (listed != null) {
                    for (File f : listed) {
                        if (f.isFile() && f.canRead()) {
                            all.add(f);
                        }
                    }
                }
            }
            if (all.isEmpty()) {
                return new File[0];
            }
            File[] arr = all.toArray(new File[0]);
            // Sorting newest first means the cap below keeps the most recently written logs. A
            // file whose time cannot be read reports 0 and sorts last.
            Arrays.sort(arr, new Comparator<File>() {
                public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            // A max of 0 yields an empty array. A negative max makes copyOf throw, and the catch
            // turns that into an empty array plus a note.
            return arr.length > max ? Arrays.copyOf(arr, max) : arr;
        } catch (Throwable t) {
            ProbeLog.nonfatalOnce("probe_failed", "DXVK_LOG_PATH scan failed: "
                    + t.getClass().getSimpleName());
            return new File[0];
        }
    }

    /** Fold a {@code driver_id=} token into {@code r}, first occurrence wins. */
    private static void driverId(String line, Result r) {
        // The first id wins, so a later verdict line cannot replace it.
        if (r.driverId != null || line.indexOf("driver_id=") < 0) {
            return;
        }
        // At most 10 digits followed by a word boundary are taken. An 11-digit value therefore
        // does not match at all, and the id stays null.
        Matcher m = DRIVER_ID.matcher(line);
        if (!m.find()) {
            return;
        }
        try {
            r.driverId = Long.valueOf(m.group(1));
        } catch (NumberFormatException ignored) {
            // 10 digits always parses as a long: unreachable.
        }
    }

    /**
     * Blank groups become null, so "unset" has a single representation.
     */
    private static String trimOrNull(String s) {
        if (s == null) return null;
        s = s.trim();
        return s.isEmpty() ? null : s;
    }
}
