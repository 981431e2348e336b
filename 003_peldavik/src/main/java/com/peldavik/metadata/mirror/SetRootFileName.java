/*
 * Renames the volume root, file id 1, to the checkpoint file name and writes its metadata back in
 * one transaction. That transaction is opened with the caller's result handler, which the
 * preprocessor waits on.
 */
package com.peldavik.metadata.mirror;

import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.attributes.VolumeMetadataStore;

/**
 * Links the root entry under the checkpoint's file name, if it is not named so yet.
 */
class SetRootFileName extends RetryingTransaction<Void> {
    final VolumeMetadataStore volume;
    final ResultHandler context;
    final MirroringCheckpointPreprocessor preprocessor;

    SetRootFileName(MirroringCheckpointPreprocessor preprocessor,
            VolumeMetadataStore volume, ResultHandler context) {
        this.preprocessor = preprocessor;
        this.volume = volume;
        this.context = context;
    }

    @Override
    public Void execute() {
        try (ReadTransaction openTransaction = volume.openRootDirectory(context)) {
            // The root is read without the open transaction.
            FileMetadataRecord root = volume.getMetadataById(1L, null);
            if (!preprocessor.checkpointFileName.equals(root.getFileName())) {
                // The link moves from the old name under parent 0 to the new name under parent 0.
                volume.linkEntry(root, 0, root.getFileName(), 0, preprocessor.checkpointFileName, null, openTransaction);
            }
            // Metadata is written even when the name already matched.
            volume.updateMetadata(root, openTransaction);
            openTransaction.commit();
        }
        return null;
    }
}
