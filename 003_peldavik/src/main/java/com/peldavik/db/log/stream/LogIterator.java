package com.peldavik.db.log.stream;

import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.log.LogEntryIterator;
import com.peldavik.log.LogStore;

/** Iterates the entries of a database log from a start LSN on; closing never fails. */
public class LogIterator extends LogEntryIterator {

    public LogIterator(LogStore store, String databaseName, LogSequenceNumber start) {
        super(store, databaseName, start, null);
    }

    @Override
    public void close() {
        try {
            super.close();
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Could not close log iterator: %s", e);
        }
    }
}
