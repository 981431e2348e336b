/*
 * Appends a log range for one storage location and key through the backend as a scheduled local
 * request. The task holds two log sequence numbers that bound the range and passes them to
 * appendLog in from-then-to order. Success carries null. A backend error fails the handler with
 * its own response, and a transaction abort fails it with the scheduler's overload response.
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

class LogAppendTask extends LocalRequest {
    final MetadataRequestFactory service;

    final StorageLocation location;

    final ByteString key;

    /**
     * Lower bound of the range given to appendLog.
     */
    final MRCMANAGEMENT$LogSequenceNumber from;

    /**
     * Upper bound of the range given to appendLog.
     */
    final MRCMANAGEMENT$LogSequenceNumber to;

    LogAppendTask(MetadataRequestFactory service, String debugDesc, int priority, Operation op,
            StorageLocation location, ByteString key, MRCMANAGEMENT$LogSequenceNumber start, MRCMANAGEMENT$LogSequenceNumber end) {
        super(debugDesc, priority, op);
        this.service = service;
        this.location = location;
        this.key = key;
        // from takes the constructor's start argument and to takes its end argument.
        this.from = start;
        this.to = end;
    }

    @Override
    public void execute(ResultHandler result) {
        try {
            // Arguments go in the order location, key, from, to; swapping from and to here would
            // reverse the bounds passed to the backend.
            this.service.backend.appendLog(location, key, from, to);
            result.succeed(null);
        } catch (ErrorResponseException e) {
            result.fail(e.getErrorResponse());
        } catch (TransactionAbortException e) {
            result.fail(LocalRequestScheduler.getOverloadResponse());
        }
    }

}
