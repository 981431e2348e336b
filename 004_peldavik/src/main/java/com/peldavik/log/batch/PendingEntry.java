package com.peldavik.log.batch;

import com.peldavik.db.log.entry.LogEntry;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.future.AbstractFutureResult;

import java.util.List;

/** An entry of a log batch: the entry (null for an opaque buffer), its buffers and its result. */
class PendingEntry {
    final LogEntry logEntry;
    final List<ReusableBuffer> buffers;
    final OperationContext context;
    final AbstractFutureResult result;

    PendingEntry(LogEntry logEntry, List<ReusableBuffer> buffers, OperationContext context,
            AbstractFutureResult result) {
        this.logEntry = logEntry;
        this.buffers = buffers;
        this.context = context;
        this.result = result;
    }
}
