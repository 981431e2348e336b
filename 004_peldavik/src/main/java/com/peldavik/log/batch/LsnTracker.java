package com.peldavik.log.batch;

import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$ErrorType;

/** Tracks the LSN of the last batch written to a log; LSNs must not go backwards. */
public class LsnTracker {
    private volatile LogSequenceNumber lsn;

    public LsnTracker(LogSequenceNumber lsn) {
        this.lsn = lsn;
    }

    /** Fails with INTERNAL_SERVER_ERROR if lsn is before the tracked one; null is ignored. */
    public synchronized void update(LogSequenceNumber lsn) throws ErrorResponseException {
        if (lsn == null) {
            return;
        }
        if (this.lsn != null && lsn.compareTo(this.lsn) < 0) {
            throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR,
                    "log LSN went backwards from %s to %s", this.lsn, lsn);
        }
        this.lsn = lsn;
    }
}
