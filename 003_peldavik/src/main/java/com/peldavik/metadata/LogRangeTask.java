/*
 * Reads a log range for one storage location and key through the backend as a scheduled local
 * request. The range begins at a log sequence number and is capped by a long limit. The log
 * sequence number that readLogRange returns is the success result. A backend error fails the
 * handler with its own response, and a transaction abort with the scheduler's overload response.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.metadata.attributes.storage.StorageLocation;
import com.peldavik.task.throttle.LocalRequestScheduler;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.operation.Operation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.MRCMANAGEMENT$LogSequenceNumber;

class LogRangeTask extends LocalRequest {
    final MetadataRequestFactory service;

    final StorageLocation location;

    final ByteString key;

    /**
     * Log sequence number at which the read begins.
     */
    final MRCMANAGEMENT$LogSequenceNumber start;

    /**
     * Bound passed to readLogRange together with start.
     */
    final long limit;

    LogRangeTask(MetadataRequestFactory service, String debugDesc, int priority, Operation op,
            StorageLocation location, ByteString key, MRCMANAGEMENT$LogSequenceNumber start, long limit) {
        super(debugDesc, priority, op);
        this.service = service;
        this.location = location;
        this.key = key;
        this.start = start;
        this.limit = limit;
    }

    @Override
    public void execute(ResultHandler result) {
        try {
            MRCMANAGEMENT$LogSequenceNumber v = this.service.backend.readLogRange(location, key,
                    start, limit);
            // The returned sequence number is handed to succeed as it comes from readLogRange.
            result.succeed(v);
        } catch (ErrorResponseException e) {
            result.fail(e.getErrorResponse());
        } catch (TransactionAbortException e) {
            result.fail(LocalRequestScheduler.getOverloadResponse());
        }
    }

}
