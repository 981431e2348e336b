package com.peldavik.util;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.TextFormat;

/**
 * One-line text of a message, or of a list of messages or values, for log lines and audit
 * events.
 */
public final class EndpointListFormatter {

    private EndpointListFormatter() {
    }

    /** A message in short text format, an iterable as "[a, b]", anything else as toString. */
    public static String format(Object value) {
        if (value instanceof MessageOrBuilder) {
            return TextFormat.shortDebugString((MessageOrBuilder) value);
        }
        if (value instanceof Iterable) {
            StringBuilder b = new StringBuilder("[");
            for (Object o : (Iterable<?>) value) {
                b.append(b.length() > 1 ? ", " : "").append(format(o));
            }
            return b.append("]").toString();
        }
        return String.valueOf(value);
    }
}
