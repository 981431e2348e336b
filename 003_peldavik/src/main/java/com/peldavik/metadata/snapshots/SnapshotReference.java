package com.peldavik.metadata.snapshots;

import com.google.protobuf.ByteString;
import com.peldavik.db.log.LogSequenceNumber;

/**
 * The snapshot a volume store is opened at (a read-only view of the volume): the snapshot's
 * uuid, its version and the log position it was taken at.
 */
public class SnapshotReference {

    private final ByteString snapshotUuid;
    private final long version;
    private final LogSequenceNumber position;

    public SnapshotReference(ByteString snapshotUuid, long version, LogSequenceNumber position) {
        this.snapshotUuid = snapshotUuid;
        this.version = version;
        this.position = position;
    }

    public ByteString getSnapshotUuid() {
        return snapshotUuid;
    }

    public long getVersion() {
        return version;
    }

    public LogSequenceNumber getPosition() {
        return position;
    }

    @Override
    public String toString() {
        return "SnapshotReference(" + snapshotUuid.toStringUtf8() + ", version " + version + ", " + position + ")";
    }
}
