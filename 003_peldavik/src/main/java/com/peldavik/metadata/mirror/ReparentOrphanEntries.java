/*
 * Looks up a parent id through allocateFileId and links each entry found under it into parent 0 by
 * its file name, as one retryable step of checkpoint preprocessing. The caller skips this step
 * when the versioning mode is LEGACY.
 */
package com.peldavik.metadata.mirror;

import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.attributes.EntryIterator;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.metadata.accounting.DirectoryEntry;

class ReparentOrphanEntries extends RetryingTransaction<Void> {
    final VolumeMetadataStore volume;
    final MirroringCheckpointPreprocessor preprocessor;

    ReparentOrphanEntries(MirroringCheckpointPreprocessor preprocessor,
            VolumeMetadataStore volume) {
        this.preprocessor = preprocessor;
        this.volume = volume;
    }

    @Override
    public Void execute() throws ErrorResponseException {
        long orphanEntryParentId;
        try (ReadTransaction openTransaction = volume.openRootDirectory((ResultHandler) null)) {
            // The id is read in a short transaction of its own, closed before the entries are
            // walked.
            orphanEntryParentId = volume.allocateFileId(openTransaction);
        }
        // A result of -2 ends the step without touching any entry.
        if (orphanEntryParentId == -2L) {
            return null;
        }

        // Links every entry listed under the returned parent id below parent 0.
        try (EntryIterator iteratorEntries = volume.writeDataBlock(orphanEntryParentId, null, null, 0, 0L)) {
            while (iteratorEntries.hasNext()) {
                DirectoryEntry parentEntry = (DirectoryEntry) iteratorEntries.next();
                FileMetadataRecord record = parentEntry.getMetadata();
                // Every listed entry is expected to carry the metadata of file 1 under a nonzero
                // parent; only its file name is used for the new link.
                assert record != null && record.getId() == 1L
                        && parentEntry.getParentId() != 0;
                volume.createSnapshotDirectoryEntry(0, parentEntry.getFileName());
            }
        }
        return null;
    }
}
