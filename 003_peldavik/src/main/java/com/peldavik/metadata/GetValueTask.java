/*
 * Reads the value for one key and id through the backend as a scheduled local request. The
 * FileMetadataRecord returned by getValue becomes the success result. A backend error fails the
 * handler with that error's response, and a transaction abort fails it with the scheduler's
 * overload response.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.task.throttle.LocalRequestScheduler;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.operation.Operation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;

class GetValueTask extends LocalRequest {
    final MetadataRequestFactory service;

    final ByteString key;

    final long id;

    GetValueTask(MetadataRequestFactory service, String debugDesc, int priority, Operation op,
            ByteString key, long id) {
        super(debugDesc, priority, op);
        this.service = service;
        this.key = key;
        this.id = id;
    }

    @Override
    public void execute(ResultHandler result) {
        try {
            FileMetadataRecord v = this.service.backend.getValue(key, id);
            // Whatever getValue returned, including null if it returns that, is passed straight to
            // succeed.
            result.succeed(v);
        } catch (ErrorResponseException e) {
            result.fail(e.getErrorResponse());
        } catch (TransactionAbortException e) {
            result.fail(LocalRequestScheduler.getOverloadResponse());
        }
    }

}
