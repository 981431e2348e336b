/*
 * Pages through the directory tree rows of one volume in windows. Each row becomes a query entry
 * that passes through the filter and the processor, and each call returns the key where the next
 * window resumes. Every call opens its own non-isolated session and reads rows from lastKey on. On
 * exit it closes the iterator first, then the session. countEntries uses a separate session to
 * total files, directories and special files.
 */
package com.peldavik.metadata.query;

import com.google.protobuf.ByteString;
import com.peldavik.store.table.DirectoryTreeIterator;
import com.peldavik.store.table.DirectoryTreeRow;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.proto.MRCDATAMODEL$DirectoryTreeIndexEntry;

import java.nio.charset.StandardCharsets;

class DirectoryTreeIndexScanner implements IndexIterator {
  
  private final VolumeManager store;
  
  DirectoryTreeIndexScanner(VolumeManager store) {
    this.store = store;
  }

  @Override
  public BatchResult iterate(
      QueryProcessor processor,
      QueryFilterMatcher filterMatcher,
      ByteString volumeId,
      int windowSize,
      ByteString lastKey) {
    // An empty lastKey marks the first window; lastKeyBytes then stays null, so the read gets no
    // resume key.
    byte[] lastKeyBytes = null;
    if (!lastKey.isEmpty()) {
      lastKeyBytes = lastKey.toByteArray();
    }
    
    int processedCount = 0;
    int skippedCount = 0;
    
    byte[] nextKey = null;;
    
    try (MetadataSession session =
             store.openVolume(volumeId, IsolationMode.NON_ISOLATED);
         DirectoryTreeIterator dirTreeIter = session.readKeyValue(lastKeyBytes)) {
      while (dirTreeIter.hasNext()) {
        DirectoryTreeRow row = dirTreeIter.nextRow();
        if (row != null) {
          MRCDATAMODEL$DirectoryTreeIndexEntry indexEntry;
          // A row whose value cannot be parsed is logged and skipped. It does not count as
          // processed and does not use up the window.
          try {
            indexEntry =
                row.parseValue(MRCDATAMODEL$DirectoryTreeIndexEntry.getDefaultInstance());
          } catch (RuntimeException e) {
            Logging.logMessage(
                Logging.LEVEL_WARN,
                this,
                "Skipping directory tree index entry, unable to parse value for key '%s'",
                new String(row.getKey(), StandardCharsets.UTF_8));
            continue;
          }
          QueryEntry entry = new DirectoryTreeIndexEntryResult(
              this,
              row.getKey(),
              indexEntry,
              session);
          // processedCount counts every parsed row; skippedCount counts the subset the filter
          // rejected.
          processedCount++;
          if (filterMatcher.matches(entry, session)) {
            if (!processor.process(entry, session)) { 
              // The window closes, so the next batch starts at the first row not yet processed.
              windowSize = 1;
            }
          } else {
            skippedCount++;
          }
          // Pre-decrement compares the new value, so with windowSize 2 two rows are processed
          // before the loop stops.
          if (--windowSize <= 0) {
            // Only the next row's key is read, as the resume point. Because the window test comes
            // after a row is handled, a windowSize of 0 still lets one parsed row through.
            nextKey = dirTreeIter.hasNext() ? dirTreeIter.nextRow().getKey() : null;
            break;
          }
        } else {
          // A null row ends the scan with nextKey left null.
          break;
        }
      }
    }

    return new BatchResult(
        nextKey != null ? ByteString.copyFrom(nextKey) : null,
        processedCount,
        skippedCount);
  }

  @Override
  public long countEntries(ByteString volumeId) {
    try (MetadataSession session =
        store.openVolume(volumeId, IsolationMode.NON_ISOLATED)) {
      return session.getFileCount() + session.getDirectoryCount() + session.getSpecialFileCount();
    }
  }
}
