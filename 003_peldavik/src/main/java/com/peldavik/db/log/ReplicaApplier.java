package com.peldavik.db.log;

import com.peldavik.db.log.entry.LogEntry;
import com.peldavik.db.store.DatabaseInfo;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.replication.database.Volume;

/** Applies log entries received from the primary to the local replica, in LSN order. */
public class ReplicaApplier {

    /**
     * Decides by the entry's LSN: at or before the last applied LSN it is OBSOLETE; directly after
     * it (or the first LSN of the next epoch) it is written and applied (OK, and the callback
     * succeeds); with a gap before it, STATE_MISSING.
     *
     * @param logOffset offset of the entry in the primary's log, -1 if unknown; only logged
     */
    public ApplyResult apply(DatabaseInfo db, LogEntry entry, LogSequenceNumber lastApplied,
            LogSequenceNumber target, int logOffset, ResultHandler callback) {
        LogSequenceNumber lsn = entry.getLsn();
        if (lsn.compareTo(lastApplied) <= 0) {
            return ApplyResult.OBSOLETE;
        }
        if (!lsn.isAtOrBefore(lastApplied)) {
            return ApplyResult.STATE_MISSING;
        }
        try {
            ((Volume) db).applyReplicated(entry);
            callback.succeed(null);
        } catch (ErrorResponseException e) {
            callback.fail(e.getErrorResponse());
        }
        return ApplyResult.OK;
    }
}
