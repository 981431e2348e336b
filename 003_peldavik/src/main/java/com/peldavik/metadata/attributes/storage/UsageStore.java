package com.peldavik.metadata.attributes.storage;

import com.google.common.primitives.Longs;
import com.peldavik.metadata.attributes.VolumeLayout;
import com.peldavik.proto.MRCDATAMODEL$Usage;

/**
 * Reads the committed accounting state of a volume from its attributes index: plain counters
 * (8-byte longs) and usage records.
 */
public class UsageStore {
    private final DatabaseAccessor database;

    public UsageStore(DatabaseAccessor database) {
        this.database = database;
    }

    public DatabaseAccessor getDatabase() {
        return database;
    }

    public long getCount(byte[] key) {
        byte[] value = database.getRawValue(key);
        return value == null ? 0 : Longs.fromByteArray(value);
    }

    /** The usage record under the key, or null. */
    public AccountingValue getValue(byte[] key) {
        MRCDATAMODEL$Usage usage = database.getDatabase().getMessage(VolumeLayout.ATTRIBUTES_INDEX_ID, null, key,
                MRCDATAMODEL$Usage.getDefaultInstance());
        return usage == null ? null : new AccountingValue(usage);
    }
}
