/*
 * Reads one volume connection record by its numeric identifier inside an isolated metadata
 * session. It is packaged as a retryable transaction so that
 * FileStubAccessor.fetchVolumeConnection can run it again when an attempt fails.
 */
package com.peldavik.metadata.filestub;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL$VolumeConnection;

import com.peldavik.metadata.mirror.RetryingTransaction;

class FetchConnectionTask extends RetryingTransaction {
  final String volumeUuid;
  final int identifier;
  final FileStubAccessor owner;

  FetchConnectionTask(FileStubAccessor owner, String volumeUuid, int identifier) {
    this.owner = owner;
    this.volumeUuid = volumeUuid;
    this.identifier = identifier;
  }

  public MRCDATAMODEL$VolumeConnection fetchConnection() {
    // The volume UUID string is encoded as UTF-8 bytes to address the volume, and
    // try-with-resources closes the session after the read; no commit is made.
    try (MetadataSession session = owner.metadataStore.openVolume(ByteString.copyFromUtf8(volumeUuid), IsolationMode.ISOLATED)) {
      return session.getVolumeConnection(identifier);
    }
  }

  @Override
  public Object execute() {
    return fetchConnection();
  }
}
