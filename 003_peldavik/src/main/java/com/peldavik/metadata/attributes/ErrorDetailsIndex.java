/*
 * Reads and writes per-file error details as protobuf messages keyed by a fixed prefix plus the
 * big-endian file id, so the entries sort by file id and a range scan over the prefix lists them
 * in that order. Reads go through the given transaction or, without one, straight to the volume
 * database, which setDatabase must have set first. Writes only add to the caller's WriteBatch.
 */
package com.peldavik.metadata.attributes;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Longs;
import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.proto.MRCDATAMODEL$FileErrorDetails;
import com.peldavik.replication.database.Volume;
import com.peldavik.storage.transaction.WriteBatch;
import com.peldavik.store.table.DirectoryTreeIterator;

import java.util.Arrays;

/**
 * Error details of files (lost, majority inaccessible), kept in the attributes index 0 under the
 * key prefix "fer" followed by the 8-byte file id.
 */
public class ErrorDetailsIndex {

    private static final byte[] PREFIX = VolumeAccounting.FILE_MISC_KEY;
    /**
     * The prefix length plus the 8 bytes of a long.
     */
    private static final int KEY_LENGTH = PREFIX.length + Long.BYTES;

    private Volume database;

    public void setDatabase(Volume database) {
        this.database = database;
    }

    static byte[] toKey(long fileId) {
        return Bytes.concat(PREFIX, Longs.toByteArray(fileId));
    }

    public static boolean isErrorDetailsKey(byte[] key) {
        // The length is checked first, so a key that only starts with the prefix is rejected, and
        // fileIdFromKey then has exactly 8 bytes to read.
        return key.length == KEY_LENGTH && Arrays.equals(Arrays.copyOf(key, PREFIX.length), PREFIX);
    }

    public static long fileIdFromKey(byte[] key) {
        return Longs.fromByteArray(Arrays.copyOfRange(key, PREFIX.length, KEY_LENGTH));
    }

    public MRCDATAMODEL$FileErrorDetails getErrorDetails(long fileId, ReadTransaction tx) {
        byte[] key = toKey(fileId);
        return tx != null
                ? tx.readMessage(VolumeLayout.ATTRIBUTES_INDEX_ID, null, key, MRCDATAMODEL$FileErrorDetails.getDefaultInstance())
                : database.getMessage(VolumeLayout.ATTRIBUTES_INDEX_ID, null, key, MRCDATAMODEL$FileErrorDetails.getDefaultInstance());
    }

    public boolean hasErrorDetails(long fileId, ReadTransaction tx) {
        return getErrorDetails(fileId, tx) != null;
    }

    /** The error details from fromKey (or the first one) on, ascending by file id. */
    public DirectoryTreeIterator iterate(byte[] fromKey, ReadTransaction tx) {
        // The exclusive end key is the prefix with its last byte raised by one; for example, a
        // prefix ending in byte 0x41 gives an end ending in 0x42, which lies past every key that
        // starts with the prefix.
        byte[] end = Arrays.copyOf(PREFIX, PREFIX.length);
        end[end.length - 1]++;
        // With a null fromKey the scan starts at the bare prefix, which sorts before every full
        // key.
        return database.iterate(VolumeLayout.ATTRIBUTES_INDEX_ID, null, fromKey != null ? fromKey : PREFIX, true,
                end, false, true, MRCDATAMODEL$FileErrorDetails.getDefaultInstance(), null);
    }

    public static void put(long fileId, MRCDATAMODEL$FileErrorDetails details, WriteBatch batch) {
        // The batch gets both the serialized bytes and the message object.
        batch.putMessage(VolumeLayout.ATTRIBUTES_INDEX_ID, toKey(fileId), details.toByteArray(), details);
    }

    public static void remove(long fileId, WriteBatch batch) {
        // Removal is written as a put of a null value under the same key.
        batch.put(VolumeLayout.ATTRIBUTES_INDEX_ID, toKey(fileId), null);
    }
}
