/*
 * Calls the backend's addReplica with a key prefix, a start and end offset, a count and a minimum
 * and maximum time, as a scheduled local request. The backend receives the handler and completes
 * it. execute itself answers only a transaction abort, with the scheduler's overload response.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.task.throttle.LocalRequestScheduler;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.operation.Operation;
import com.peldavik.foundation.concurrent.ResultHandler;

class RangeQueryTask extends LocalRequest {
    final MetadataRequestFactory service;

    final ByteString prefix;

    final long startOffset;

    final long endOffset;

    final int count;

    final long minTime;

    final long maxTime;

    RangeQueryTask(MetadataRequestFactory service, String debugDesc, int priority, Operation op,
            ByteString prefix, long startOffset, long endOffset, int count, long minTime,
            long maxTime) {
        super(debugDesc, priority, op);
        this.service = service;
        this.prefix = prefix;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.count = count;
        this.minTime = minTime;
        this.maxTime = maxTime;
    }

    @Override
    public void execute(ResultHandler result) {
        try {
            // Arguments keep the constructor's order: prefix, startOffset, endOffset, count,
            // minTime, maxTime, then the handler; execute never calls succeed.
            this.service.backend.addReplica(prefix, startOffset, endOffset, count,
                    minTime, maxTime, result);

        } catch (TransactionAbortException e) {
            result.fail(LocalRequestScheduler.getOverloadResponse());
        }
    }

}
