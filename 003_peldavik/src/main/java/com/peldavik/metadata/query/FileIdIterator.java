/*
 * Runs one batch of a query over all files and directories of a volume in id order. It opens a
 * non-isolated session, passes at most windowSize records through the filter and the processor,
 * and returns the id of the next unvisited record as an 8-byte cursor for the following batch.
 */
package com.peldavik.metadata.query;

import com.google.common.primitives.Longs;
import com.google.protobuf.ByteString;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.attributes.EntryIterator;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeManager;
import java.util.Map;

/**
 * Scans the file id index (every file of the volume, in id order); the cursor is the next file
 * id (8 bytes).
 */
class FileIdIterator implements IndexIterator {

    private final VolumeManager store;

    FileIdIterator(VolumeManager store) {
        this.store = store;
    }

    @Override
    public BatchResult iterate(QueryProcessor processor, QueryFilterMatcher filterMatcher, ByteString volumeId,
            int windowSize, ByteString lastKey) {
        // An empty cursor starts at id 0; otherwise it must be the 8-byte big-endian id written
        // below.
        long startId = lastKey.isEmpty() ? 0 : Longs.fromByteArray(lastKey.toByteArray());
        int processedCount = 0;
        int skippedCount = 0;
        try (MetadataSession session = store.openVolume(volumeId, IsolationMode.NON_ISOLATED);
                EntryIterator files = session.getDirectoryIndexEntry(null, startId)) {
            while (windowSize-- > 0 && files.hasNext()) {
                Map.Entry<Long, FileMetadataRecord> row = files.next();
                QueryEntry entry = new QueryEntry(row.getKey(), session);
                entry.metadata = row.getValue();
                // Counts every visited entry, matched or not. A processor returning false ends the
                // batch early.
                processedCount++;
                if (filterMatcher.matches(entry, session)) {
                    if (!processor.process(entry, session)) {
                        break;
                    }
                } else {
                    skippedCount++;
                }
            }
            ByteString nextKey = null;
            // Reading one more entry gives the id where the next batch starts. With none left,
            // nextKey stays null, which marks the scan complete.
            if (files.hasNext()) {
                Map.Entry<Long, FileMetadataRecord> next = files.next();
                nextKey = ByteString.copyFrom(Longs.toByteArray(next.getKey()));
            }
            return new BatchResult(nextKey, processedCount, skippedCount);
        }
    }

    @Override
    public long countEntries(ByteString volumeId) {
        try (MetadataSession session = store.openVolume(volumeId, IsolationMode.NON_ISOLATED)) {
            return session.getFileCount() + session.getDirectoryCount();
        }
    }
}
