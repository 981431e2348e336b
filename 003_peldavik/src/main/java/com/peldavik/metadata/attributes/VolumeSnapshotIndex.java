/*
 * Keeps an in-memory view of a volume's snapshots, built from rows whose keys are a shared prefix
 * followed by an eight-byte version and kept current as log entries are applied. Three structures
 * are held: version to snapshot record, version to checkpoint LSN, and a bit set of versions for
 * at-or-after queries. Writers never change them in place; each change builds copies and swaps the
 * volatile references one after another, so each field shows either old or new contents, though
 * the three are not swapped as a group. Reads go through ensureInitialized, which fails with RETRY
 * until activate has run and load has filled the maps.
 */
package com.peldavik.metadata.attributes;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.MRCMANAGEMENT$VolumeSnapshot;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.storage.database.DatabaseTransaction;
import com.peldavik.db.core.DbRecordEntry;
import com.peldavik.store.table.DirectoryTreeIterator;
import com.peldavik.store.table.DirectoryTreeRow;
import com.peldavik.replication.database.Volume;
import com.peldavik.storage.database.VolumeIndex;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.util.BinaryCodec;

import lombok.SneakyThrows;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The "real" custom index; maps snapshot version to snapshot metadata and checkpoint LSN.
 */
public class VolumeSnapshotIndex implements VolumeIndex {

    /**
     * The index id getDefaultFlags reports and the only one apply accepts.
     */
    private static final int[] indexIds = new int[]{0};

    /**
     * Keys reuse the accounting key prefix, and keyLength adds eight bytes for the long version;
     * apply skips keys of any other length.
     */
    private static final int prefixLength = VolumeAccounting.PERMISSION_KEY.length;
    private static final int keyLength = prefixLength + 8; // version

    /**
     * Used only to name the volume in RETRY messages.
     */
    private final Volume volume;

    /**
     * Flag indicating that this index can be trusted
     */
    private volatile boolean isInitialized;

    /**
     * Maps snapshot version to the corresponding snapshot metadata
     */
    private volatile Map<Long, MRCMANAGEMENT$VolumeSnapshot> snapshots;

    /**
     * Maps snapshot versions to checkpoint LSNs for MDS checkpoint snapshots
     */
    private volatile Map<Long, LogSequenceNumber> checkpointLsns;

    /**
     * Bit set of all existing snapshot versions to answer {@link #hasSnapshotAtOrAfter(long)} query
     * efficiently
     */
    private volatile BitSet snapshotVersions;

    public VolumeSnapshotIndex(Volume volume) {
        this.volume = volume;
    }

    /**
     * Inserts or replaces the snapshot metadata and adds a checkpoint LSN if provided
     */
    public void putSnapshot(final long version, final MRCMANAGEMENT$VolumeSnapshot snapshot) {
        // Copy-on-write: the current collections are copied, edited, then published by swapping
        // references, so load must have filled them first, since the copies are made from the
        // current fields.
        final Map<Long, MRCMANAGEMENT$VolumeSnapshot> newSnapshots = new HashMap<>(snapshots);
        final Map<Long, LogSequenceNumber> newCheckpointLsns = new HashMap<>(checkpointLsns);
        final BitSet newSnapshotVersions = (BitSet) snapshotVersions.clone();

        // Versions double as bit positions and must fit in an int; the record's own version must
        // also equal the key's version and be positive.
        assert (version < Integer.MAX_VALUE);
        assert snapshot.getVersion() == version;
        assert (snapshot.getVersion() > 0) : "Incomplete snapshot metadata: " + version + ": " + snapshot;

        newSnapshots.put(version, snapshot);
        if (snapshot.hasCheckpointLsn()) {
            newCheckpointLsns.put(version, new LogSequenceNumber(snapshot.getCheckpointLsn().getEpochNo(),
                    snapshot.getCheckpointLsn().getSequenceNo()));
        }
        // The cast keeps the value given the assert above; version 7 sets bit 7.
        newSnapshotVersions.set((int) version);
        snapshots = newSnapshots;
        checkpointLsns = newCheckpointLsns;
        snapshotVersions = newSnapshotVersions;
    }

    /**
     * Removes the snapshot metadata and its checkpoint LSN if any
     */
    public void removeSnapshot(final long version) {
        final Map<Long, MRCMANAGEMENT$VolumeSnapshot> newSnapshots = new HashMap<>(snapshots);
        final Map<Long, LogSequenceNumber> newCheckpointLsns = new HashMap<>(checkpointLsns);
        final BitSet newSnapshotVersions = (BitSet) snapshotVersions.clone();

        // Removing a version that is absent leaves all three structures unchanged.
        assert (version < Integer.MAX_VALUE);
        newSnapshots.remove(version);
        newCheckpointLsns.remove(version);
        newSnapshotVersions.clear((int) version);
        snapshots = newSnapshots;
        checkpointLsns = newCheckpointLsns;
        snapshotVersions = newSnapshotVersions;
    }

    /**
     * Null when no snapshot has that version.
     */
    MRCMANAGEMENT$VolumeSnapshot getSnapshot(final long version) {
        ensureInitialized();

        return snapshots.get(version);
    }

    LogSequenceNumber getCheckpointLsn(final long version) {
        ensureInitialized();

        return checkpointLsns.get(version);
    }

    /**
     * Finds a snapshot by its name
     */
    public MRCMANAGEMENT$VolumeSnapshot findSnapshotByName(ByteString name) {
        ensureInitialized();

        // Linear scan over all snapshots; if several share a name, whichever the HashMap iteration
        // reaches first is returned.
        for (MRCMANAGEMENT$VolumeSnapshot snapshot : getSnapshots()) {
            if (snapshot.getNameBytes().equals(name)) {
                return snapshot;
            }
        }

        return null;
    }

    /**
     * Finds a checkpoint snapshot by its name and returns its checkpoint LSN
     */
    public LogSequenceNumber findCheckpointLsnByName(ByteString name) {
        ensureInitialized();

        for (MRCMANAGEMENT$VolumeSnapshot snapshot : getSnapshots()) {
            if (snapshot.getNameBytes().equals(name)) {
                // Null both when no name matches and when the matching snapshot carries no
                // checkpoint LSN.
                return checkpointLsns.get(snapshot.getVersion());
            }
        }

        return null;
    }


    /**
     * Returns true if the index holds at least one snapshot.
     */
    public boolean hasSnapshots() {
        ensureInitialized();

        return !snapshots.isEmpty();
    }

    /**
     * Is true iff there is a snapshot version which is bigger or equal than the given version.
     * <p>
     * This does <b>not</b> mean that there is a snapshot at that exact version. Use hasSnapshot(...) to check for an
     * exact version.
     *
     * @return Is true a snapshot version exists which is bigger or equal that the given one.
     */
    boolean hasSnapshotAtOrAfter(long version) {
        ensureInitialized();

        // nextSetBit returns -1 when no bit at or above the position is set; with versions {3, 9},
        // asking 5 finds 9 and gives true, asking 10 gives false.
        int i = snapshotVersions.nextSetBit((int) version);
        return (i != -1);
    }

    boolean hasSnapshot(long version) {
        ensureInitialized();
        return snapshotVersions.get((int) version);
    }

    /**
     * Returns first snapshot version greater or equal than the given version
     * @return first existing snapshot version >= `version` or -1
     */
    public long nextSnapshotVersion(long version) {
        ensureInitialized();
        // With versions {3, 9}, asking 4 returns 9, asking 9 returns 9 and asking 10 returns -1.
        int i = snapshotVersions.nextSetBit((int) version);
        assert (i == -1 || i >= version) :
                "Unexpected next snapshot version " + i + " while requesting the next existing staring from " + version;
        return i;
    }

    Collection<MRCMANAGEMENT$VolumeSnapshot> getSnapshots() {
        ensureInitialized();

        // Returns the values view of the map current at this moment; writers publish a new map
        // instead of changing this one, so the view keeps showing the state it came from.
        return snapshots.values();
    }

    public boolean containsCheckpointLsn(LogSequenceNumber mdsCheckpointLsn) {
        ensureInitialized();

        // Compares by value against every stored checkpoint LSN, whatever version it belongs to.
        for (LogSequenceNumber snapshotLsn : checkpointLsns.values()) {
            if (mdsCheckpointLsn.equals(snapshotLsn)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes sure that the index is initialized
     */
    @SneakyThrows
    private void ensureInitialized() {
        // Two separate RETRY checks: the flag is cleared by resetState and set by activate, while
        // the maps are null until load runs and again after clear. SneakyThrows lets the checked
        // exception leave methods that do not declare it.
        if (!isInitialized) {
            throw new ErrorResponseException(RPC$ErrorType.RETRY, "Volume snapshots custom index for %s " +
                    "is currently reinitializing or not initialized yet", volume.getName());
        }

        if (snapshots == null) {
            throw new ErrorResponseException(RPC$ErrorType.RETRY,
                    "VolumeSnapshotsCustomIndex for %s not initialized yet", volume.getName());
        }

        assert snapshotVersions != null;
    }

    // STATE TRANSITIONS

    @Override
    public void resetState() {
        // Only lowers the flag; the maps stay in place, but every read fails with RETRY until
        // activate.
        isInitialized = false;
    }

    @Override
    public void activate(boolean includeInternalIndices) {
        isInitialized = true;
    }

    // METADATA IMPL METHODS -- see VolumeIndex for documentation

    @Override
    public int[] getDefaultFlags() {
        return indexIds;
    }

    @Override
    public void clear() {
        // Drops all state; reads fail with RETRY and apply's assertion trips until load rebuilds
        // the maps.
        snapshots = null;
        checkpointLsns = null;
        snapshotVersions = null;
    }

    @Override
    public void load(DatabaseTransaction tx) {
        // Builds fresh collections from every row under the prefix in index 0 and publishes them
        // only after the scan ends, so an exception mid-scan leaves the previous state in place.
        final Map<Long, MRCMANAGEMENT$VolumeSnapshot> newSnapshots = new HashMap<>();
        final Map<Long, LogSequenceNumber> newCheckpointLsns = new HashMap<>();
        final BitSet newSnapshotVersions = new BitSet();

        try (DirectoryTreeIterator it =
                     tx.iterate(0, VolumeAccounting.PERMISSION_KEY,
                             MRCMANAGEMENT$VolumeSnapshot.getDefaultInstance())) {
            while (it.hasNext()) {
                final DirectoryTreeRow sV = it.nextRow();
                final long version = versionFromKey(sV.getKey());
                final MRCMANAGEMENT$VolumeSnapshot snapshot =
                        sV.parseValue(MRCMANAGEMENT$VolumeSnapshot.getDefaultInstance());
                // Same rules as putSnapshot: a positive version equal to the one in the key.
                assert (snapshot.getVersion() > 0) : "Incomplete snapshot metadata: " + version + ": " + snapshot;
                assert snapshot.getVersion() == version;
                newSnapshots.put(version, snapshot);
                if (snapshot.hasCheckpointLsn()) {
                    newCheckpointLsns.put(version, new LogSequenceNumber(snapshot.getCheckpointLsn().getEpochNo(),
                            snapshot.getCheckpointLsn().getSequenceNo()));
                }
                newSnapshotVersions.set((int) version);
            }
        }
        snapshots = newSnapshots;
        checkpointLsns = newCheckpointLsns;
        snapshotVersions = newSnapshotVersions;
    }

    @Override
    public void save(DatabaseTransaction tx) {
        // Every stored snapshot row under the prefix first gets a null value, the same form apply
        // treats as removal, and then each in-memory snapshot is written, so rows for versions no
        // longer held get only the null write.
        try (DirectoryTreeIterator it =
                     tx.iterate(0, VolumeAccounting.PERMISSION_KEY,
                             MRCMANAGEMENT$VolumeSnapshot.getDefaultInstance())) {
            while (it.hasNext()) {
                final DirectoryTreeRow sV = it.nextRow();
                tx.put(0, sV.getKey(), (byte[]) null);
            }
        }
        // Only snapshot records are written; checkpoint LSNs travel inside them, and the bit set
        // is rebuilt by load.
        for (final Map.Entry<Long, MRCMANAGEMENT$VolumeSnapshot> snapshot : snapshots.entrySet()) {
            assert (snapshot.getValue().getVersion() > 0) : "Incomplete snapshot metadata: " + snapshot.getKey() + ": "
                    + snapshot.getValue();
            tx.put(0, keyFromVersion(snapshot.getKey()), snapshot.getValue().toByteArray());
        }
    }

    @Override
    public void apply(LogSequenceNumber currentLsn, int indexId, DbRecordEntry entry)
            throws ErrorResponseException {
        // Entries for other index ids, or whose key is not exactly prefix plus eight bytes, are
        // skipped without error.
        if (indexId != 0 || !hasKeyPrefix(entry.getKey())) {
            return;
        }

        final long version = versionFromKey(entry.getKey());

        assert (snapshots != null) : "Expected custom index to be initialized, update LSN=" + currentLsn;
        assert (entry.getIndexId() == indexId);
        // A null value deletes that version; any other value is parsed, and a parse failure
        // surfaces as an IO_ERROR ErrorResponseException.
        if (entry.getValue() == null) {
            removeSnapshot(version);
        } else {
            putSnapshot(version, parseSnapshot(entry.getValue()));
        }
    }

    // HELPERS

    private static boolean hasKeyPrefix(final byte[] key) {
        return key.length == keyLength && Arrays.equals(VolumeAccounting.PERMISSION_KEY, 0, prefixLength, key, 0,
                prefixLength);
    }

    static long versionFromKey(byte[] key) {
        assert (key.length == keyLength);
        // Reads the eight bytes after the prefix with the same codec keyFromVersion writes with,
        // so the two round-trip.
        return BinaryCodec.readLong(key, prefixLength);
    }

    public static byte[] keyFromVersion(final long version) {
        // Inverse of versionFromKey: versionFromKey(keyFromVersion(v)) returns v.
        final byte[] key = new byte[keyLength];

        System.arraycopy(VolumeAccounting.PERMISSION_KEY, 0, key, 0, prefixLength);
        BinaryCodec.writeLong(version, key, prefixLength);

        return key;
    }

    private static MRCMANAGEMENT$VolumeSnapshot parseSnapshot(byte[] value) throws ErrorResponseException {
        try {
            return MRCMANAGEMENT$VolumeSnapshot.parseFrom(value);
        } catch (InvalidProtocolBufferException e) {
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR,
                    "Cannot parse a volume snapshot metadata: " + e);
        }
    }

}
