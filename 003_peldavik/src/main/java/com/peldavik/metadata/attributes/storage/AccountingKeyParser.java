package com.peldavik.metadata.attributes.storage;

import com.google.common.primitives.Longs;
import com.peldavik.database.transaction.IndexSpecList;
import com.peldavik.metadata.attributes.AccountingLogEntry;
import com.peldavik.metadata.attributes.VolumeAccounting;
import com.peldavik.metadata.attributes.VolumeLayout;

/**
 * Reads accounting markers from log record keys and writes the initial accounting of a new
 * volume.
 */
public final class AccountingKeyParser {

    private AccountingKeyParser() {
    }

    /** The accounting operation a log record marks, or null for any other record. */
    public static AccountingLogEntry parse(byte[] indexedKey) {
        return AccountingLogEntry.fromKey(indexedKey);
    }

    /** The root directory is the first directory of a new volume. */
    public static void registerRoot(long rootId, IndexSpecList specs) {
        assert rootId == 1L;
        specs.putValue(VolumeLayout.ATTRIBUTES_INDEX_ID, VolumeAccounting.DIRECTORY_COUNT_KEY, Longs.toByteArray(1));
    }
}
