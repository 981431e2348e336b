/*
 * Fetches the metadata for one key through the backend as a scheduled local request, with the
 * backend completing the handler on success. Both kinds of failure that signal contention end in
 * the same overload response. Other backend error responses are passed on unchanged.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.db.store.DatabaseInfo;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.task.throttle.LocalRequestScheduler;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.operation.Operation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;

class GetMetadataTask extends LocalRequest {
    final MetadataRequestFactory service;

    final ByteString key;

    GetMetadataTask(MetadataRequestFactory service, String debugDesc, int priority, Operation op,
            ByteString key) {
        super(debugDesc, priority, op);
        this.service = service;
        this.key = key;
    }

    @Override
    public void execute(ResultHandler result) {
        try {
            this.service.backend.getMetadata(key, result);
        } catch (ErrorResponseException e) {
            // A BUSY database error is treated like a transaction abort and reported as the
            // scheduler's overload response; any other error response is forwarded as the failure.
            // For example, BUSY becomes the overload response, not BUSY.
            if (e.getErrorResponse().equals(DatabaseInfo.BUSY))
                result.fail(LocalRequestScheduler.getOverloadResponse());
            else
                result.fail(e.getErrorResponse());
        } catch (TransactionAbortException e) {
            result.fail(LocalRequestScheduler.getOverloadResponse());
        }
    }

}
