/*
 * Writes a message as indented text, one line per field value, and nests sub-messages in braces
 * with two more spaces of indent. printToString and print both drive printFields, and valueText
 * decides how each scalar value is shown. An IOException from the Appendable is rethrown as
 * UncheckedIOException.
 */
package com.peldavik.util;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

/**
 * Multi-line text form of a message in which bytes fields are shown as text when they hold
 * printable UTF-8 and as hex otherwise.
 */
public final class ProtoPrinter {

    private ProtoPrinter() {
    }

    public static String printToString(Message message) {
        StringBuilder b = new StringBuilder();
        print(message, b);
        return b.toString();
    }

    public static void print(Message message, Appendable out) {
        try {
            printFields(message, out, "");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void printFields(Message message, Appendable out, String indent) throws IOException {
        // Only the fields that getAllFields reports as present are printed; fields that are not
        // set produce no line.
        for (Map.Entry<Descriptors.FieldDescriptor, Object> e : message.getAllFields().entrySet()) {
            Descriptors.FieldDescriptor field = e.getKey();
            // A repeated field yields a List, and each element gets its own line under the same
            // field name. Wrapping a single value in a one-element list lets both cases share the
            // loop below.
            List<?> values = field.isRepeated() ? (List<?>) e.getValue() : List.of(e.getValue());
            for (Object value : values) {
                out.append(indent).append(field.getName());
                // Map fields are repeated entry messages in protobuf, so they print as nested key
                // and value blocks.
                if (value instanceof Message) {
                    out.append(" {\n");
                    printFields((Message) value, out, indent + "  ");
                    out.append(indent).append("}\n");
                } else {
                    out.append(": ").append(valueText(field, value)).append("\n");
                }
            }
        }
    }

    private static String valueText(Descriptors.FieldDescriptor field, Object value) {
        if (value instanceof ByteString) {
            ByteString bytes = (ByteString) value;
            // Bytes are shown quoted only when they are valid UTF-8 without control characters
            // such as newline or tab, which keeps each value on one line. Otherwise they print as
            // hex, e.g. the bytes 0x00 0x41 give "0x0041".
            if (bytes.isValidUtf8() && bytes.toStringUtf8().chars().noneMatch(Character::isISOControl)) {
                return "\"" + TextFormat.escapeDoubleQuotesAndBackslashes(bytes.toStringUtf8()) + "\"";
            }
            return "0x" + BinaryCodec.toHex(bytes.toByteArray());
        }
        if (value instanceof String) {
            return "\"" + TextFormat.escapeDoubleQuotesAndBackslashes((String) value) + "\"";
        }
        if (value instanceof Descriptors.EnumValueDescriptor) {
            // Enum values print by their name, not their number.
            return ((Descriptors.EnumValueDescriptor) value).getName();
        }
        // Numbers and booleans print through String.valueOf.
        return String.valueOf(value);
    }
}
