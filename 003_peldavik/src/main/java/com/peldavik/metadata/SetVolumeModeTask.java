/*
 * Sets the mode and replica count of the named volume through the backend as a scheduled local
 * request. Success carries null once setVolumeMode returns. A backend error fails the handler with
 * its own response, and a transaction abort fails it with the scheduler's overload response.
 */
package com.peldavik.metadata;

import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.task.throttle.LocalRequestScheduler;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.operation.Operation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.MRCMANAGEMENT$VolumeMode;

class SetVolumeModeTask extends LocalRequest {

    final String name;

    final MRCMANAGEMENT$VolumeMode mode;

    /**
     * Replica count passed to setVolumeMode together with the mode.
     */
    final int replicas;

    final MetadataRequestFactory service;

    SetVolumeModeTask(MetadataRequestFactory service, String debugDesc, int priority,
            Operation op, String name, MRCMANAGEMENT$VolumeMode mode, int replicas) {
        super(debugDesc, priority, op);
        this.service = service;
        this.name = name;
        this.mode = mode;
        this.replicas = replicas;
    }

    @Override
    public void execute(ResultHandler result) {
        try {
            // name, mode and replicas are passed in that order; succeed runs only if the call did
            // not throw.
            this.service.backend.setVolumeMode(name, mode, replicas);
            result.succeed(null);
        } catch (ErrorResponseException e) {
            result.fail(e.getErrorResponse());
        } catch (TransactionAbortException e) {
            result.fail(LocalRequestScheduler.getOverloadResponse());
        }
    }

}
