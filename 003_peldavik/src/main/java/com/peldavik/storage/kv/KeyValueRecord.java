package com.peldavik.storage.kv;

import com.google.protobuf.Message;
import com.peldavik.foundation.ErrorResponseException;

/** A key and its value as a key/value cursor returns them. */
public interface KeyValueRecord {
    byte[] getKey();

    /** Fails with IO_ERROR if the value does not parse as the given message type. */
    <M extends Message> M parseValue(M defaultInstance) throws ErrorResponseException;
}
