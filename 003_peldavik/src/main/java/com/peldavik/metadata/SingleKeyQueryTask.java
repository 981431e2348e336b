/*
 * Calls the backend's forgetOrphanedFile for one key and id as a scheduled local request.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.task.throttle.LocalRequestScheduler;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.operation.Operation;
import com.peldavik.foundation.concurrent.ResultHandler;

class SingleKeyQueryTask extends LocalRequest {
    final MetadataRequestFactory service;

    final ByteString key;

    final long id;

    SingleKeyQueryTask(MetadataRequestFactory service, String debugDesc, int priority, Operation op,
            ByteString key, long id) {
        super(debugDesc, priority, op);
        this.service = service;
        this.key = key;
        this.id = id;
    }

    @Override
    public void execute(ResultHandler result) {
        try {
            // The handler is passed to the backend, which completes it, so execute never calls
            // succeed; only a transaction abort is caught, and it becomes the scheduler's overload
            // response.
            this.service.backend.forgetOrphanedFile(key, id, result);

        } catch (TransactionAbortException e) {
            result.fail(LocalRequestScheduler.getOverloadResponse());
        }
    }

}
