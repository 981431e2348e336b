/*
 * Reads one length-delimited bytes value as a ByteString, sets hasResult, then keeps it in
 * byteStringValue or adds it to repeatedValues; returns true when the field is not repeated.
 */
package com.peldavik.proto;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.util.Collection;

class BytesValueParser extends FieldValueParser {

    BytesValueParser(int fieldNumber, Collection repeated) {
        super(fieldNumber, repeated);
    }

    @Override
    boolean parseValue(CodedInputStream stream) throws IOException {
        hasResult = true;

        if (repeated) {
            repeatedValues.add(stream.readBytes());
        } else {
            byteStringValue = stream.readBytes();
        }

        return repeated == false;
    }

}
