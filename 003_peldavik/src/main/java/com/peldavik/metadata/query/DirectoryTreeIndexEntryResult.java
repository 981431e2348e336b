/*
 * Wraps one parsed directory tree index row as a query entry and builds its file metadata on first
 * request. The metadata embedded in the row is used when the row has any; otherwise the file id is
 * looked up through the session. The result is cached in the inherited metadata field.
 */
package com.peldavik.metadata.query;

import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.storage.index.IndexKeys;
import com.google.protobuf.ByteString;
import com.peldavik.proto.MRCDATAMODEL$DirectoryTreeIndexEntry;

class DirectoryTreeIndexEntryResult extends QueryEntry {
  
  private final byte[] key;
  private final MRCDATAMODEL$DirectoryTreeIndexEntry indexEntry;
  final DirectoryTreeIndexScanner outer;
  
  DirectoryTreeIndexEntryResult(
      DirectoryTreeIndexScanner outer,
      byte[] key,
      MRCDATAMODEL$DirectoryTreeIndexEntry indexEntry,
      MetadataSession session) {
    super(indexEntry.getFileId(), session);
    this.outer = outer;
    this.key = key;
    this.indexEntry = indexEntry;
  }
  
  @Override
  public FileMetadataRecord getMetadata() {
    if (metadata != null) {
      return metadata;
    }
    if (indexEntry.hasMetadata()) {
      // The embedded metadata is combined with the parent id and name read from the key, and with
      // the volume uuid and name from the session, to form the record.
      final long fileId = IndexKeys.getParentId(key);
      final ByteString fileName = IndexKeys.getFileName(key);
      metadata = FileMetadataRecord.fromDirectoryTreeIndexEntry(
          indexEntry,
          key,
          fileId,
          fileName,
          session.getVolumeUuid(), 
          session.getVolumeName());
    }
    
    assert !indexEntry.getMetadata().getDiscarded(
        ) : "Discarded entry should be in file id index: " + indexEntry;

    if (metadata == null) {
      try {
        // Fallback for rows without embedded metadata: the file is read by id with a null version.
        // The scanner opens the session NON_ISOLATED, and the catch below relies on that.
        metadata = this.session.getFileByIdAtVersion(
            indexEntry.getFileId(),
            (LogSequenceNumber) null);
      } catch (TransactionAbortException e) {
        assert false : "Not happening, NON_ISOLATED transaction";
      }
    }
    return metadata;
  }
}
