/*
 * Builds and removes remote-file stubs held in file entries, and records volume connections.
 * createStub and updateStub produce OFFLINE entries whose stub points at an external location id
 * and a file id, with the fetch order FETCH_NOW_AND_REMOVE_STUB. Stub versions start at 0 and rise
 * by one on each update of an existing stub. removeStub clears a stub only when the version
 * matches or none is given; FileStubAccessor calls it inside a retried transaction.
 */
package com.peldavik.metadata.filestub;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.FileEntry;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL$DynamicFileMetadata$FileState;
import com.peldavik.proto.MRCDATAMODEL$RemoteFileStub;
import com.peldavik.proto.MRCDATAMODEL$RemoteFileStub$Builder;
import com.peldavik.proto.MRCDATAMODEL$RemoteFileStub$MaterializerCommand;
import com.peldavik.proto.MRCDATAMODEL$RemoteFileStub$MaterializerCommand$FetchMode;
import com.peldavik.proto.MRCDATAMODEL$RemoteFileStub$PeldavikLocation;
import com.peldavik.proto.MRCDATAMODEL$RemoteFileStub$PeldavikLocation$Builder;
import com.peldavik.proto.MRCDATAMODEL$VolumeConnection;

public class RemoteFileStubs {
  public static int lookupVolumeId(final VolumeMetadataStore metadataDatabase,
                                   final String volumeName,
                                   final ByteString externalVolumeUuid) {
    // The cast unboxes the Integer produced by computeVolumeId into the int return value.
    return (Integer) new VolumeIdTask(metadataDatabase, volumeName, externalVolumeUuid).executeWithRetry();
  }

  /**
   * Marks a connection as deleted by writing a record with deleted set to true under the same
   * identifier, rather than removing it. No commit is issued, so the caller's session must commit.
   */
  public void deleteConnection(MetadataSession session,
          int identifier,
          ResultHandler onComplete) {    
    session.addVolumeConnection(identifier,
            MRCDATAMODEL$VolumeConnection.newBuilder()
            .setIdentifier(identifier)
            .setDeleted(true)
            .build(),
            false);
  }
    
  /**
   * Always builds a brand-new entry with stub version 0 and the current time as creation
   * timestamp; updateStub is the variant that keeps an existing entry's data.
   */
  public static FileEntry createStub(int volumeIdentifier, long fileNumber, long fileSize) {
    FileEntry fileEntry = new FileEntry(fileNumber);
    MRCDATAMODEL$RemoteFileStub$Builder builder = MRCDATAMODEL$RemoteFileStub.newBuilder();
    builder.setPeldavikLocation(MRCDATAMODEL$RemoteFileStub$PeldavikLocation.newBuilder()
            .setExternalLocationId(volumeIdentifier)
            .setFileId(fileNumber));
    builder.setMaterializerCommand(MRCDATAMODEL$RemoteFileStub$MaterializerCommand
            .newBuilder()
            .setFetchOrder(MRCDATAMODEL$RemoteFileStub$MaterializerCommand$FetchMode.FETCH_NOW_AND_REMOVE_STUB));
    builder.setEstimatedFileSize(fileSize);
    builder.setVersion(0);
    builder.setStubCreationTimestampMs(TimeSync.getMillis());
    fileEntry.setRemoteFileStub(builder.build());
    fileEntry.setFileState(MRCDATAMODEL$DynamicFileMetadata$FileState.OFFLINE);

    return fileEntry;
  }

  /**
   * Returns a copy of base (or a new entry) carrying a stub for the given
   * location; the version of an existing stub is incremented.
   */
  public static FileEntry updateStub(int volumeIdentifier,
                                     long fileNumber,
                                     long fileSize,
                                     FileEntry base) {
    // Working on a copy leaves the caller's base entry unmodified.
    FileEntry fileEntry = base == null ? new FileEntry(fileNumber) : base.copy();
    MRCDATAMODEL$RemoteFileStub previousStub = fileEntry.getRemoteFileStub();
    // Starting from the previous stub keeps any field not overwritten below, including its
    // creation timestamp.
    MRCDATAMODEL$RemoteFileStub$Builder builder = previousStub == null
        ? MRCDATAMODEL$RemoteFileStub.newBuilder()
        : previousStub.toBuilder();
    assert volumeIdentifier > 0;
    MRCDATAMODEL$RemoteFileStub$PeldavikLocation$Builder peldavikLocation = MRCDATAMODEL$RemoteFileStub$PeldavikLocation.newBuilder()
            .setExternalLocationId(volumeIdentifier)
            .setFileId(fileNumber);
    // Example: a base stub at version 3 yields version 4 and keeps its timestamp. With no base
    // stub the version is 0 and the creation timestamp is set to now.
    long version = 0;

    if (base != null && base.getRemoteFileStub() != null) {
      MRCDATAMODEL$RemoteFileStub baseStub = base.getRemoteFileStub();
      version = baseStub.getVersion() + 1;
    } else {
      builder.setStubCreationTimestampMs(TimeSync.getMillis());
    }

    builder.setPeldavikLocation(peldavikLocation);
    builder.setMaterializerCommand(MRCDATAMODEL$RemoteFileStub$MaterializerCommand
            .newBuilder()
            .setFetchOrder(MRCDATAMODEL$RemoteFileStub$MaterializerCommand$FetchMode.FETCH_NOW_AND_REMOVE_STUB));
    builder.setEstimatedFileSize(fileSize);
    builder.setVersion(version);

    fileEntry.setRemoteFileStub(builder.build());
    fileEntry.setFileState(MRCDATAMODEL$DynamicFileMetadata$FileState.OFFLINE);

    return fileEntry;
  }

  /**
   * Idempotent operation, relies on stubVersion to compare stub.
   *
   * @return The stub if it could not be removed, null otherwise.
   */
  public static MRCDATAMODEL$RemoteFileStub removeStub(MetadataSession session, ByteString name, long fileNumber, FileEntry entry, Long stubVersion) {
    MRCDATAMODEL$RemoteFileStub stub = entry.getRemoteFileStub();
    // A missing stub, or one without a location, counts as already removed: the call logs and
    // returns null without committing.
    if (stub == null || !stub.hasPeldavikLocation()) {
      Logging.logMessage(Logging.LEVEL_INFO, RemoteFileStubs.class, "No stub found when intending to remove stub from file %s:%d (expected version: %d): %s",
              name.toStringUtf8(), fileNumber, stubVersion, entry);
      return null;
    } else if (stubVersion == null || stub.getVersion() == stubVersion) {
      entry.clearRemoteFileStub();
      if (entry.isEmpty()) {
        assert false : "Empty dynamic metadata after deletion of stub: " + stub.toString();
      } else {
        session.writeFileEntry(fileNumber, entry);
      }

      // Committing here makes the cleared stub durable within the caller's session before it is
      // closed.
      session.commit();

      return null;
    } else {
      // A version mismatch leaves the entry untouched and hands back the current stub so the
      // caller can see what is stored.
      return stub;
    }
  }
}
