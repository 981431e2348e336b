package com.peldavik.storage.kv;

/** Iterates key/value records in key order. */
public interface KeyValueCursor extends AutoCloseable {
    boolean hasNext();

    KeyValueRecord nextRecord();

    @Override
    void close();
}
