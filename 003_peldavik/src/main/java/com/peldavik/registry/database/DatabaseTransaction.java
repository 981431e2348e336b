package com.peldavik.registry.database;

import com.google.protobuf.Message;
import com.peldavik.db.log.LogSequenceNumber;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The writes of one registry database transaction. Reads through the transaction see its own
 * pending writes. The database is locked from begin until commit or close, so transactions run one
 * after the other. Closing without a commit drops the writes; the changes added run only after a
 * commit.
 */
public class DatabaseTransaction implements Transaction {
    private final TableDatabase database;
    /** Pending writes per table, in key order; a null value deletes the key. */
    final Map<Table, TreeMap<String, Message>> writes = new java.util.LinkedHashMap<>();
    private final List<Change> changes = new ArrayList<>();
    private boolean open = true;

    DatabaseTransaction(TableDatabase database) {
        this.database = database;
        database.lock();
    }

    public void addChange(Change change) {
        changes.add(change);
    }

    void write(Table table, String key, Message value) {
        checkOpen();
        writes.computeIfAbsent(table, t -> new TreeMap<>(t.comparator())).put(key, value);
    }

    /** @return the pending write of key, or null if there is none; see {@link #hasWrite}. */
    Message pending(Table table, String key) {
        TreeMap<String, Message> tableWrites = writes.get(table);
        return tableWrites == null ? null : tableWrites.get(key);
    }

    boolean hasWrite(Table table, String key) {
        TreeMap<String, Message> tableWrites = writes.get(table);
        return tableWrites != null && tableWrites.containsKey(key);
    }

    @Override
    public void commit() {
        checkOpen();
        open = false;
        Map<Table, TreeMap<String, Message>> written;
        LogSequenceNumber lsn;
        try {
            written = database.write(writes);
            lsn = database.getLastLsn();
        } finally {
            database.unlock();
        }
        database.afterCommit(written, changes, lsn);
    }

    @Override
    public void close() {
        if (open) {
            open = false;
            writes.clear();
            database.unlock();
        }
    }

    private void checkOpen() {
        if (!open) {
            throw new IllegalStateException("transaction already committed or closed");
        }
    }
}
