/*
 * Parses JSON text by recursive descent over one string, with a cursor that every reader method
 * advances past what it consumes. parse skips whitespace, reads one value and then requires the
 * cursor to sit at the end of the text. value picks a reader from the first character, and object
 * and array call value again with depth + 1 so that nesting is bounded. Every failure throws Bad
 * with the cursor offset where it was found. Each parse builds a fresh instance, so no cursor
 * state is shared between calls.
 */
package me.obtebex.zh.telemetry.term;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A strict, small JSON reader covering objects, arrays, strings with the
 * standard escapes, numbers, and the literals. It is not a general-purpose JSON
 * library: depth is bounded and numbers outside that grammar are malformed.
 *
 * Values are returned as {@code LinkedHashMap<String,Object>} (key order kept),
 * {@code List<Object>}, {@code String}, {@code Long}/{@code Double},
 * {@code Boolean} and {@code null}. Any malformation throws {@link Bad}.
 */
final class MiniJson {

    /** Thrown on any input this reader will not accept. */
    static final class Bad extends RuntimeException {
        /**
         * The offset is the cursor index at the failure, so "[1,]" reports "not a value at offset
         * 3".
         */
        Bad(String msg, int at) {
            super(msg + " at offset " + at);
        }
    }

    // Nesting we will tolerate; stops a pathological input from blowing the stack.
    private static final int MAX_DEPTH = 32;

    private final String s;
    /**
     * Index of the next unread character; everything before it has been consumed.
     */
    private int i;

    private MiniJson(String s) {
        this.s = s;
    }

    /** Parse a whole document; trailing non-whitespace is an error. */
    static Object parse(String text) {
        if (text == null) throw new Bad("null input", 0);
        MiniJson p = new MiniJson(text);
        p.ws();
        Object v = p.value(0);
        p.ws();
        // For "1 2" the value ends at 1, the whitespace skip moves to 2, and 2 is not 3, so this
        // throws at offset 2.
        if (p.i != text.length()) throw new Bad("trailing garbage", p.i);
        return v;
    }

    // ---- grammar ----------------------------------------------------------

    private Object value(int depth) {
        // The top-level value is depth 0, so a 34th nested container, or a scalar inside 33 nested
        // containers, reaches depth 33 and is rejected.
        if (depth > MAX_DEPTH) throw new Bad("too deep", i);
        if (i >= s.length()) throw new Bad("truncated", i);
        char c = s.charAt(i);
        switch (c) {
            case '{': return object(depth);
            case '[': return array(depth);
            case '"': return string();
            case 't': return lit("true", Boolean.TRUE);
            case 'f': return lit("false", Boolean.FALSE);
            case 'n': return lit("null", null);
            // Any other first character lands here, and number() throws "not a value" when it
            // finds no number characters.
            default: return number();
        }
    }

    private LinkedHashMap<String, Object> object(int depth) {
        expect('{');
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        ws();
        // At end of input peek returns 0, so a lone "{" enters the loop and string() throws
        // "truncated".
        if (peek() == '}') {
            i++;
            return out;
        }
        for (;;) {
            ws();
            String key = string();
            ws();
            expect(':');
            ws();
            // A repeated key overwrites the earlier value but keeps the key's first position in
            // the map.
            out.put(key, value(depth + 1));
            ws();
            char c = next();
            if (c == '}') return out;
            // next already moved past the offending character, so i - 1 points at it.
            if (c != ',') throw new Bad("expected , or }", i - 1);
        }
    }

    private List<Object> array(int depth) {
        expect('[');
        List<Object> out = new ArrayList<>();
        ws();
        if (peek() == ']') {
            i++;
            return out;
        }
        for (;;) {
            ws();
            out.add(value(depth + 1));
            ws();
            char c = next();
            if (c == ']') return out;
            if (c != ',') throw new Bad("expected , or ]", i - 1);
        }
    }

    private String string() {
        expect('"');
        StringBuilder b = new StringBuilder(24);
        for (;;) {
            if (i >= s.length()) throw new Bad("unterminated string", i);
            char c = s.charAt(i++);
            if (c == '"') return b.toString();
            if (c != '\\') {
                b.append(c);
                continue;
            }
            if (i >= s.length()) throw new Bad("unterminated escape", i);
            char e = s.charAt(i++);
            switch (e) {
                case '"':
                    b.append('"');
                    break;
                case '\\':
                    b.append('\\');
                    break;
                case '/':
                    b.append('/');
                    break;
                case 'b':
                    b.append('\b');
                    break;
                case 'f':
                    b.append('\f');
                    break;
                case 'n':
                    b.append('\n');
                    break;
                case 'r':
                    b.append('\r');
                    break;
                case 't':
                    b.append('\t');
                    break;
                case 'u': {
                    if (i + 4 > s.length()) throw new Bad("short \\u", i);
                    // Four hex digits exactly: a sign or any other character is Bad.
                    String hex = s.substring(i, i + 4);
                    if (!hex.matches("[0-9A-Fa-f]{4}")) throw new Bad("bad \\u", i);
                    int code = Integer.parseInt(hex, 16);
                    b.append((char) code);
                    i += 4;
                    break;
                }
                default:
                    throw new Bad("bad escape \\" + e, i - 1);
            }
        }
    }

    private Object number() {
        int start = i;
        // The scan accepts digits, signs, dots and exponent letters in any order; the valueOf
        // calls then decide, so "1.2.3" fails Double.valueOf and becomes Bad.
        if (peek() == '-') i++;
        while (i < s.length() && isNum(s.charAt(i))) i++;
        if (i == start) throw new Bad("not a value", start);
        String tok = s.substring(start, i);
        // "12" becomes Long 12, while "1.5" or "2e3" become Double.
        if (tok.indexOf('.') >= 0 || tok.indexOf('e') >= 0 || tok.indexOf('E') >= 0) {
            try {
                return Double.valueOf(tok);
            } catch (NumberFormatException ex) {
                throw new Bad("bad number " + tok, start);
            }
        }
        try {
            return Long.valueOf(tok);
        } catch (NumberFormatException ex) {
            // Magnitude beyond a long; keep it as a double rather than fail.
            try {
                // For example "99999999999999999999" overflows a long but parses as the double
                // 1.0E20.
                return Double.valueOf(tok);
            } catch (NumberFormatException ex2) {
                throw new Bad("bad number " + tok, start);
            }
        }
    }

    private Object lit(String word, Object value) {
        // A cut-off literal such as "tru" at the end of the text fails startsWith and is reported
        // at its first letter.
        if (!s.startsWith(word, i)) throw new Bad("bad literal", i);
        i += word.length();
        return value;
    }

    // ---- cursor -----------------------------------------------------------

    private void ws() {
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') i++;
            else return;
        }
    }

    private char peek() {
        // Returning 0 at the end lets callers compare without a bounds check.
        return i < s.length() ? s.charAt(i) : 0;
    }

    private char next() {
        if (i >= s.length()) throw new Bad("truncated", i);
        return s.charAt(i++);
    }

    private void expect(char c) {
        // Reading "[1 2]" gives '2' where ',' or ']' is expected, and the error points at that
        // character.
        if (next() != c) throw new Bad("expected " + c, i - 1);
    }

    private static boolean isNum(char c) {
        return (c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.' || c == 'e' || c == 'E';
    }
}
