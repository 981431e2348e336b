/*
 * Reads the raw rows of one volume from lastKey onward in a non-isolated session and wraps each as
 * a dynamic metadata entry for the filter and processor. It returns the counts together with the
 * key of the next unread row. countEntries sums the file and snapshot file counts in its own
 * session.
 */
package com.peldavik.metadata.query;

import com.google.protobuf.ByteString;
import com.peldavik.store.table.DirectoryTreeIterator;
import com.peldavik.store.table.DirectoryTreeRow;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeManager;

/**
 * Scans the dynamic file metadata.
 */
class DynamicFileMetadataScanner implements IndexIterator {
  
  private final VolumeManager store;
  
  DynamicFileMetadataScanner(VolumeManager store) {
    this.store = store;
  }

  @Override
  public BatchResult iterate(
      QueryProcessor processor,
      QueryFilterMatcher filterMatcher,
      ByteString volumeId,
      int windowSize,
      ByteString lastKey) {
    try (MetadataSession session =
        store.openVolume(volumeId, IsolationMode.NON_ISOLATED);
        DirectoryTreeIterator dynMetaDataIter =
            session.readRawEntry(lastKey.isEmpty() ? null : lastKey.toByteArray())) {
    
      int processedCount = 0;
      int skippedCount = 0;
    
      BatchResult result;
    
      // The window is checked before each row: windowSize 2 processes two rows, and windowSize 0
      // processes none. A processor returning false stops the loop at once.
      while (windowSize-- > 0 && dynMetaDataIter.hasNext()) {
        DirectoryTreeRow row = dynMetaDataIter.nextRow();
        QueryEntry entry = new DynamicFileMetadataEntry(
            row,
            session);
        processedCount++;
        if (filterMatcher.matches(entry, session)) {
          if (!processor.process(entry, session)) { 
            break;
          }
        } else {
          skippedCount++;
        }
      }
      final ByteString nextKey;
      // The next row's key is taken whether the loop ended on the window or on the processor; null
      // means the rows are exhausted.
      if (dynMetaDataIter.hasNext()) {
        nextKey = ByteString.copyFrom(dynMetaDataIter.nextRow().getKey());
      } else {
        nextKey = null;
      }

      result = new BatchResult(
          nextKey,
          processedCount,
          skippedCount);

      return result;
    }
  }

  @Override
  public long countEntries(ByteString volumeId) {
    try (MetadataSession session =
        store.openVolume(volumeId, IsolationMode.NON_ISOLATED)) {
      return session.getFileCount() + session.getSnapshotFileCount();
    }
  }
}
