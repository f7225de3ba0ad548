package me.obtebex.zh.telemetry.probe;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The DXVK configuration as DXVK resolves it: the {@code DXVK_CONFIG} env string and the
 * {@code dxvk.conf} in the GameData dir (or the file {@code DXVK_CONFIG_FILE} names),
 * section-filtered to the real process name.
 *
 * <p>This reports the working config only.
 */
final class DxvkConf {

    private static final String DEFAULT_NAME = "dxvk.conf";
    private static final String GAME_DATA = "GameData";
    private static final int MAX_LINES = 512;

    /** The raw resolution. */
    static final class Result {
        final Map<String, String> options = new LinkedHashMap<>();
        String envConfig;
        String path;
        File cwd;
        String how;
        String sha;
        Boolean loaded;
    }

    /**
     * Caches the exe name. null means not yet resolved and "" means resolution failed, so a failed
     * lookup is not retried. Concurrent first calls may each resolve and write.
     */
    private volatile static String sExeName;

    private DxvkConf() {
    }

    /** Resolve + parse. Never throws; an unreadable file resolves to {@code loaded=false}. */
    static Result resolve(Context context) {
        Result result = new Result();
        try {
            // A blank DXVK_CONFIG counts as unset.
            result.envConfig = emptyToNull(System.getenv("DXVK_CONFIG"));
            result.cwd = gameDataDir(context);
            String explicitFile = emptyToNull(System.getenv("DXVK_CONFIG_FILE"));
            File file;
            if (explicitFile != null) {
                file = new File(explicitFile);
                if (!file.isAbsolute()) {
                    // With no GameData dir, cwd is null, and File(File, String) then resolves the
                    // name against the process working directory.
                    file = new File(result.cwd, explicitFile);
                }
                result.how = "DXVK_CONFIG_FILE";
            } else {
                if (result.cwd == null) {
                    result.loaded = Boolean.FALSE;
                    result.how = "no GameData dir; relative dxvk.conf unresolvable";
                    ProbeLog.nonfatalOnce("dxvk_conf_missing", result.how);
                    return result;
                }
                file = new File(result.cwd, DEFAULT_NAME);
                result.how = "CWD-relative (engine chdirs into GameData)";
            }
            result.path = file.getAbsolutePath();
            // loaded is false for a missing path, a directory or an unreadable file. sha and the
            // file's options are filled only when it is true.
            result.loaded = file.isFile() && file.canRead();
            if (result.loaded) {
                result.sha = Hashes.sha256(file);
                parseInto(file, result.options);
            } else {
                ProbeLog.nonfatalOnce("dxvk_conf_missing",
                        "DXVK would open " + result.path + " (" + result.how + "); it is not there, so defaults apply");
            }
            // The env string is applied after the file, so its keys override the file's.
            if (result.envConfig != null) {
                // A fresh state starts the env string active, so a section the file left inactive
                // does not mute the env keys.
                parseLineInto(result.envConfig, result.options, new ParseState(), true);
            }
        } catch (Throwable t) {
            ProbeLog.nonfatalOnce("probe_failed", "dxvk.conf resolution failed: " + t.getClass().getSimpleName());
        }
        return result;
    }

    /** Make DXVK's possibly-relative log paths absolute against the resolved GameData dir. */
    static String absolutize(Result result, String path) {
        if (path == null) {
            return null;
        }
        String trimmed = path.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        try {
            File file = new File(trimmed);
            if (file.isAbsolute()) {
                return file.getAbsolutePath();
            }
            // Without a GameData dir, a relative path is returned trimmed but otherwise unchanged.
            File base = result == null ? null : result.cwd;
            if (base != null) {
                return new File(base, trimmed).getAbsolutePath();
            }
            ProbeLog.noteOnce("DXVK logged the relative config path '" + trimmed
                    + "' and no GameData dir resolved, so it stays relative");
        } catch (Throwable t) {
            // Fall through to the raw path; absolutizing is a nicety, not a contract.
        }
        return trimmed;
    }

    /** SHA-256 of the file DXVK named in the log line when one is readable, else null. */
    static String shaOfPath(String path) {
        if (path == null) {
            return null;
        }
        try {
            File file = new File(path);
            return file.isFile() && file.canRead() ? Hashes.sha256(file) : null;
        } catch (Throwable t) {
            ProbeLog.nonfatalOnce("probe_failed", "hashing the config DXVK named failed: " + t.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * The tiler-mode override the config actually names: {@code TRUE} or {@code FALSE} for the
     * values "true" and "false", otherwise {@code null}, meaning the tiler default stands.
     */
    static Boolean tilerModeOverride(Result result) {
        if (result == null) {
            return null;
        }
        // The key lookup is case-sensitive. The value is trimmed and matched case-insensitively,
        // so " TRUE " is true and "1" is null.
        String value = result.options.get("dxvk.tilerMode");
        if (value == null) {
            return null;
        }
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "true":
                return Boolean.TRUE;
            case "false":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /**
     * External storage is preferred, and a candidate counts only if it is a readable directory.
     */
    private static File gameDataDir(Context context) {
        if (context == null) {
            return null;
        }
        try {
            File external = context.getExternalFilesDir(null);
            if (external != null) {
                File dir = new File(external, GAME_DATA);
                if (dir.isDirectory() && dir.canRead()) {
                    return dir;
                }
            }
        } catch (Throwable t) {
            ProbeLog.nonfatalOnce("probe_failed", "external GameData probe failed: " + t.getClass().getSimpleName());
        }
        try {
            File internal = context.getFilesDir();
            if (internal != null) {
                File dir = new File(internal, GAME_DATA);
                if (dir.isDirectory() && dir.canRead()) {
                    return dir;
                }
            }
        } catch (Throwable t) {
            ProbeLog.nonfatalOnce("probe_failed", "internal GameData probe failed: " + t.getClass().getSimpleName());
        }
        return null;
    }

    private static void parseInto(File file, Map<String, String> out) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            // One state spans the whole file and starts active, so keys before the first section
            // header always count.
            ParseState state = new ParseState();
            int read = 0;
            // readLine runs before the counter check, so 512 lines are parsed and a 513th is read
            // but discarded.
            while ((line = reader.readLine()) != null && read++ < MAX_LINES) {
                parseLineInto(line, out, state, false);
            }
        } catch (Throwable t) {
            ProbeLog.nonfatalOnce("probe_failed",
                    "reading " + file.getName() + " failed: " + t.getClass().getSimpleName());
        }
    }

    /** Mutable section state carried across lines: {@code active} gates key capture. */
    private static final class ParseState {
        boolean active = true;
    }

    /**
     * Parse one line (file line or env-string segment) into {@code out}. Section headers flip the
     * capture gate to equality with the real process name; {@code ;} splits the env string into
     * pseudo-lines before parsing.
     */
    private static void parseLineInto(String line, Map<String, String> out, ParseState state, boolean envString) {
        if (line == null) {
            return;
        }
        if (envString) {
            // The env string is a mini config: split on ';' and parse every segment.
            for (String segment : line.split(";")) {
                parseLineInto(segment, out, state, false);
            }
            return;
        }
        int i = 0;
        int len = line.length();
        while (i < len && isSpace(line.charAt(i))) {
            i++;
        }
        if (i >= len) {
            return;
        }
        char first = line.charAt(i);
        if (first == '[') {
            int end = len - 1;
            while (end > i && line.charAt(end) != ']') {
                end--;
            }
            // The header runs to the last ']' on the line. "[game.exe]" gives "game.exe"; "[foo"
            // with no ']' gives "", which never matches a process name.
            String section = line.substring(i + 1, Math.max(i + 1, end));
            String exe = exeName();
            if (exe == null) {
                // Without the process name no section can be matched, so keys after a section
                // header are not captured.
                state.active = false;
                ProbeLog.noteOnce("dxvk.conf carries the section [" + section
                        + "] and /proc/self/exe could not be read, so its keys are reported as not in force");
            } else {
                // The match is exact and case-sensitive.
                state.active = section.equals(exe);
            }
            return;
        }
        // '#' starts a comment only as the first non-blank char. "a=b#c" keeps "b#c", while "a = b
        // # c" yields "b" because the value stops at the space.
        if (first == '#') {
            return;
        }
        int keyStart = i;
        // Keys are letters, digits, '.' and '_'. "dxvk-hud = 1" reads the key "dxvk", then hits
        // '-' instead of '=' and is dropped.
        while (i < len && isKeyChar(line.charAt(i))) {
            i++;
        }
        String key = line.substring(keyStart, i);
        if (key.isEmpty()) {
            return;
        }
        while (i < len && isSpace(line.charAt(i))) {
            i++;
        }
        if (i >= len || line.charAt(i) != '=') {
            return;
        }
        i++;
        while (i < len && isSpace(line.charAt(i))) {
            i++;
        }
        // Value: an unquoted run ends at whitespace; double quotes toggle quoting and are
        // stripped from the value.
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        // `dxvk.hud = "fps, memory"` gives "fps, memory". An unclosed quote runs to the end of the
        // line, and "a =" stores an empty value.
        while (i < len) {
            char c = line.charAt(i);
            if (!quoted && isSpace(c)) {
                break;
            }
            if (c == '"') {
                quoted = !quoted;
            } else {
                value.append(c);
            }
            i++;
        }
        if (state.active) {
            // A later assignment of the same key replaces the earlier one.
            out.put(key, value.toString());
        }
    }

    /** The real process name, e.g. {@code game.exe} — the value a sectioned config must match. */
    private static String exeName() {
        String cached = sExeName;
        if (cached != null) {
            return cached.isEmpty() ? null : cached;
        }
        String resolved;
        try {
            // Canonicalizing resolves the /proc/self/exe link to the binary. If it stays
            // unresolved, the name is "exe".
            File real = new File("/proc/self/exe").getCanonicalFile();
            String name = real.getName();
            // A name of "exe" is treated as unreadable.
            resolved = name == null || name.isEmpty() || "exe".equals(name) ? "" : name;
        } catch (Throwable t) {
            ProbeLog.nonfatalOnce("probe_failed", "/proc/self/exe unreadable: " + t.getClass().getSimpleName());
            resolved = "";
        }
        sExeName = resolved;
        return resolved.isEmpty() ? null : resolved;
    }

    private static String emptyToNull(String s) {
        if (s == null) {
            return null;
        }
        String trimmed = s.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static boolean isKeyChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '.' || c == '_';
    }

    private static boolean isSpace(char c) {
        // '\r' counts as space so CRLF files parse like LF ones; readLine already strips the line
        // break.
        return c == ' ' || c == '\t' || c == '\r';
    }
}
