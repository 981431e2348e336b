/*
 * Runs the backend's queryTimed for one key between a from and a to value as a scheduled local
 * request.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.task.throttle.LocalRequestScheduler;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.operation.Operation;
import com.peldavik.foundation.concurrent.ResultHandler;

class TimedQueryTask extends LocalRequest {
    final MetadataRequestFactory service;

    final ByteString key;

    final long from;

    final long to;

    TimedQueryTask(MetadataRequestFactory service, String debugDesc, int priority,
            Operation op, ByteString key, long from, long to) {
        super(debugDesc, priority, op);
        this.service = service;
        this.key = key;
        this.from = from;
        this.to = to;
    }

    @Override
    public void execute(ResultHandler result) {
        try {
            // The backend receives the handler and reports the result itself; execute answers only
            // a transaction abort, with the scheduler's overload response.
            this.service.backend.queryTimed(key, from, to, result);

        } catch (TransactionAbortException e) {
            result.fail(LocalRequestScheduler.getOverloadResponse());
        }
    }

}
