package me.obtebex.zh.telemetry.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PII redaction over free text: email addresses, MAC addresses, Wi-Fi SSIDs, and the account-name
 * component of absolute paths (/home/&lt;user&gt;, /Users/&lt;user&gt;, /media/&lt;user&gt;,
 * X:\Users\&lt;user&gt;) are replaced with fixed placeholders.
 *
 * <p>Fixed ordered regex passes. {@link #scrub} never throws — a fault yields a fixed sentinel.
 */
public final class Redact {

    private Redact() {}

    /** Placeholder for the account-name component of a path. */
    private static final String USER = "<user>";

    /**
     * P, R and SENTINEL are parallel arrays paired by index. A new pass needs an entry in all
     * three, in the same slot.
     */
    private static final Pattern[] P = {
            Pattern.compile("[A-Za-z0-9._%+\\-]{1,64}@[A-Za-z0-9.\\-]{1,128}\\.[A-Za-z]{2,24}"),
            Pattern.compile("\\b[0-9A-Fa-f]{2}(?::[0-9A-Fa-f]{2}){5}\\b"),
            Pattern.compile("(?i)\\bssid\\b\\s{0,8}[=:]\\s{0,8}(?:\"[^\"]{0,64}\"|'[^']{0,64}'|[^\\s,;]{1,64})"),
            Pattern.compile("(?i)(/home/)[^/\\s:;,\"']{1,64}"),
            Pattern.compile("(?i)(/Users/)[^/\\s:;,\"']{1,64}"),
            Pattern.compile("(?i)(/media/)[^/\\s:;,\"']{1,64}"),
            Pattern.compile("(?i)([A-Za-z]:\\\\Users\\\\)[^\\\\\\s:;,\"']{1,64}"),
    };
    /**
     * $1 puts the captured path prefix back in the input's own case. Example: "/home/someone/x"
     * becomes "/home/<user>/x". The SSID pass rewrites the separator to "=" and drops any quotes.
     */
    private static final String[] R = {"<email>", "<mac>", "ssid=<user>",
            "$1" + USER, "$1" + USER, "$1" + USER, "$1" + USER};

    /**
     * Lowercase tokens paired with {@link #P} by index; a pass runs only when its token occurs in the
     * input (matched case-insensitively).
     */
    private static final String[] SENTINEL = {
            "@", ":", "ssid", "/home/", "/users/", "/media/", "\\",
    };

    /**
     * Returns {@code value} with every matched literal replaced by its fixed placeholder.
     * {@code null}/empty pass through. Any fault yields {@code "<redaction-failed>"}.
     */
    public static String scrub(String value) {
        if (value == null || value.isEmpty()) return value;
        String s = value;
        try {
            for (int i = 0; i < P.length; i++) {
                // Cheap prefilter: each token is a substring every match of its pattern must
                // contain, or the pass would wrongly be skipped.
                if (!containsIgnoreCase(s, SENTINEL[i])) continue;
                Matcher m = P[i].matcher(s);
                if (m.find()) s = m.replaceAll(R[i]);
            }
        } catch (Throwable t) {
            // Returns the sentinel, not the partly scrubbed text, so a fault mid-way never hands
            // out unscrubbed input.
            return "<redaction-failed>";
        }
        return s;
    }

    /** Case-insensitive substring check; {@code needle} must be lowercase. */
    private static boolean containsIgnoreCase(String haystack, String needle) {
        // A needle longer than the haystack makes limit negative, so the loop never runs and the
        // result is false. Only ASCII letters are folded.
        int n = needle.length(), limit = haystack.length() - n;
        outer:
        for (int i = 0; i <= limit; i++) {
            for (int j = 0; j < n; j++) {
                char a = haystack.charAt(i + j);
                if (a >= 'A' && a <= 'Z') a += 'a' - 'A';
                if (a != needle.charAt(j)) continue outer;
            }
            return true;
        }
        return false;
    }

    /** {@link #scrub} then cap to {@code maxChars}. */
    public static String scrub(String value, int maxChars) {
        // Scrub runs before the cut, so truncation cannot break a match in half and leave a
        // fragment the patterns would miss.
        return clamp(scrub(value), maxChars);
    }

    /** Caps {@code s} to {@code max} chars with an ellipsis when cut. {@code null}/{@code <=0 max}
     *  pass through. */
    public static String clamp(String s, int max) {
        if (s == null || max <= 0 || s.length() <= max) return s;
        // The result never exceeds max. Example: "abcdefgh" with max 6 gives "abc...", and with
        // max 2 gives "ab".
        return max <= 3 ? s.substring(0, max) : s.substring(0, max - 3) + "...";
    }

    /**
     * Recursively rebuilds a map/list structure, scrubbing every string leaf. Map entries with a null
     * key are dropped and keys are stringified. Other values pass through unchanged.
     */
    public static Object deep(Object value) {
        if (value instanceof String) {
            return scrub((String) value);
        }
        if (value instanceof Map) {
            Map<?, ?> in = (Map<?, ?>) value;
            LinkedHashMap<String, Object> out =
                    new LinkedHashMap<>(Math.max(4, in.size() * 2));
            for (Map.Entry<?, ?> e : in.entrySet()) {
                // Keys that stringify equal collapse into one entry, and the later value wins.
                if (e.getKey() == null) continue;
                // Recursion follows every nested map and list, so the input must be acyclic.
                out.put(String.valueOf(e.getKey()), deep(e.getValue()));
            }
            return out;
        }
        if (value instanceof List) {
            List<?> in = (List<?>) value;
            ArrayList<Object> out = new ArrayList<>(in.size());
            for (Object o : in) {
                out.add(deep(o));
            }
            return out;
        }
        return value;
    }
}
