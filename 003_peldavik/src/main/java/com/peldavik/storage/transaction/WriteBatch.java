package com.peldavik.storage.transaction;

import com.google.protobuf.Message;

/** Collects writes to the indexes of a database; a null value deletes the key. */
public interface WriteBatch {
    void put(int indexId, byte[] key, byte[] value);

    /** Writes the serialized message; value must be message.toByteArray(). */
    void putMessage(int indexId, byte[] key, byte[] value, Message message);
}
