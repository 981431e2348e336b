package com.peldavik.db.log.entry;

import com.peldavik.db.core.DbRecordEntry;
import com.peldavik.foundation.future.AbstractFutureResult;

import java.util.List;

/**
 * An update entry that also requests a checkpoint of the database at its LSN. The flush callback
 * is completed once that checkpoint has been written.
 */
public class TriggerCheckpointEntry extends JournalEntry {
    private final AbstractFutureResult flushCallback;

    public TriggerCheckpointEntry(String databaseName, long primaryDeviceId, List<DbRecordEntry> records,
            AbstractFutureResult flushCallback) {
        super(databaseName, primaryDeviceId, records, true);
        this.flushCallback = flushCallback;
    }

    public AbstractFutureResult getFlushCallback() {
        return flushCallback;
    }
}
