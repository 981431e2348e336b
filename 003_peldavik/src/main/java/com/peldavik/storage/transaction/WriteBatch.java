package com.peldavik.storage.transaction;

import com.google.protobuf.Message;

import java.util.Collection;

/** Collects writes to the indexes of a database; a null value deletes the key. */
public interface WriteBatch {
    void put(int indexId, byte[] key, byte[] value);

    /** Writes the serialized message; value must be message.toByteArray(). */
    void putMessage(int indexId, byte[] key, byte[] value, Message message);

    /**
     * Writes the value with annotations ({@code DBDATAMODEL$Record$RecordAnnotation}s) that travel
     * with the record in the log; message, if not null, is the value's message.
     */
    void putWithAnnotations(int indexId, byte[] key, byte[] value, Message message, Collection annotations);
}
