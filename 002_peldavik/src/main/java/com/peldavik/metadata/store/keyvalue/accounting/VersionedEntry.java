/*
 * Extends the versioned directory entry with tombstone and moved flags and a raw payload, which
 * snapshot cleanup uses to decide what to remove or move.
 */
package com.peldavik.metadata.store.keyvalue.accounting;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.accounting.DirectoryEntry;

public class VersionedEntry extends DirectoryEntry {
  private final boolean isTombstone;
  private final boolean isMoved;
  /**
   * SnapshotDeleter passes this payload into the DeletedFile it returns for a removed regular
   * file.
   */
  private final byte[] payload;

  public VersionedEntry(long parentId, ByteString fileName, long version,
      FileMetadataRecord meta, boolean isTombstone, boolean isMoved, byte[] payload) {
    super(parentId, fileName, version, meta);
    this.isTombstone = isTombstone;
    this.isMoved = isMoved;
    this.payload = payload;
  }

  public boolean isTombstone() {
    return isTombstone;
  }

  public boolean isMoved() {
    return isMoved;
  }

  public byte[] getPayload() {
    return payload;
  }
}
