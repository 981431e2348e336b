package com.peldavik.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;

/**
 * Helpers for reading serialized messages field by field, without parsing them into objects.
 */
public final class ProtoHelper {

    private ProtoHelper() {
    }

    /**
     * The tag of the field with its wire type bits cleared, which is what the field value parsers
     * compare read tags against.
     */
    static int toWireTypedTag(int fieldNumber) {
        return fieldNumber << 3;
    }

    /**
     * Skips fields until one with the given number; true with the stream behind that field's tag,
     * false at the end of the message.
     */
    public static boolean skipToTag(int fieldNumber, CodedInputStream stream) throws IOException {
        for (int tag = stream.readTag(); tag != 0; tag = stream.readTag()) {
            if (WireFormat.getTagFieldNumber(tag) == fieldNumber) {
                return true;
            }
            stream.skipField(tag);
        }
        return false;
    }

    /**
     * Skips to the field at the end of a path of field numbers, entering the message fields on the
     * way (the entered message's length becomes the stream's limit); true with the stream behind
     * the last field's tag, false if a field on the path is missing.
     */
    static boolean skipToPath(CodedInputStream stream, int[] path) throws IOException {
        for (int i = 0; i < path.length; i++) {
            if (!skipToTag(path[i], stream)) {
                return false;
            }
            if (i < path.length - 1) {
                stream.pushLimit(stream.readRawVarint32());
            }
        }
        return true;
    }
}
