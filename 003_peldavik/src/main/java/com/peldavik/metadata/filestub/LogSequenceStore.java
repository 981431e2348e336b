/*
 * Reads and writes a volume's persisted stub-resolution LSN. Each call runs as its own retried
 * transaction through ReadLsnTask or WriteLsnTask, which reach back for metadataStore.
 */
package com.peldavik.metadata.filestub;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL$LogSequenceNumber;
import com.peldavik.db.log.LogSequenceNumber;

class LogSequenceStore {

  final VolumeManager metadataStore;

  LogSequenceStore(VolumeManager metadataStore) {
    this.metadataStore = metadataStore;
  }

  LogSequenceNumber readLsn(ByteString volumeUuidBytes) {
    // The returned object is the LogSequenceNumber built by ReadLsnTask from the stored protobuf.
    return (LogSequenceNumber) new ReadLsnTask(this, volumeUuidBytes).executeWithRetry();
  }

  void writeLsn(ByteString volumeUuidBytes, MRCDATAMODEL$LogSequenceNumber lsn) {
    new WriteLsnTask(this, volumeUuidBytes, lsn).executeWithRetry();
  }
}
