/*
 * Collects puts in call order as DbRecordEntry objects and exposes them through getEntries and
 * size; the put methods themselves write nothing anywhere.
 */
package com.peldavik.database.transaction;

import com.google.protobuf.Message;
import com.peldavik.db.core.DbRecordEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Collects the records of the initial content of a new database; the database is created with them. */
public class IndexSpecList implements WriteTransaction {
    private final List<DbRecordEntry> entries = new ArrayList<>();

    @Override
    public void put(int indexId, byte[] key, byte[] value) {
        // Nothing is merged: putting the same index and key twice keeps both entries, in call
        // order.
        entries.add(new DbRecordEntry(indexId, key, value));
    }

    @Override
    public void putValue(int indexId, byte[] key, byte[] value) {
        put(indexId, key, value);
    }

    @Override
    public void putMessage(int indexId, byte[] key, byte[] value, Message message) {
        // The message is not kept; only the raw value bytes are recorded.
        put(indexId, key, value);
    }

    @Override
    public void putWithAnnotations(int indexId, byte[] key, byte[] value, Message message, Collection annotations) {
        entries.add(new DbRecordEntry(indexId, key, value, annotations));
    }

    public List<DbRecordEntry> getEntries() {
        return entries;
    }

    public int size() {
        return entries.size();
    }
}
