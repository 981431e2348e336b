/*
 * Looks up raw bytes for one key and id through the backend as a scheduled local request. The byte
 * array from lookupById becomes the success result. A backend error becomes a failure with its own
 * response, and a transaction abort becomes the scheduler's overload response.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.task.throttle.LocalRequestScheduler;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.operation.Operation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;

class LookupByIdTask extends LocalRequest {
    final MetadataRequestFactory service;

    final ByteString key;

    final long id;

    LookupByIdTask(MetadataRequestFactory service, String debugDesc, int priority, Operation op,
            ByteString key, long id) {
        super(debugDesc, priority, op);
        this.service = service;
        this.key = key;
        this.id = id;
    }

    @Override
    public void execute(ResultHandler result) {
        try {
            byte[] v = this.service.backend.lookupById(key, id);
            // The array from lookupById is passed on as is, not wrapped in a ByteString.
            result.succeed(v);
        } catch (ErrorResponseException e) {
            result.fail(e.getErrorResponse());
        } catch (TransactionAbortException e) {
            result.fail(LocalRequestScheduler.getOverloadResponse());
        }
    }

}
