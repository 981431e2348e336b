package com.peldavik.metadata.filestub;

import com.peldavik.replication.log.LogSequenceNumber;

/**
 * TreeSet finds entries by compareTo alone. A new instance with the same lsn and fileId therefore
 * matches and removes the stored one.
 */
class PendingStub implements Comparable<PendingStub> {
  final LogSequenceNumber lsn;
  final long fileId;

  PendingStub(LogSequenceNumber lsn, long fileId) {
    this.lsn = lsn;
    this.fileId = fileId;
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
