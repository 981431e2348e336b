/*
 * Rewrites one batch of file entries inside a retryable transaction: each regular file's metadata
 * is sanitized, rebuilt with its hard links, and swapped for a remote stub in the volume's domain.
 * The batch comes from an iterator shared with processFileEntries. The lastFileId and
 * processedCount arrays are that caller's counters, updated in place so it can resume after the
 * last id and report progress.
 */
package com.peldavik.metadata.mirror;

import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.FileEntry;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.metadata.attributes.storage.FileEntryIterator;
import com.peldavik.metadata.accounting.FileIdEntry;
import com.peldavik.metadata.filestub.RemoteFileStubs;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL$FileMetadata$Builder;

import java.util.ArrayList;
import java.util.List;

class RewriteFileMetadata extends RetryingTransaction<Void> {
    final VolumeMetadataStore volume;
    final FileEntryIterator fileEntries;
    final long[] lastFileId;
    final int volumeDomainId;
    final long[] processedCount;
    final MirroringCheckpointPreprocessor preprocessor;
    /** Entries taken from the iterator by attempts that have not committed yet; replayed on retry. */
    private final List<FileIdEntry> pendingEntries = new ArrayList<>();

    RewriteFileMetadata(MirroringCheckpointPreprocessor preprocessor,
            VolumeMetadataStore volume, FileEntryIterator fileEntries, long[] lastFileId,
            int volumeDomainId, long[] processedCount) {
        this.preprocessor = preprocessor;
        this.volume = volume;
        this.fileEntries = fileEntries;
        this.lastFileId = lastFileId;
        this.volumeDomainId = volumeDomainId;
        this.processedCount = processedCount;
    }

    @Override
    public Void execute() {
        try (ReadTransaction openTransaction = volume.openRootDirectory((ResultHandler) null)) {
            long localNumProcessed = 0;
            int replayIndex = 0;
            // Entries already pulled by a failed attempt are replayed first, since the iterator
            // cannot hand them out again; only then are new entries taken.
            while (replayIndex < pendingEntries.size() || fileEntries.hasNext()) {
                FileIdEntry fileEntry;
                if (replayIndex < pendingEntries.size()) {
                    fileEntry = pendingEntries.get(replayIndex);
                } else {
                    fileEntry = fileEntries.nextEntry();
                    pendingEntries.add(fileEntry);
                }
                replayIndex++;
                assert fileEntry != null : "Iterator failed, did not have next entry. This should never happen.";

                FileMetadataRecord record = volume.getMetadataById(fileEntry.getFileId(), openTransaction);
                // Recorded before the type check, so skipped entries also advance the point where
                // the next batch starts.
                lastFileId[0] = fileEntry.getFileId();

                // Missing records and non-file types are skipped and not counted as processed.
                if ((record == null) || (record.getFileType() != FileType.FILE)) {
                    continue;
                }

                localNumProcessed++;

                // Sanitize the metadata and replace the file's entry with a stub.
                MRCDATAMODEL$FileMetadata$Builder entry = record.toFileMetadata().toBuilder();
                MirrorReplayer.sanitizeMetadata(preprocessor.checkpointFileName, entry);

                FileMetadataRecord newEntryRecord = FileMetadataRecord.fromFileMetadata(entry.build(), record.getVolumeUuid(),
                        record.getVolumeName());
                // The rebuilt record gets the old parent ids and names, so every hard link
                // survives the rewrite.
                newEntryRecord.setHardLinks(record.getParentIds(), record.getFileNames());
                FileEntry fileStub = RemoteFileStubs.createStub(volumeDomainId, fileEntry.getFileId(), record.getSize());
                volume.updateMetadataLinks(record, newEntryRecord, fileStub, openTransaction);
            }
            // Pending entries are cleared and the shared count raised only after commit, so a
            // retried attempt recounts from zero instead of adding twice.
            openTransaction.commit();
            pendingEntries.clear();
            processedCount[0] += localNumProcessed;
        }

        return null;
    }
}
