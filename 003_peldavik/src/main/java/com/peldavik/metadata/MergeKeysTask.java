/*
 * Merges a value into one key through the backend as a scheduled local request. The
 * FileMetadataRecord that mergeKeys returns becomes the success result. A backend error fails the
 * handler with its own response, and a transaction abort fails it with the scheduler's overload
 * response.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.task.throttle.LocalRequestScheduler;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.operation.Operation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;

class MergeKeysTask extends LocalRequest {
    final MetadataRequestFactory service;

    final ByteString key;

    final ByteString value;

    MergeKeysTask(MetadataRequestFactory service, String debugDesc, int priority, Operation op,
            ByteString key, ByteString value) {
        super(debugDesc, priority, op);
        this.service = service;
        this.key = key;
        this.value = value;
    }

    @Override
    public void execute(ResultHandler result) {
        try {
            // key and value are passed in that order, exactly as the constructor received them.
            FileMetadataRecord v = this.service.backend.mergeKeys(key, value);
            result.succeed(v);
        } catch (ErrorResponseException e) {
            result.fail(e.getErrorResponse());
        } catch (TransactionAbortException e) {
            result.fail(LocalRequestScheduler.getOverloadResponse());
        }
    }

}
