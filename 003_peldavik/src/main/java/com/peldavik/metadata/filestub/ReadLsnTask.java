/*
 * Performs a single retryable read of the LSN stored in a volume's metadata. It converts the
 * stored protobuf into a LogSequenceNumber built from its epoch and sequence numbers.
 */
package com.peldavik.metadata.filestub;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL$LogSequenceNumber;
import com.peldavik.db.log.LogSequenceNumber;

import com.peldavik.metadata.mirror.RetryingTransaction;

class ReadLsnTask extends RetryingTransaction {
  final ByteString volumeUuidBytes;
  final LogSequenceStore metadataStore;

  ReadLsnTask(LogSequenceStore metadataStore, ByteString volumeUuidBytes) {
    this.metadataStore = metadataStore;
    this.volumeUuidBytes = volumeUuidBytes;
  }

  public LogSequenceNumber readLsnInTransaction() {
    // The isolated session is closed by try-with-resources, and no commit is made.
    try (MetadataSession session = metadataStore.metadataStore.openVolume(volumeUuidBytes, IsolationMode.ISOLATED)) {
      MRCDATAMODEL$LogSequenceNumber lsn = session.getSequenceNumber();

      // Epoch and sequence number are copied field by field, mirroring how
      // FileStubProcessor.persistState builds the message for writing.
      return new LogSequenceNumber(lsn.getEpochNo(), lsn.getSequenceNo());
    }
  }

  @Override
  public Object execute() {
    return readLsnInTransaction();
  }
}
