/*
 * Clears the named volume through the shared backend as a scheduled local request. Success is
 * reported with a null value once clearVolume returns. A backend error becomes a failure carrying
 * its own response, and a transaction abort becomes the scheduler's overload response.
 */
package com.peldavik.metadata;

import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.task.throttle.LocalRequestScheduler;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.operation.Operation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;

class ClearVolumeTask extends LocalRequest {
    final String name;

    final MetadataRequestFactory service;

    ClearVolumeTask(MetadataRequestFactory service, String debugDesc, int priority, Operation op,
            String name) {
        super(debugDesc, priority, op);
        this.service = service;
        this.name = name;
    }

    @Override
    public void execute(ResultHandler result) {
        try {
            this.service.backend.clearVolume(name);
            // Reached only if clearVolume did not throw; the call yields nothing, so null is the
            // result.
            result.succeed(null);
        } catch (ErrorResponseException e) {
            result.fail(e.getErrorResponse());
        } catch (TransactionAbortException e) {
            result.fail(LocalRequestScheduler.getOverloadResponse());
        }
    }

}
