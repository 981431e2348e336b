package com.peldavik.db.storage;

import com.peldavik.log.batch.LogWriter;

/** The log a batch is stored in. */
public interface LogBatchStorage {
    LogWriter getLogWriter();
}
