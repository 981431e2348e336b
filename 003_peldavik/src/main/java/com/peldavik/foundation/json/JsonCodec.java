/*
 * Converts JSON text to Java values and back. Parsing reads a JsonCharSource one character at a
 * time through a recursive-descent Parser that dispatches on the first character of each value.
 * Its methods share a single pushed-back character, so numbers and words can stop on the character
 * after them without losing it. Encoding walks the value recursively into one StringBuilder and
 * chooses the JSON form by runtime type, failing with JsonParseException for any other type.
 * Parsed numbers come back as Long when they fit and have no point or exponent, otherwise as
 * BigDecimal.
 */
package com.peldavik.foundation.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts between JSON text and plain Java values: objects are Maps (in text order), arrays
 * Lists, strings Strings, numbers Long or Double, true/false Boolean and null null. Encoding also
 * takes arrays, Iterables and enums (as their name).
 */
public final class JsonCodec {

    /**
     * Only static methods; no instances are made.
     */
    private JsonCodec() {
    }
    /** Parses one JSON value; only whitespace may follow it. */
    public static Object parse(JsonCharSource source) throws JsonParseException {
        Parser p = new Parser(source);
        Object value = p.value();
        // next(true) skips whitespace and returns 0 only at the end of input, so any other
        // character means trailing data: "[1] x" fails while "[1]  \n" passes.
        if (p.next(true) != 0) {
            throw new JsonParseException("unexpected data after the JSON value in " + source);
        }
        return value;
    }

    /**
     * The whole tree is checked while it is written, so an unsupported type at any depth fails the
     * call and no partial text is returned.
     */
    public static String encode(Object value) throws JsonParseException {
        return appendJson(value, new StringBuilder()).toString();
    }

    /** Like {@link #encode}, for values known to be encodable; throws IllegalArgumentException otherwise. */
    public static String serialize(Object value) {
        try {
            return encode(value);
        } catch (JsonParseException e) {
            // Keeps the message and cause, so the name of the unsupported class stays visible.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Appends to out and returns the same builder so calls can chain; nested maps and lists
     * recurse into this builder.
     */
    public static StringBuilder appendJson(Object value, StringBuilder out) throws JsonParseException {
        // null, Boolean and Number are written in their toString form: null gives null, Long 5
        // gives 5, Double 1.5 gives 1.5.
        if (value == null || value instanceof Boolean || value instanceof Number) {
            out.append(value);
        } else if (value instanceof CharSequence || value instanceof Enum || value instanceof Character) {
            // Enums are written by name(), not toString(); a Character becomes a one-character
            // string.
            appendString(value instanceof Enum ? ((Enum<?>) value).name() : value.toString(), out);
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // A comma goes before every entry except the first.
                out.append(first ? "" : ",");
                first = false;
                // Keys pass through String.valueOf, so a key of any type becomes a JSON string and
                // a null key becomes "null".
                appendString(String.valueOf(e.getKey()), out);
                out.append(':');
                appendJson(e.getValue(), out);
            }
            out.append('}');
        } else if (value instanceof Iterable || value instanceof Object[]) {
            // Object arrays are viewed as a List so both cases share one loop; primitive arrays
            // are not Object[] and reach the error branch.
            Iterable<?> items = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (Iterable<?>) value;
            out.append('[');
            boolean first = true;
            for (Object item : items) {
                out.append(first ? "" : ",");
                first = false;
                appendJson(item, out);
            }
            out.append(']');
        } else {
            // value cannot be null here, because null was handled by the first branch.
            throw new JsonParseException("cannot encode " + value.getClass().getName() + " as JSON");
        }
        return out;
    }

    /**
     * Writes s as a quoted JSON string, escaping the quote, the backslash and control characters.
     */
    private static void appendString(String s, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }

    /** Recursive descent parser with one character of lookahead. */
    private static final class Parser {
        private final JsonCharSource in;
        /**
         * Returned by the next call to next() before the source is read again; 0 means none is
         * held. number(), word() and array() put back the character they read one too far.
         */
        private char pushedBack;

        Parser(JsonCharSource in) {
            this.in = in;
        }

        /** The next character (skipping whitespace if asked), or 0 at the end. */
        char next(boolean skipWhitespace) throws JsonParseException {
            // Loops only to skip whitespace; the held-back character takes priority over the
            // source.
            while (true) {
                char c;
                if (pushedBack != 0) {
                    c = pushedBack;
                    pushedBack = 0;
                } else if (in.hasMore()) {
                    c = in.nextChar();
                } else {
                    return 0;
                }
                // With skipWhitespace false, as inside strings and numbers, whitespace is returned
                // like any other character.
                if (!skipWhitespace || !Character.isWhitespace(c)) {
                    return c;
                }
            }
        }

        /**
         * Like next(true), but end of input is an error; used wherever the grammar needs more
         * text.
         */
        char expectNext() throws JsonParseException {
            char c = next(true);
            if (c == 0) {
                throw new JsonParseException("unexpected end of JSON text");
            }
            return c;
        }

        /**
         * The opening brace, bracket or quote is consumed here, so object(), array() and string()
         * start just after it.
         */
        Object value() throws JsonParseException {
            char c = expectNext();
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                default:
                    // The first character is already consumed, so it is passed to number().
                    if (c == '-' || Character.isDigit(c)) {
                        return number(c);
                    }
                    // A whole run of letters is read before matching, so "tru" or "nulls" fail as
                    // unexpected tokens instead of half-matching.
                    if (Character.isLetter(c)) {
                        String word = word(c);
                        switch (word) {
                            case "true": return Boolean.TRUE;
                            case "false": return Boolean.FALSE;
                            case "null": return null;
                            default: throw new JsonParseException("unexpected token '" + word + "'");
                        }
                    }
                    throw new JsonParseException("unexpected character '" + c + "'");
            }
        }

        /**
         * Called after '{'. A LinkedHashMap keeps members in text order; a repeated name keeps the
         * last value at the position of its first occurrence.
         */
        Map<String, Object> object() throws JsonParseException {
            Map<String, Object> map = new LinkedHashMap<>();
            char c = expectNext();
            if (c == '}') {
                return map;
            }
            while (true) {
                // After a comma a member name must follow, so a trailing comma, as in {"a":1,},
                // fails here.
                if (c != '"') {
                    throw new JsonParseException("expected a member name, got '" + c + "'");
                }
                String key = string();
                if (expectNext() != ':') {
                    throw new JsonParseException("expected ':' after \"" + key + "\"");
                }
                map.put(key, value());
                c = expectNext();
                if (c == '}') {
                    return map;
                }
                if (c != ',') {
                    throw new JsonParseException("expected ',' or '}', got '" + c + "'");
                }
                // Reads the token after ',' for the member-name check at the top of the loop.
                c = expectNext();
            }
        }

        /**
         * Called after '['; elements may be any value, including nested arrays and objects.
         */
        List<Object> array() throws JsonParseException {
            List<Object> list = new ArrayList<>();
            char c = expectNext();
            if (c == ']') {
                return list;
            }
            // Anything other than ']' starts the first element, so it is pushed back for value()
            // to read again.
            pushedBack = c;
            while (true) {
                // After a ',' value() reads the next element itself; a trailing comma, as in [1,],
                // makes value() see ']' and fail.
                list.add(value());
                c = expectNext();
                if (c == ']') {
                    return list;
                }
                if (c != ',') {
                    throw new JsonParseException("expected ',' or ']', got '" + c + "'");
                }
            }
        }

        /**
         * Called after the opening quote; reads raw characters without skipping whitespace until
         * an unescaped quote.
         */
        String string() throws JsonParseException {
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = next(false);
                if (c == 0) {
                    throw new JsonParseException("unterminated string");
                }
                if (c == '"') {
                    return b.toString();
                }
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                // The character after a backslash selects the escape; end of input yields 0 and
                // fails as a bad escape.
                c = next(false);
                switch (c) {
                    case '"': case '\\': case '/': b.append(c); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u':
                        int code = 0;
                        for (int i = 0; i < 4; i++) {
                            int d = Character.digit(next(false), 16);
                            if (d < 0) {
                                throw new JsonParseException("bad \\u escape");
                            }
                            code = code * 16 + d;
                        }
                        b.append((char) code);
                        break;
                    default:
                        throw new JsonParseException("bad escape '\\" + c + "'");
                }
            }
        }

        /**
         * Collects the first character and then any run of digits, signs, points and exponent
         * letters, and leaves the check of the text to the number parsers.
         */
        Object number(char first) throws JsonParseException {
            StringBuilder b = new StringBuilder().append(first);
            char c;
            while ((c = next(false)) != 0 && (Character.isDigit(c) || "+-.eE".indexOf(c) >= 0)) {
                b.append(c);
            }
            // The stopping character, or 0 at end, is pushed back for the caller's next read.
            pushedBack = c;
            String s = b.toString();
            try {
                // Text without a point or exponent tries Long first: "42" gives Long 42,
                // "9223372036854775808" overflows Long and becomes a BigDecimal, and "1.5" or
                // "2e3" go straight to BigDecimal.
                if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
                    try {
                        return Long.parseLong(s);
                    } catch (NumberFormatException tooLarge) {
                        // falls through to a decimal
                    }
                }
                return new java.math.BigDecimal(s);
            } catch (NumberFormatException e) {
                // Text that the scan accepted but that is no number, such as "1-2" or "-", ends
                // here.
                throw new JsonParseException("bad number '" + s + "'");
            }
        }

        /**
         * Reads letters only and pushes back the first non-letter for the caller.
         */
        String word(char first) throws JsonParseException {
            StringBuilder b = new StringBuilder().append(first);
            char c;
            while ((c = next(false)) != 0 && Character.isLetter(c)) {
                b.append(c);
            }
            pushedBack = c;
            return b.toString();
        }
    }
}
