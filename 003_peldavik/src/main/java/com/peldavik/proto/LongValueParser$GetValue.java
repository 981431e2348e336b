package com.peldavik.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads one int64 field of a serialized message without parsing the message. The field numbers
 * lead through message fields to the value; the stream stays behind the value, so a following
 * parser can read a later field of the same (sub)message.
 */
public class LongValueParser$GetValue {

    private final boolean optional;
    private final int[] path;

    /** optional: a missing field gives the default value instead of an error. */
    public LongValueParser$GetValue(boolean optional, int... path) {
        this.optional = optional;
        this.path = path;
    }

    public long getValue(CodedInputStream stream, long defaultValue) throws IOException {
        if (ProtoHelper.skipToPath(stream, path)) {
            return stream.readInt64();
        }
        if (!optional) {
            throw new InvalidProtocolBufferException("missing field " + Arrays.toString(path));
        }
        return defaultValue;
    }
}
