package com.peldavik.metadata.attributes;

import com.google.protobuf.ByteString;
import lombok.SneakyThrows;
import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.foundation.TimeSync;
import com.peldavik.metadata.FileMetadataRecord;

/**
 * Finds and creates the snapshots directory below a volume's root, through which the volume's
 * snapshots are reached. Its id is kept once known.
 */
class DirectoryTreeIndex {
    private static final int SNAPSHOTS_DIR_MODE = 0555;
    private static final ByteString SNAPSHOTS_DIR = ByteString.copyFromUtf8(".snapshots");
    private final ByteString volumeUuid;
    private final VolumeMetadataStore store;
    private volatile long snapshotsDirectoryId;

    DirectoryTreeIndex(ByteString volumeUuid, VolumeMetadataStore store) {
        this.volumeUuid = volumeUuid;
        this.store = store;
    }

    private static ByteString name() {
        return SNAPSHOTS_DIR;
    }

    /** The id of the snapshots directory, or -1 while the volume has none. */
    long getSnapshotsDirectoryId(ReadTransaction tx) {
        long id = snapshotsDirectoryId;
        if (id == 0) {
            FileMetadataRecord dir = store.getBackend().getFileByIdAndParent(1L, name(), 0, null, null, tx, false);
            id = dir == null ? -1 : dir.getId();
            if (dir != null) {
                snapshotsDirectoryId = id;
            }
        }
        return id;
    }

    void invalidate() {
        snapshotsDirectoryId = 0;
    }

    /** The snapshots directory below the root, created within the session if it is missing. */
    @SneakyThrows
    FileMetadataRecord createSnapshotsDirectory(FileMetadataRecord root, ReadTransaction tx, MetadataSession session) {
        FileMetadataRecord dir = store.getBackend().getFileByIdAndParent(root.getId(), name(), 0, null, null, tx, false);
        if (dir != null) {
            return dir;
        }
        dir = FileMetadataRecord.createDirectory(root.getVolumeUuid(), root.getVolumeName(), root.getId(), name(),
                session.getNextSequence(), TimeSync.currentTimeSeconds(), root.getOwnerBytes(), root.getGroupBytes(),
                SNAPSHOTS_DIR_MODE, 0, null);
        store.storeMetadata(dir, null, root.getId(), name(), 0, tx);
        invalidate();
        return dir;
    }
}
