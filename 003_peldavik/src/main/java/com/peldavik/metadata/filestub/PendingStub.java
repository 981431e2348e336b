package com.peldavik.metadata.filestub;

import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.proto.DIRVOLUMES$AsyncReplicationSource;
import com.peldavik.proto.MRCDATAMODEL$RemoteFileStub;

/**
 * One stub waiting to be copied, with the LSN that orders it against other versions of the same
 * id.
 *
 * TreeSet finds entries by compareTo alone. A new instance with the same lsn and fileId therefore
 * matches and removes the stored one.
 */
class PendingStub implements Comparable<PendingStub> {
    final LogSequenceNumber lsn;
    final long fileId;
    final String volumeUuid;
    final DIRVOLUMES$AsyncReplicationSource replicationSource;
    final MRCDATAMODEL$RemoteFileStub stub;
    final FileStubCopyDispatcher owner;

    PendingStub(LogSequenceNumber lsn, long fileId) {
      this(null, lsn, fileId, null, null, null);
    }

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

    public int compareKey(PendingStub other) {
      int res = lsn.compareTo(other.lsn);
      if (res == 0) {
        return Long.compare(this.fileId, other.fileId);
      } else {
        return res;
      }
    }

    @Override
    public int hashCode() {
      return lsn.hashCode() + Long.hashCode(this.fileId);
    }

    @Override
    public boolean equals(Object obj) {
      if(obj == this)
        return true;
      if(!(obj instanceof PendingStub))
        return false;
      PendingStub other = (PendingStub) obj;
      return other.lsn.equals(lsn) && other.fileId == this.fileId;
    }

    @Override
    public int compareTo(PendingStub o) {
      return compareKey(o);
    }

  }
