package com.peldavik.metadata.attributes;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Longs;
import com.peldavik.metadata.database.AccountingOperationType;

import java.util.Objects;

/**
 * The accounting operation a transaction performs on a file. Writing it into the transaction
 * leaves a marker record (attributes index, key "#L", operation ordinal, file id, no value), so
 * volumes replaying the log see which accounting change the transaction carried.
 */
public class AccountingLogEntry {
    static final byte[] MARKER_PREFIX = {'#', 'L'};

    private final AccountingOperationType operation;
    private final long fileId;

    public AccountingLogEntry(AccountingOperationType operation, long fileId) {
        this.operation = operation;
        this.fileId = fileId;
    }

    public AccountingOperationType getOperation() {
        return operation;
    }

    public long getFileId() {
        return fileId;
    }

    public byte[] toKey() {
        return Bytes.concat(MARKER_PREFIX, new byte[] {(byte) operation.ordinal()}, Longs.toByteArray(fileId));
    }

    /** The entry a marker key stands for, or null if the key is no marker key. */
    public static AccountingLogEntry fromKey(byte[] key) {
        if (key == null || key.length != MARKER_PREFIX.length + 1 + Long.BYTES
                || key[0] != MARKER_PREFIX[0] || key[1] != MARKER_PREFIX[1]) {
            return null;
        }
        AccountingOperationType type = AccountingOperationType.forOrdinal(key[2]);
        return type == null ? null : new AccountingLogEntry(type, Longs.fromBytes(key[3], key[4], key[5], key[6],
                key[7], key[8], key[9], key[10]));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AccountingLogEntry && ((AccountingLogEntry) o).operation == operation
                && ((AccountingLogEntry) o).fileId == fileId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(operation, fileId);
    }

    @Override
    public String toString() {
        return operation + ":" + fileId;
    }
}
