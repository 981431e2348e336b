package com.peldavik.metadata.attributes.storage;

import com.peldavik.db.core.DbRecordEntry;
import com.peldavik.metadata.attributes.VolumeLayout;
import com.peldavik.metadata.attributes.VolumeSnapshotIndex;

/**
 * The record that deletes a snapshot's entry from the volume's attributes index.
 */
public class SnapshotDeletion extends DbRecordEntry {
    public SnapshotDeletion(VolumeSnapshotIndex snapshots, long version) {
        super(VolumeLayout.ATTRIBUTES_INDEX_ID, VolumeSnapshotIndex.keyFromVersion(version), null);
        snapshots.removeSnapshot(version);
    }
}
