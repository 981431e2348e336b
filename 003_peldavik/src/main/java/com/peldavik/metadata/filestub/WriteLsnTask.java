/*
 * Performs a retryable write of one protobuf LSN into a volume's metadata.
 * LogSequenceStore.writeLsn uses it when FileStubProcessor persists its safe LSN.
 */
package com.peldavik.metadata.filestub;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL$LogSequenceNumber;

import com.peldavik.metadata.mirror.RetryingTransaction;

class WriteLsnTask extends RetryingTransaction {
  final ByteString volumeUuidBytes;
  final MRCDATAMODEL$LogSequenceNumber lsn;
  final LogSequenceStore metadataStore;

  WriteLsnTask(LogSequenceStore metadataStore, ByteString volumeUuidBytes, MRCDATAMODEL$LogSequenceNumber lsn) {
    this.metadataStore = metadataStore;
    this.volumeUuidBytes = volumeUuidBytes;
    this.lsn = lsn;
  }

  public Void writeLsnInTransaction() {
    try (MetadataSession session = metadataStore.metadataStore.openVolume(volumeUuidBytes, IsolationMode.ISOLATED)) {
      // The stored value is replaced as a whole. FileStubProcessor only sends values higher than
      // the last one it wrote, and the commit runs before try-with-resources closes the session.
      session.setSequenceNumber(lsn);
      session.commit();
    }
    return null;
  }

  @Override
  public Object execute() {
    return writeLsnInTransaction();
  }
}
