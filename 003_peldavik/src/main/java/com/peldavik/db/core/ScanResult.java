package com.peldavik.db.core;

import com.google.protobuf.Message;

/** A key of an index scan with its value. */
public interface ScanResult {
    byte[] getKey();

    /** True iff the key is deleted (it has no value). */
    boolean isTombstone();

    /** True iff the value was not read (key-only scans). */
    boolean isIncomplete();

    <M extends Message> M parseValue(M defaultInstance);
}
