package com.peldavik.storage.transaction;

import com.google.protobuf.Message;
import com.peldavik.db.log.LogSequenceNumber;

/** Reads single values within a transaction. */
public interface ErrorClassifier {
    /** The value parsed as the default instance's type, or null if the key is absent. */
    Message get(int indexId, LogSequenceNumber lsn, byte[] key, Message defaultInstance);

    /** Like get, but fails with ENTITY_NOT_FOUND if the key is absent. */
    Message getRequired(int indexId, LogSequenceNumber lsn, byte[] key, Message defaultInstance);
}
