package com.peldavik.metadata.attributes.storage;

import com.google.common.primitives.Longs;
import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.metadata.attributes.AccountingLogEntry;
import com.peldavik.metadata.attributes.VolumeCounters;
import com.peldavik.metadata.attributes.VolumeLayout;
import com.peldavik.proto.MRCDATAMODEL$Usage;
import com.peldavik.store.table.DirectoryTreeIterator;
import com.peldavik.store.table.DirectoryTreeRow;

/**
 * Applies accounting deltas to a volume's counters and per-entity usage records inside a
 * transaction. Each delta also leaves the marker of the operation it belongs to.
 */
public class AccountingWriter {
    private static final int INDEX = VolumeLayout.ATTRIBUTES_INDEX_ID;
    private final UsageStore usageStore;

    public AccountingWriter(UsageStore usageStore) {
        this.usageStore = usageStore;
    }

    public UsageStore getUsageStore() {
        return usageStore;
    }

    private static void mark(AccountingLogEntry logEntry, ReadTransaction tx) {
        if (logEntry != null) {
            tx.put(INDEX, logEntry.toKey(), null);
        }
    }

    public void addCount(byte[] key, long count, ReadTransaction tx) {
        byte[] old = tx.readValue(INDEX, null, key);
        tx.put(INDEX, key, Longs.toByteArray((old == null ? 0 : Longs.fromByteArray(old)) + count));
    }

    /** Replaces the counter stored under the key. */
    public void setCount(byte[] key, long count, ReadTransaction tx) {
        tx.put(INDEX, key, Longs.toByteArray(count));
    }

    /** Replaces the usage record stored under the raw (type-prefixed) key. */
    public void putValue(byte[] key, AccountingValue value, ReadTransaction tx) {
        MRCDATAMODEL$Usage usage = value.toProto();
        tx.putMessage(INDEX, key, usage.toByteArray(), usage);
    }

    public void applyCount(AccountingLogEntry logEntry, byte[] key, long count, ReadTransaction tx) {
        mark(logEntry, tx);
        addCount(key, count, tx);
    }

    /** Adds the delta to the usage record stored under the raw key. */
    public void applyKeyDelta(byte[] key, AccountingValue delta, ReadTransaction tx) {
        MRCDATAMODEL$Usage old = tx.readMessage(INDEX, null, key, MRCDATAMODEL$Usage.getDefaultInstance());
        AccountingValue sum = (old == null ? AccountingValue.ZERO : new AccountingValue(old)).add(delta);
        MRCDATAMODEL$Usage value = sum.toProto();
        tx.putMessage(INDEX, key, value.toByteArray(), value);
    }

    public void applyDelta(AccountingLogEntry logEntry, AccountingType type, byte[] entityKey, AccountingValue delta,
            ReadTransaction tx) {
        mark(logEntry, tx);
        applyKeyDelta(type.addPrefixToKey(entityKey), delta, tx);
    }

    public void applyUuidDelta(AccountingLogEntry logEntry, AccountingType type, ByteString entity,
            AccountingValue delta, ReadTransaction tx) {
        applyDelta(logEntry, type, entity.toByteArray(), delta, tx);
    }

    /** The committed usage of an entity, or null if it has none. */
    public VolumeCounters getUsage(AccountingType type, byte[] entityKey) {
        return usageStore.getValue(type.addPrefixToKey(entityKey));
    }

    /** Shows every per-entity usage record to the visitor. */
    public void accept(AccountingVisitor visitor) {
        for (AccountingType type : AccountingType.values()) {
            try (DirectoryTreeIterator rows = usageStore.getDatabase().getDatabase().iterate(INDEX, null,
                    type.getPrefix(), null, true, MRCDATAMODEL$Usage.getDefaultInstance(), null)) {
                while (rows.hasNext()) {
                    DirectoryTreeRow row = rows.nextRow();
                    visitor.visit(type, type.stripPrefix(row.getKey()),
                            new AccountingValue(row.parseValue(MRCDATAMODEL$Usage.getDefaultInstance())));
                }
            }
        }
    }

    /**
     * Drops every per-entity usage record, so the accounting of the layout being made current
     * starts from the usage counted anew after it (MetadataSession.setVolumeLimits).
     */
    public void recompute(StorageLocation location, ReadTransaction tx) {
        accept((type, key, values) -> tx.put(INDEX, type.addPrefixToKey(key), null));
    }
}
