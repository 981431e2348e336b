package com.peldavik.proto;

import com.google.protobuf.CodedInputStream;

import java.util.Collection;

/**
 * A marker value parser does not return a real result, it only sets the 'hasResult' flag in case a field was found.
 */
class MarkerValueParser extends FieldValueParser {

    /**
     * Here the isPacked argument, not the list, decides whether the parser counts as repeated.
     */
    MarkerValueParser(int fieldNumber, Collection repeated, boolean isPacked) {
        super(fieldNumber, repeated, isPacked);
    }

    @Override
    boolean isPacked() {
        return true;
    }

    /**
     * Nothing is read from the stream. Returns true only when the parser is not repeated.
     */
    @Override
    boolean parseValue(CodedInputStream stream) {
        hasResult = true;
        return repeated == false;
    }

}
