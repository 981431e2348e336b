package com.peldavik.registry.database;

import com.google.protobuf.Message;
import com.peldavik.proto.DIRDATAMODEL$SecondaryIndexValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A secondary index: maps the keys its function gives for each record of the indexed table to the
 * primary keys of those records. The entries are kept in a table of their own and written with the
 * records they index.
 */
public class Index {
    final Table table;
    final Table indexed;

    Index(Table table, Table indexed) {
        this.table = table;
        this.indexed = indexed;
    }

    public String getName() {
        return table.getName();
    }

    /** The secondary keys the index function gives for a record; empty for null. */
    @SuppressWarnings("unchecked")
    Collection<String> keysOf(Message record) {
        if (record == null) {
            return Collections.emptySet();
        }
        Object keys = table.definition.indexFunction.apply(record);
        if (keys == null) {
            return Collections.emptySet();
        }
        if (keys instanceof Collection) {
            return (Collection<String>) keys;
        }
        return Collections.singleton(keys.toString());
    }

    private Set<String> primaryKeys(String secondaryKey) {
        DIRDATAMODEL$SecondaryIndexValue value = (DIRDATAMODEL$SecondaryIndexValue) table.get(secondaryKey);
        return value == null ? new LinkedHashSet<>() : new LinkedHashSet<>(value.getPrimaryKeyList());
    }

    /** Primary keys for one secondary key, with the pending writes of txn taken into account. */
    private Set<String> primaryKeys(String secondaryKey, Transaction txn) {
        Set<String> keys = primaryKeys(secondaryKey);
        if (txn instanceof DatabaseTransaction) {
            Map<String, Message> pending = ((DatabaseTransaction) txn).writes.get(indexed);
            if (pending != null) {
                for (Map.Entry<String, Message> e : pending.entrySet()) {
                    keys.remove(e.getKey());
                    if (keysOf(e.getValue()).contains(secondaryKey)) {
                        keys.add(e.getKey());
                    }
                }
            }
        }
        return keys;
    }

    /** The records indexed under key. */
    public List lookup(String key, Transaction txn) {
        List<Message> result = new ArrayList<>();
        for (String primaryKey : primaryKeys(key, txn)) {
            Message record = indexed.get(primaryKey, txn);
            if (record != null) {
                result.add(record);
            }
        }
        return result;
    }

    /** The primary keys of all records whose secondary key starts with prefix. */
    public List<String> find(String prefix, Transaction txn) {
        Set<String> result = new LinkedHashSet<>();
        for (String secondaryKey : table.keysWithPrefix(prefix)) {
            result.addAll(primaryKeys(secondaryKey, txn));
        }
        return new ArrayList<>(result);
    }

    /** The primary keys under key (exact) or under all secondary keys starting with it. */
    public List<String> findAll(String key, boolean exact) {
        if (exact) {
            return new ArrayList<>(primaryKeys(key));
        }
        return find(key, null);
    }

    public Map<String, DIRDATAMODEL$SecondaryIndexValue> getEntries() {
        Map<String, DIRDATAMODEL$SecondaryIndexValue> entries = new LinkedHashMap<>();
        for (Map.Entry<String, Message> e : table.rows.entrySet()) {
            entries.put(e.getKey(), (DIRDATAMODEL$SecondaryIndexValue) e.getValue());
        }
        return entries;
    }

    /**
     * Adds the index entry writes that a record write needs to batch: the primary key leaves the
     * secondary keys of the old record and joins those of the new one.
     */
    void update(String primaryKey, Message oldRecord, Message newRecord, TreeMap<String, Message> batch) {
        Collection<String> oldKeys = keysOf(oldRecord);
        Collection<String> newKeys = keysOf(newRecord);
        for (String key : oldKeys) {
            if (!newKeys.contains(key)) {
                Set<String> keys = current(key, batch);
                keys.remove(primaryKey);
                batch.put(key, toValue(keys));
            }
        }
        for (String key : newKeys) {
            Set<String> keys = current(key, batch);
            if (keys.add(primaryKey)) {
                batch.put(key, toValue(keys));
            }
        }
    }

    private Set<String> current(String key, TreeMap<String, Message> batch) {
        if (batch.containsKey(key)) {
            Message value = batch.get(key);
            return value == null ? new LinkedHashSet<>()
                    : new LinkedHashSet<>(((DIRDATAMODEL$SecondaryIndexValue) value).getPrimaryKeyList());
        }
        return primaryKeys(key);
    }

    private static Message toValue(Set<String> keys) {
        return keys.isEmpty() ? null
                : DIRDATAMODEL$SecondaryIndexValue.newBuilder().addAllPrimaryKey(keys).build();
    }

    /** Rewrites all entries from the records of the indexed table. */
    void regenerate() {
        Map<String, Set<String>> wanted = new TreeMap<>();
        for (Map.Entry<String, Message> e : indexed.rows.entrySet()) {
            for (String key : keysOf(e.getValue())) {
                wanted.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(e.getKey());
            }
        }
        try (DatabaseTransaction txn = table.beginTransaction()) {
            for (String key : table.rows.keySet()) {
                if (!wanted.containsKey(key)) {
                    txn.write(table, key, null);
                }
            }
            for (Map.Entry<String, Set<String>> e : wanted.entrySet()) {
                Message value = toValue(e.getValue());
                if (!value.equals(table.rows.get(e.getKey()))) {
                    txn.write(table, e.getKey(), value);
                }
            }
            txn.commit();
        }
    }
}
