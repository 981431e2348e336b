package com.peldavik.registry.database;

import com.google.common.base.Predicate;
import com.google.common.reflect.TypeToken;
import com.google.protobuf.Message;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL$TableHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One table of the registry database: protobuf records by string key, in key order. Reads without
 * a transaction see committed records; reads through a transaction also see its pending writes.
 * Writes without a transaction commit at once. Putting null deletes the key.
 */
public class Table implements KeyValueStore {
    final TableDatabase database;
    final TableDefinition definition;
    final ConcurrentSkipListMap<String, Message> rows;
    final List<Index> indexes = new CopyOnWriteArrayList<>();
    private final List<RecordVisitor> listeners = new CopyOnWriteArrayList<>();

    Table(TableDatabase database, TableDefinition definition) {
        this.database = database;
        this.definition = definition;
        this.rows = new ConcurrentSkipListMap<>(definition.comparator());
    }

    Comparator<String> comparator() {
        return definition.comparator();
    }

    /** Throws when the table's database is no longer available (see TableDatabase). */
    public void checkAvailable() throws ErrorResponseException {
        database.checkAvailable();
    }

    public TableDatabase getDatabase() {
        return database;
    }

    public DIRDATAMODEL$TableHandle getHandle() {
        return definition.handle;
    }

    public String getName() {
        return definition.handle.name();
    }

    public List<Index> getIndexes() {
        return new ArrayList<>(indexes);
    }

    /** Called with each record a commit writes to this table (deletions are not passed on). */
    public void addListener(RecordVisitor listener) {
        listeners.add(listener);
    }

    @SuppressWarnings("unchecked")
    void notifyListeners(String key, Message value) {
        if (value == null) {
            return;
        }
        for (RecordVisitor listener : listeners) {
            listener.visit(key, value);
        }
    }

    // ---- transactions

    @Override
    public DatabaseTransaction beginTransaction() {
        return database.beginTransaction();
    }
    // ---- reads

    @Override
    public Message get(String key) {
        return rows.get(key);
    }

    public Message get(String key, Transaction txn) {
        if (txn instanceof DatabaseTransaction && ((DatabaseTransaction) txn).hasWrite(this, key)) {
            return ((DatabaseTransaction) txn).pending(this, key);
        }
        return rows.get(key);
    }

    @Override
    public Message getInTransaction(String key, Transaction txn) {
        return get(key, txn);
    }

    /** Like get, but fails while the database is not available. */
    public Message load(String key) throws ErrorResponseException {
        database.checkAvailable();
        return get(key);
    }

    public boolean contains(String key) {
        return rows.containsKey(key);
    }

    public boolean contains(String key, Transaction txn) {
        return get(key, txn) != null;
    }
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public List getAll() {
        return new ArrayList<>(rows.values());
    }

    /** All records, typed as the token says. */
    @SuppressWarnings("unchecked")
    public <T> List<T> getAll(TypeToken<T> type) {
        return (List<T>) getAll();
    }

    /** A null predicate matches every row (DeviceRegistryService lists all devices that way). */
    @Override
    @SuppressWarnings("unchecked")
    public List filter(Predicate predicate) {
        List result = new ArrayList();
        for (Message value : rows.values()) {
            if (predicate == null || predicate.apply(value)) {
                result.add(value);
            }
        }
        return result;
    }

    private NavigableMap<String, Message> withPrefix(String prefix) {
        if (definition.extension != null) {
            ConcurrentSkipListMap<String, Message> result = new ConcurrentSkipListMap<>(comparator());
            for (Map.Entry<String, Message> e : rows.entrySet()) {
                if (e.getKey().startsWith(prefix)) {
                    result.put(e.getKey(), e.getValue());
                }
            }
            return result;
        }
        return rows.subMap(prefix, true, prefix + Character.MAX_VALUE, false);
    }

    public Collection getByPrefix(String prefix) {
        return new ArrayList<>(withPrefix(prefix).values());
    }

    public List<String> keysWithPrefix(String prefix) {
        return new ArrayList<>(withPrefix(prefix).keySet());
    }

    /** Keys one level below key, for tables with a key hierarchy. */
    public Collection<String> getChildKeys(String key) {
        List<String> result = new ArrayList<>();
        for (String k : rows.keySet()) {
            if (definition.extension != null ? definition.extension.isChild(key, k)
                    : k.startsWith(key) && !k.equals(key)) {
                result.add(k);
            }
        }
        return result;
    }

    /** The last key starting with prefix (all keys for null), or null if there is none. */
    public String getLastKey(String prefix) {
        if (prefix == null) {
            return rows.isEmpty() ? null : rows.lastKey();
        }
        NavigableMap<String, Message> matching = withPrefix(prefix);
        return matching.isEmpty() ? null : matching.lastKey();
    }

    /**
     * Visits the records from from (null: the first key) up to and including to (null or empty:
     * the last key), until the visitor returns true.
     */
    @SuppressWarnings("unchecked")
    public void scan(String from, String to, RecordVisitor visitor, boolean includeFrom) {
        NavigableMap<String, Message> range = from == null ? rows : rows.tailMap(from, includeFrom);
        if (to != null && !to.isEmpty()) {
            range = range.headMap(to, true);
        }
        for (Map.Entry<String, Message> e : range.entrySet()) {
            if (visitor.visit(e.getKey(), e.getValue())) {
                return;
            }
        }
    }

    /** Visits the records of the given keys that exist, until the visitor returns true. */
    @SuppressWarnings("unchecked")
    public void scanKeys(Collection<String> keys, RecordVisitor visitor) {
        for (String key : keys) {
            Message value = rows.get(key);
            if (value != null && visitor.visit(key, value)) {
                return;
            }
        }
    }

    public void visitAll(RecordVisitor visitor) {
        scan(null, null, visitor, true);
    }

    // ---- writes

    public void put(String key, Message value, Transaction txn) {
        ((DatabaseTransaction) txn).write(this, key, value);
    }

    @Override
    public void put(String key, Message value) {
        try (DatabaseTransaction txn = beginTransaction()) {
            txn.write(this, key, value);
            txn.commit();
        }
    }

    @Override
    public void putInTransaction(String key, Message value, Transaction txn) {
        put(key, value, txn);
    }

    @Override
    public void delete(String key) {
        put(key, null);
    }

    public void delete(String key, Transaction txn) {
        put(key, null, txn);
    }

    @Override
    public void deleteInTransaction(String key, Transaction txn) {
        delete(key, txn);
    }

    /** Deletes every record. */
    public void clear() {
        try (DatabaseTransaction txn = beginTransaction()) {
            for (String key : rows.keySet()) {
                txn.write(this, key, null);
            }
            txn.commit();
        }
    }

    /** Rewrites the index entries of every secondary index over this table from its records. */
    public void generateSecondaryIndices() throws ErrorResponseException {
        database.checkAvailable();
        for (Index index : indexes) {
            index.regenerate();
        }
    }
}
