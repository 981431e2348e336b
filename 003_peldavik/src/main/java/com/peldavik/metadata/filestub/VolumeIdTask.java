/*
 * Retryable transaction that has the metadata store add a connection between the named volume and
 * an external volume UUID. It returns the numeric id that addVolumeConnection yields.
 */
package com.peldavik.metadata.filestub;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeMetadataStore;

import com.peldavik.metadata.mirror.RetryingTransaction;

class VolumeIdTask extends RetryingTransaction {
  final VolumeMetadataStore metadataDatabase;
  final String volumeName;
  final ByteString volumeUuid;

  VolumeIdTask(VolumeMetadataStore metadataDatabase, String volumeName, ByteString volumeUuid) {
    this.metadataDatabase = metadataDatabase;
    this.volumeName = volumeName;
    this.volumeUuid = volumeUuid;
  }

  public Integer computeVolumeId() {
    // The session is created with a null second argument and committed before the id is returned,
    // so the returned id belongs to a committed connection.
    try (MetadataSession session = metadataDatabase.createOperation(IsolationMode.ISOLATED, null)) {
      int volumeId = metadataDatabase.addVolumeConnection(session, volumeName, volumeUuid);
      session.commit();
      return volumeId;
    }
  }

  @Override
  public Object execute() {
    return computeVolumeId();
  }
}
