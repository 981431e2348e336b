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

  /**
   * The parameter named volumeNameBytes is stored as volumeUuidBytes and used as the session key.
   */
  WriteLsnTask(LogSequenceStore metadataStore, ByteString volumeNameBytes, MRCDATAMODEL$LogSequenceNumber lsn) {
    this.metadataStore = metadataStore;
    this.volumeUuidBytes = volumeNameBytes;
    this.lsn = lsn;
  }

  public Void writeLsnInTransaction() {
    try (MetadataSession session = metadataStore.metadataStore.openVolume(volumeUuidBytes, IsolationMode.ISOLATED)) {
      session.setSequenceNumber(lsn);
      // Commits inside the try block, so the session closes only after the commit. A retry writes
      // the same LSN again.
      session.commit();
    }
    return null;
  }

  @Override
  public Object execute() {
    return writeLsnInTransaction();
  }
}
