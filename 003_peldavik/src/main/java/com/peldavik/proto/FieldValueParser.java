/*
 * Shared state for single-field parsers: matchesTag tests a read tag against the field's
 * precomputed wireTag, and a subclass's parseValue reads one value, sets hasResult and leaves it
 * in a typed field or in repeatedValues, which the getters expose.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

abstract class FieldValueParser implements MessageParser$BoolValue, MessageParser$ByteStringValue, MessageParser$IntValue,
        MessageParser$LongValue, MessageParser$RepeatedValue {

    final int fieldNumber;
    final int wireTag;
    final Collection listValues;
    final boolean repeated;

    protected boolean hasResult;
    ByteString byteStringValue;
    int intValue;
    long longValue;
    boolean boolValue;

    Collection repeatedValues;

    {
        // Defaults to ByteString.EMPTY so getByteStringValue never returns null when the field was
        // absent.
        byteStringValue = ByteString.EMPTY;
    }


    FieldValueParser(int fieldNumber, Collection list) {
        // A non-null list marks the field as repeated; listValues is set to the empty list
        // whatever was passed.
        this.repeated = list != null;
        this.fieldNumber = fieldNumber;
        this.wireTag = ProtoHelper.toWireTypedTag(fieldNumber);
        listValues = Collections.EMPTY_LIST;
    }

    FieldValueParser(int fieldNumber, Collection list, boolean isPacked) {
        // Here repeated follows isPacked, and the given list is kept in listValues.
        this.repeated = isPacked;
        this.fieldNumber = fieldNumber;
        this.wireTag = ProtoHelper.toWireTypedTag(fieldNumber);
        this.listValues = list;
    }

    boolean isPacked() {
        return false;
    }

    abstract boolean parseValue(CodedInputStream stream) throws IOException;

    /**
     * Exact equality with the tag computed at construction.
     */
    boolean matchesTag(int readTag) {
        return readTag == this.wireTag;
    }

    @Override
    public boolean hasResult() {
        return hasResult;
    }

    @Override
    public boolean getBoolValue() {
        return boolValue;
    }

    @Override
    public int getIntValue() {
        return intValue;
    }

    @Override
    public long getLongValue() {
        return longValue;
    }

    @Override
    public ByteString getByteStringValue() {
        return byteStringValue;
    }

    @Override
    public Collection getValues() {
        assert repeated;
        return repeatedValues;
    }

}
