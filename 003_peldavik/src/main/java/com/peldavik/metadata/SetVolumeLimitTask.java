/*
 * Sets an int limit on the named volume through the backend as a scheduled local request, and
 * succeeds with null once setVolumeLimit returns.
 */
package com.peldavik.metadata;

import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.operation.Operation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;

class SetVolumeLimitTask extends LocalRequest {
    final String name;

    final int limit;

    final MetadataRequestFactory service;

    SetVolumeLimitTask(MetadataRequestFactory service, String debugDesc, int priority,
            Operation op, String name, int limit) {
        super(debugDesc, priority, op);
        this.service = service;
        this.name = name;
        this.limit = limit;
    }

    @Override
    public void execute(ResultHandler result) {
        try {
            this.service.backend.setVolumeLimit(name, limit);
            result.succeed(null);
        } catch (ErrorResponseException e) {
            // Only backend error responses are mapped here; no overload response is produced.
            result.fail(e.getErrorResponse());
        }
    }

}
