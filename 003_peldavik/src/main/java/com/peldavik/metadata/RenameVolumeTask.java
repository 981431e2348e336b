/*
 * Calls the backend's markCatchUpFinished with a numeric id and a name as a scheduled local
 * request, and succeeds with null once it returns.
 */
package com.peldavik.metadata;

import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.operation.Operation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;

class RenameVolumeTask extends LocalRequest {

    final String name;

    final long id;

    final MetadataRequestFactory service;

    RenameVolumeTask(MetadataRequestFactory service, String debugDesc, int priority,
            Operation op, long id, String name) {
        super(debugDesc, priority, op);
        this.service = service;
        this.id = id;
        this.name = name;
    }

    @Override
    public void execute(ResultHandler result) {
        try {
            // id comes first and name second, the same order as the constructor's parameters.
            this.service.backend.markCatchUpFinished(id, name);
            result.succeed(null);
        } catch (ErrorResponseException e) {
            result.fail(e.getErrorResponse());
        }
    }

}
