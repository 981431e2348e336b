/*
 * Immutable triple of LSN, sequence number and mtime, equal to another stamp only when all three
 * match.
 */
package com.peldavik.metadata.asyncreplication;

import com.peldavik.db.log.LogSequenceNumber;

public class VersionStamp {
    final LogSequenceNumber lsn;
    final long sequence;
    final long mtime;

    public VersionStamp(LogSequenceNumber lsn, long sequence, long mtime) {
        this.lsn = lsn;
        this.sequence = sequence;
        this.mtime = mtime;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof VersionStamp) {
            VersionStamp that = (VersionStamp) o;
            return this.sequence == that.sequence &&
                    this.mtime == that.mtime && this.lsn.equals(that.lsn);
        }
        return false;
    }

    @Override
    public String toString() {
        // For example, sequence 7 and mtime 1000 print as "7 (LSN <lsn>, mtime 1000)", where the
        // LSN uses its own toString.
        return sequence + " (LSN " + lsn + ", mtime " + mtime + ")";
    }

}
