/*
 * Null-tolerant emptiness checks, byte search, splitting and decimal parsing over protobuf
 * ByteStrings.
 */
package com.peldavik.util;

import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.List;

public final class ByteStringUtil {

    private ByteStringUtil() {
    }

    /**
     * A null value counts as empty, so callers need no separate null check.
     */
    public static boolean isEmpty(ByteString bytes) {
        return bytes == null || bytes.isEmpty();
    }

    public static boolean isNullOrEmpty(ByteString bytes) {
        return bytes == null || bytes.isEmpty();
    }

    /** @return the index of the first {@code b}, or -1 */
    public static int indexOf(ByteString bytes, byte b) {
        for (int i = 0; i < bytes.size(); i++) {
            if (bytes.byteAt(i) == b) {
                return i;
            }
        }
        return -1;
    }

    public static boolean containsByte(ByteString bytes, byte b) {
        return indexOf(bytes, b) >= 0;
    }

    /** Splits at every occurrence of {@code separator}; "a,,b" gives "a", "", "b". */
    public static List<ByteString> split(ByteString bytes, ByteString separator) {
        List<ByteString> parts = new ArrayList<>();
        int start = 0;
        int i = 0;
        // The scan compares the separator at every offset and jumps past each match. For "a,,b"
        // with ",", index 1 adds "a", index 2 adds "", and the tail adds "b".
        while (i + separator.size() <= bytes.size()) {
            // An empty separator never matches, so the loop only walks to the end and the whole
            // input comes back as one part.
            if (!separator.isEmpty() && bytes.substring(i, i + separator.size()).equals(separator)) {
                parts.add(bytes.substring(start, i));
                i += separator.size();
                start = i;
            } else {
                i++;
            }
        }
        // The remainder after the last match is always added, so the list is never empty: "a,"
        // gives "a" and "", and empty input gives one empty part.
        parts.add(bytes.substring(start));
        return parts;
    }

    /** Parses the decimal number the bytes spell; throws NumberFormatException otherwise. */
    public static long parseLong(ByteString bytes) {
        // The bytes are decoded as UTF-8 and then parsed by Long.parseLong, so a leading sign is
        // accepted but surrounding spaces are not.
        return Long.parseLong(bytes.toStringUtf8());
    }
}
