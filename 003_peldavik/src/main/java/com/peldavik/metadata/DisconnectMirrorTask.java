/*
 * Detaches the named mirrored volume through the backend as a scheduled local request, succeeding
 * with null once disconnectMirroredVolume returns.
 */
package com.peldavik.metadata;

import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.operation.Operation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;

class DisconnectMirrorTask extends LocalRequest {
    final String name;

    final MetadataRequestFactory service;

    DisconnectMirrorTask(MetadataRequestFactory service, String debugDesc, int priority, Operation op,
            String name) {
        super(debugDesc, priority, op);
        this.service = service;
        this.name = name;
    }

    @Override
    public void execute(ResultHandler result) {
        try {
            this.service.backend.disconnectMirroredVolume(name);
            result.succeed(null);
        } catch (ErrorResponseException e) {
            // Only backend error responses are mapped to a failure; this task has no
            // transaction-abort branch, so it never reports the scheduler's overload response.
            result.fail(e.getErrorResponse());
        }
    }

}
