package com.peldavik.storage.engine;

import com.peldavik.database.cursor.Cursor;

import com.google.protobuf.Message;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.storage.scan.callback.ScanCallback;

/**
 * Read access to the indexes of a database. An index is a sorted map from key to value bytes,
 * named by its index id. The LSN arguments name the state to read; null reads the latest state.
 */
public interface Store {
    String getName();

    /** The value of the key parsed as the default instance's type, or null if the key is absent. */
    Message get(int indexId, LogSequenceNumber lsn, byte[] key, Message defaultInstance);

    /**
     * Scans the keys between from and to (null: open end) in ascending or descending key order.
     * The callback, if any, sees each row handed out.
     */
    Cursor scan(int indexId, LogSequenceNumber lsn, byte[] from, boolean includeFrom, byte[] to,
            boolean includeTo, boolean ascending, Message defaultInstance, ScanCallback callback);

    /** Like scan, restricted to the keys that start with prefix, without reading values. */
    Cursor scanKeys(int indexId, LogSequenceNumber lsn, byte[] prefix, boolean includePrefix, byte[] to,
            boolean includeTo, boolean ascending);

    /** Scans from (inclusive) to to (exclusive), forward, or backward from to towards from. */
    Cursor scanRange(int indexId, LogSequenceNumber lsn, byte[] from, byte[] to, boolean forward,
            Message defaultInstance, ScanCallback callback);
}
