/*
 * Replays each snapshot version of the volume, in the order getSnapshots returns them, inside one
 * retryable transaction; the preprocessor runs it only when the snapshot type is not LEGACY.
 */
package com.peldavik.metadata.mirror;

import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.MRCMANAGEMENT$VolumeSnapshot;

import java.util.Collection;

class ReplaySnapshotVersions extends RetryingTransaction<Void> {
    final VolumeMetadataStore volume;
    final MirroringCheckpointPreprocessor preprocessor;

    ReplaySnapshotVersions(MirroringCheckpointPreprocessor preprocessor,
            VolumeMetadataStore volume) {
        this.preprocessor = preprocessor;
        this.volume = volume;
    }

    @Override
    public Void execute() {
        try (ReadTransaction openTransaction = volume.openRootDirectory((ResultHandler) null)) {
            // An empty snapshot collection still opens and commits a transaction.
            Collection<MRCMANAGEMENT$VolumeSnapshot> snapshots = volume.getVolume().getSnapshots();
            for (MRCMANAGEMENT$VolumeSnapshot snapshot : snapshots) {
                assert (snapshot != null);
                volume.getVolume().replaySnapshot(snapshot.getVersion(), openTransaction);
            }
            // Commit is reached only after every snapshot has replayed; an exception midway skips
            // it.
            openTransaction.commit();
        }
        return null;
    }
}
