/*
 * Gives callers retryable, transactional access to stub removal and volume-connection lookup. The
 * public methods wrap the work in RetryingTransaction subclasses (RemoveStubTask,
 * FetchConnectionTask), and those call back into this object. The only state they share is
 * metadataStore, and each attempt opens its own isolated session on it.
 */
package com.peldavik.metadata.filestub;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.FileEntry;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL$RemoteFileStub;
import com.peldavik.proto.MRCDATAMODEL$VolumeConnection;

import com.peldavik.metadata.mirror.RetryingTransaction;

/**
 * Transactional access to remote file stubs and volume connections.
 */
public class FileStubAccessor {
  final VolumeManager metadataStore;

  public FileStubAccessor(VolumeManager metadataStore) {
    this.metadataStore = metadataStore;
  }

  /**
   * Runs inside one attempt of RemoveStubTask. When the file's attributes are empty it returns
   * null without writing. Otherwise RemoteFileStubs.removeStub decides whether to clear the stub
   * and commit.
   */
  final MRCDATAMODEL$RemoteFileStub removeStubInTransaction(ByteString volumeUuidBytes, long fileNumber, Long stubVersion) {
    try (MetadataSession session = metadataStore.openVolume(volumeUuidBytes, IsolationMode.ISOLATED)) {
      FileEntry entry = session.getFileAttributes(fileNumber);
      if (!entry.isEmpty()) {
        return RemoteFileStubs.removeStub(session, volumeUuidBytes, fileNumber, entry, stubVersion);
      }
      return null;
    }
  }

  public MRCDATAMODEL$RemoteFileStub removeStubWithRetry(ByteString volumeUuidBytes, long fileNumber, Long stubVersion) {
    RetryingTransaction task = new RemoveStubTask(this, volumeUuidBytes, fileNumber, stubVersion);
    try {
      // Null comes back in three cases: the stub was removed, no stub was there, or the retried
      // call threw. Callers therefore cannot tell these apart. A non-null result is a stub whose
      // version did not match.
      return (MRCDATAMODEL$RemoteFileStub) task.executeWithRetry();
    } catch (Exception e) {
      Logging.logMessage(Logging.LEVEL_INFO, this, "Error on stub removal, file %d: %s", fileNumber, e);
      return null;
    }
  }

  public MRCDATAMODEL$VolumeConnection fetchVolumeConnection(final String externalVolumeUuid, final int volumeId) {
    // Unlike stub removal, exceptions from the retried fetch are not caught here and reach the
    // caller.
    return (MRCDATAMODEL$VolumeConnection) new FetchConnectionTask(this, externalVolumeUuid, volumeId).executeWithRetry();
  }
}
