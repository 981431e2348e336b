/*
 * Wraps a backend queryBatch over one key, a from/to pair and a collection of ids as a scheduled
 * local request; the backend itself completes the result.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.task.throttle.LocalRequestScheduler;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.operation.Operation;
import com.peldavik.foundation.concurrent.ResultHandler;

import java.util.Collection;

class BatchQueryTask extends LocalRequest {
    final MetadataRequestFactory service;

    final ByteString key;

    final long from;

    final long to;

    final Collection ids;

    BatchQueryTask(MetadataRequestFactory service, String debugDesc, int priority, Operation op,
            ByteString key, long from, long to, Collection ids) {
        super(debugDesc, priority, op);
        this.service = service;
        this.key = key;
        this.from = from;
        this.to = to;
        this.ids = ids;
    }

    @Override
    public void execute(ResultHandler result) {
        try {
            // The handler goes into queryBatch, so execute never calls succeed here; only a
            // transaction abort is answered locally, with the scheduler's overload response, and
            // ids is handed over as the raw Collection it was built with.
            this.service.backend.queryBatch(key, from, to, ids, result);

        } catch (TransactionAbortException e) {
            result.fail(LocalRequestScheduler.getOverloadResponse());
        }
    }

}
