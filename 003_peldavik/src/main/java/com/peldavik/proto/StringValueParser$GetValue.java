package com.peldavik.proto;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/** Reads one top-level string field of a serialized message without parsing the message. */
public class StringValueParser$GetValue {

    private final int fieldNumber;

    public StringValueParser$GetValue(int fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    /** The field's value, or null if the message lacks it. */
    public String getValue(CodedInputStream stream) throws IOException {
        return ProtoHelper.skipToTag(fieldNumber, stream) ? stream.readString() : null;
    }
}
