/*
 * Looks up information for the named volume through the backend as a scheduled local request, and
 * succeeds with the Integer it returns.
 */
package com.peldavik.metadata;

import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.operation.Operation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;

class GetVolumeInfoTask extends LocalRequest {
    final String name;

    final MetadataRequestFactory service;

    GetVolumeInfoTask(MetadataRequestFactory service, String debugDesc, int priority, Operation op,
            String name) {
        super(debugDesc, priority, op);
        this.service = service;
        this.name = name;
    }

    @Override
    public void execute(ResultHandler result) {
        try {
            Integer vol = this.service.backend.getVolumeInfo(name);
            result.succeed(vol);
        } catch (ErrorResponseException e) {
            // Only backend error responses are caught here; there is no mapping to the scheduler's
            // overload response.
            result.fail(e.getErrorResponse());
        }

    }

}
