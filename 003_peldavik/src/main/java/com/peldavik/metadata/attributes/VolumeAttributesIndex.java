package com.peldavik.metadata.attributes;

import com.google.common.primitives.Longs;
import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.database.transaction.WriteTransaction;
import com.peldavik.db.core.DbRecordEntry;
import com.peldavik.metadata.attributes.storage.DatabaseAccessor;
import com.peldavik.proto.MRCMANAGEMENT$VolumeSnapshot$Builder;

/**
 * The state counters of a volume kept in its attributes index: the next file id to hand out and
 * the current snapshot version. After a failover the file ids skip ahead, so ids handed out by
 * the former primary but not yet seen here are never reused.
 */
public class VolumeAttributesIndex {
    static final byte[] NEXT_FILE_ID_KEY = VolumeAccounting.INODE_KEY;
    static final byte[] SNAPSHOT_VERSION_KEY = {'s', 'v'};
    private static final long FIRST_FILE_ID = 2;

    private final DatabaseAccessor database;
    private long fileIdSkip;

    public VolumeAttributesIndex(DatabaseAccessor database) {
        this.database = database;
    }

    public static void writeInitialValues(WriteTransaction t) {
        t.putValue(VolumeLayout.ATTRIBUTES_INDEX_ID, NEXT_FILE_ID_KEY, Longs.toByteArray(FIRST_FILE_ID));
        t.putValue(VolumeLayout.ATTRIBUTES_INDEX_ID, SNAPSHOT_VERSION_KEY, Longs.toByteArray(1));
    }

    private static long read(byte[] value, long missing) {
        return value == null ? missing : Longs.fromByteArray(value);
    }

    /** 1 while the volume has no snapshot; each snapshot raises it by one. */
    public long getSnapshotVersion() {
        return read(database.getRawValue(SNAPSHOT_VERSION_KEY), 1);
    }

    /**
     * Assigns the snapshot the next version and registers it with the snapshot index; the returned
     * record raises the volume's snapshot version when the transaction commits.
     */
    public DbRecordEntry newSnapshotRecord(VolumeSnapshotIndex snapshots, VersioningMode mode,
            MRCMANAGEMENT$VolumeSnapshot$Builder snapshot) {
        long version = getSnapshotVersion() + 1;
        snapshot.setVersion(version);
        snapshots.putSnapshot(version, snapshot.build());
        return new DbRecordEntry(VolumeLayout.ATTRIBUTES_INDEX_ID, SNAPSHOT_VERSION_KEY, Longs.toByteArray(version));
    }

    /** The record that sets the volume's snapshot version when the transaction commits. */
    public DbRecordEntry snapshotVersionRecord(long version) {
        return new DbRecordEntry(VolumeLayout.ATTRIBUTES_INDEX_ID, SNAPSHOT_VERSION_KEY, Longs.toByteArray(version));
    }

    /** Hands out the next file id within the transaction. */
    public synchronized long readLogSequenceNumberVersion(ReadTransaction tx) {
        long next = Math.max(read(tx.readValue(VolumeLayout.ATTRIBUTES_INDEX_ID, null, NEXT_FILE_ID_KEY), FIRST_FILE_ID)
                + fileIdSkip, FIRST_FILE_ID);
        fileIdSkip = 0;
        tx.putValue(VolumeLayout.ATTRIBUTES_INDEX_ID, NEXT_FILE_ID_KEY, Longs.toByteArray(next + 1));
        return next;
    }

    /** Skips the next file ids by the increment, as done when this device becomes primary. */
    public synchronized void advanceFileIds(int increment) {
        fileIdSkip += increment;
    }

    /** The next file id as committed. */
    public long getPersistedFileId() {
        return read(database.getRawValue(NEXT_FILE_ID_KEY), FIRST_FILE_ID);
    }
}
