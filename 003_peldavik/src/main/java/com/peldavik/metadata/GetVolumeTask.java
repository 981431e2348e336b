/*
 * Reads, by numeric id, a collection of strings from the backend as a scheduled local request and
 * succeeds with that collection.
 */
package com.peldavik.metadata;

import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.operation.Operation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;

class GetVolumeTask extends LocalRequest {
    final MetadataRequestFactory service;

    final long id;

    GetVolumeTask(MetadataRequestFactory service, String debugDesc, int priority, Operation op, long id) {
        super(debugDesc, priority, op);
        this.service = service;
        this.id = id;
    }

    @Override
    public void execute(ResultHandler result) {
        try {
            java.util.Collection<String> vol = this.service.backend.getVolume(id);
            result.succeed(vol);
        } catch (ErrorResponseException e) {
            // Only backend error responses are caught, so the overload response never comes from
            // this task.
            result.fail(e.getErrorResponse());
        }
    }

}
