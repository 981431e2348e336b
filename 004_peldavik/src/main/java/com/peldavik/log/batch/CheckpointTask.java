/*
 * Runs as a batch task that LogBatch schedules after a successful local write, telling every
 * checkpoint listener the batch is ready. On failure it instead gives each listener the batch's
 * database name and the error response. The listener collection is the caller's own reference and
 * is not copied.
 */
package com.peldavik.log.batch;

import com.peldavik.db.BatchTask;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.Collection;

/** Notifies checkpoint listeners that a batch has been written, or of an error. */
class CheckpointTask extends BatchTask {
    final Collection<CheckpointListener> listeners;
    final LogBatch batch;

    CheckpointTask(LogBatch b, String dbName, Collection<CheckpointListener> listeners) {
        super(dbName);
        this.batch = b;
        this.listeners = listeners;
    }

    @Override
    public void run() {
        for (CheckpointListener listener : listeners) {
            listener.onBatchReady(batch);
        }
    }

    public void notifyError(RPC$RPCHeader$ErrorResponse errorResponse) {
        for (CheckpointListener listener : listeners) {
            listener.onBatchError(batch.dbName, errorResponse);
        }
    }

    @Override
    public void onError(Object o) {
        // The cast assumes the error object is an ErrorResponse; any other type throws
        // ClassCastException before any listener is told.
        notifyError((RPC$RPCHeader$ErrorResponse) o);
    }
}
