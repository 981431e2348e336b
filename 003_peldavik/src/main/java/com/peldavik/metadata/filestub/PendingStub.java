package com.peldavik.metadata.filestub;

import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.proto.DIRVOLUMES$AsyncReplicationSource;
import com.peldavik.proto.MRCDATAMODEL$RemoteFileStub;

/**
 * One stub waiting to be copied, with the LSN that orders it against other versions of the same
 * id.
 */
class PendingStub {
    final LogSequenceNumber lsn;
    final long fileId;
    final String volumeUuid;
    final DIRVOLUMES$AsyncReplicationSource replicationSource;
    final MRCDATAMODEL$RemoteFileStub stub;
    final FileStubCopyDispatcher owner;

    PendingStub(FileStubCopyDispatcher owner, LogSequenceNumber lsn, long fileId, String volumeUuid,
        DIRVOLUMES$AsyncReplicationSource replicationSource,
        MRCDATAMODEL$RemoteFileStub stub) {
      this.owner = owner;
      this.lsn = lsn;
      this.fileId = fileId;
      this.volumeUuid = volumeUuid;
      this.replicationSource = replicationSource;
      this.stub = stub;
    }

    /**
     * Keeps LSN, fileId and volume, so the copy keeps its place in LSN comparisons.
     */
    public PendingStub withStub(MRCDATAMODEL$RemoteFileStub stub) {
      return new PendingStub(owner, lsn, fileId, volumeUuid, replicationSource, stub);
    }

  }
