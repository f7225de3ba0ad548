package me.obtebex.zh.telemetry.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Streaming extractor that pulls a few scalar values out of a JSON file
 * without building a DOM.
 *
 * <ul>
 *   <li>Top-level members are recorded under their bare key, members of a
 *       top-level object as {@code parent.key}; anything deeper is scanned
 *       but not recorded. Nesting is bounded by {@link #MAX_DEPTH}.
 *   <li>Values are returned raw: strings unescaped, numbers and booleans as
 *       their literal token text. Arrays are skipped.
 *   <li>String values are capped to {@link #MAX_VALUE_CHARS}.
 * </ul>
 * Missing fields are absent from the returned map; an explicit JSON null is
 * reported as {@link #NULL}. The first occurrence of a key wins.
 */
final class RecordPeek {

    /** A field whose JSON value is the bare token {@code null}. Distinct from absence. */
    static final String NULL = " null";

    /**
     * Values nested deeper than this are skipped instead of recursed into, which bounds stack use.
     */
    private static final int MAX_DEPTH = 32;

    /** String values longer than this are truncated. */
    private static final int MAX_VALUE_CHARS = 8 * 1024;

    private final Reader in;
    private final Set<String> wanted;
    private final Map<String, String> out = new HashMap<String, String>();
    private int found;
    /**
     * -2 is used as the empty marker because -1 (end of stream) can itself be pushed back, as
     * parseObject does with a missing colon.
     */
    private int pushback = -2; // -2 = empty, else a pushed-back char (>= -1)

    private RecordPeek(Reader in, Set<String> wanted) {
        this.in = in;
        this.wanted = wanted;
    }

    /**
     * Read the named fields from {@code file}.
     *
     * @param file   the JSON file; absent/unreadable yields an empty map.
     * @param fields the field names to extract.
     * @return found field -> raw scalar text ({@link #NULL} for explicit null);
     *         never {@code null}.
     */
    static Map<String, String> read(File file, String... fields) {
        Set<String> wanted = new HashSet<String>();
        Collections.addAll(wanted, fields);
        Reader r = null;
        try {
            if (file == null || !file.isFile()) return Collections.emptyMap();
            r = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file), StandardCharsets.UTF_8), 8192);
            RecordPeek p = new RecordPeek(r, wanted);
            // The root is parsed with parent "", so members of a root object are recorded under
            // their bare keys.
            p.parseValue("", 0);
            return Collections.unmodifiableMap(p.out);
        } catch (Throwable t) {
            // Any parse or I/O error discards everything found so far: the caller gets an empty
            // map, not a partial one.
            return Collections.emptyMap();
        } finally {
            close(r);
        }
    }

    /**
     * Parses one JSON value and records it under {@code parent} when that name
     * is wanted. {@code parent == ""} means top level; {@code null} means the
     * value is not recorded.
     */
    private void parseValue(String parent, int depth) throws IOException {
        // Once every wanted key has been stored, remaining values are skipped without being
        // recorded. With an empty field list this is true from the start, so the map is always
        // empty. Duplicate field names collapse in the set.
        if (depth > MAX_DEPTH || found >= wanted.size()) {
            /* Too deep, or everything wanted is found: skip the value. */
            skipValue();
            return;
        }
        int c = skipWs();
        if (c < 0) return;
        if (c == '{') {
            parseObject(parent, depth);
        } else if (c == '[') {
            parseArray(depth);
        } else if (c == '"') {
            store(parent, readString());
        } else {
            String lit = readLiteral(c);
            // Only the bare token null becomes NULL. Numbers, true, false and any other bare token
            // are stored as their raw text.
            store(parent, "null".equals(lit) ? NULL : lit);
        }
    }

    private void parseObject(String parent, int depth) throws IOException {
        for (;;) {
            int c = skipWs();
            if (c < 0 || c == '}') return;
            if (c == ',') continue;
            // A member that does not start with a quoted key ends this object's scan.
            if (c != '"') return;
            String key = readString();
            int colon = skipWs();
            if (colon != ':') {
                // Malformed; bail conservatively.
                pushback = colon;
                return;
            }
            /* Scope: top-level members use their bare key, members one level
             * down use "parent.key"; deeper members and members of an
             * unrecorded parent get null and are not recorded. */
            String scope;
            // The root object is parsed at depth 0 and its members at depth 1. So {"a":{"b":1}}
            // records "a.b" = "1", while the 3 in {"a":{"b":{"c":3}}} is not recorded under any
            // name.
            if (parent != null && depth < 2) {
                scope = parent.isEmpty() ? key : parent + "." + key;
            } else {
                scope = null;
            }
            parseValue(scope, depth + 1);
        }
    }

    private void parseArray(int depth) throws IOException {
        /* Array elements are never recorded; skip them. */
        for (;;) {
            int c = skipWs();
            if (c < 0 || c == ']') return;
            if (c == ',') continue;
            if (c == '}') {
                // The brace is left for the enclosing object so that it can end.
                pushback = c; // let the enclosing object see the brace
                return;
            }
            // The element's first character is pushed back so skipValue starts from it.
            pushback = c;
            skipValue();
        }
    }

    /** Skips one JSON value in string-aware mode without storing anything. */
    private void skipValue() throws IOException {
        int depth = 0;
        for (;;) {
            int c = skipWs();
            if (c < 0) return;
            if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                // A close with no matching open belongs to the caller, so it is pushed back.
                if (depth == 0) { // unbalanced close: hand back to the parent
                    pushback = c;
                    return;
                }
                depth--;
            } else if (c == '"') {
                readString();
            } else if (c == ',') {
                if (depth == 0) {
                    // A comma at depth 0 ends the value. It is pushed back so the caller consumes
                    // it as the separator.
                    pushback = c; // value == the whole element
                    return;
                }
            } else if (c == ':') {
                continue;
            } else {
                readLiteral(c);
            }
            // At depth 0 a scalar is the whole value, and a container is complete once its
            // matching close has been read.
            if (depth == 0) return;
        }
    }

    private void store(String parent, String value) {
        if (parent == null) return;
        if (!wanted.contains(parent)) return;
        // found counts distinct stored keys, so it reaches wanted.size() exactly when all wanted
        // keys are present.
        if (out.containsKey(parent)) return; // first occurrence wins
        out.put(parent, value);
        found++;
    }

    /** Reads a JSON string token (opening quote already consumed), unescaping. */
    private String readString() throws IOException {
        StringBuilder sb = new StringBuilder(64);
        for (;;) {
            int c = read();
            if (c < 0 || c == '"') break;
            if (c == '\\') {
                int e = read();
                if (e < 0) break;
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        int code = 0;
                        for (int i = 0; i < 4; i++) {
                            int h = read();
                            if (h < 0) return sb.toString();
                            // hex maps any non-hex character to 0, so a malformed escape still
                            // yields one char.
                            code = (code << 4) | hex(h);
                        }
                        sb.append((char) code);
                        break;
                    default: sb.append((char) e);
                }
            } else {
                sb.append((char) c);
            }
            // Checked after each append, so a returned value holds at most MAX_VALUE_CHARS + 1 =
            // 8193 chars.
            if (sb.length() > MAX_VALUE_CHARS) {
                // Truncate: consume to the closing quote, return what we have.
                for (;;) {
                    int d = read();
                    if (d < 0 || d == '"') break;
                    // The escaped character is consumed so that an escaped quote does not end the
                    // skip early.
                    if (d == '\\') read();
                }
                break;
            }
        }
        return sb.toString();
    }

    /** Reads a bare token up to a JSON delimiter. */
    private String readLiteral(int first) throws IOException {
        StringBuilder sb = new StringBuilder(16);
        sb.append((char) first);
        for (;;) {
            int c = read();
            if (c < 0 || c == ',' || c == '}' || c == ']'
                    || c == ' ' || c == '\n' || c == '\r' || c == '\t') {
                if (c >= 0) pushback = c;
                break;
            }
            sb.append((char) c);
            if (sb.length() > 64) break;
        }
        return sb.toString();
    }

    private int skipWs() throws IOException {
        for (;;) {
            int c = read();
            if (c < 0) return -1;
            if (c != ' ' && c != '\n' && c != '\r' && c != '\t') return c;
        }
    }

    private int read() throws IOException {
        if (pushback != -2) {
            int c = pushback;
            pushback = -2;
            return c;
        }
        return in.read();
    }

    private static void close(Reader r) {
        if (r == null) return;
        try { r.close(); } catch (IOException ignored) { }
    }

    private static int hex(int c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return 0;
    }
}
