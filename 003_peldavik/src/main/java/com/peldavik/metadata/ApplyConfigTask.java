/*
 * Runs one applyConfig call on the backend reached through the shared MetadataRequestFactory as a
 * scheduled local request, then reports the outcome on the ResultHandler. The key, record and
 * flags are fixed at construction and passed through unchanged. A backend error fails the handler
 * with that error's response, and a transaction abort fails it with the scheduler's overload
 * response.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.task.throttle.LocalRequestScheduler;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.operation.Operation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;

class ApplyConfigTask extends LocalRequest {
    final MetadataRequestFactory service;

    final ByteString key;

    final FileMetadataRecord spec;

    final int flags;

    ApplyConfigTask(MetadataRequestFactory service, String debugDesc, int priority, Operation op, ByteString key, FileMetadataRecord spec, int flags) {
        super(debugDesc, priority, op);
        this.service = service;
        this.key = key;
        this.spec = spec;
        this.flags = flags;
    }

    @Override
    public void execute(ResultHandler result) {
        try {
            service.backend.applyConfig(key, spec, flags);
            // applyConfig hands back no value, so succeed carries null and is reached only when
            // the call returned without throwing.
            result.succeed(null);
        } catch (ErrorResponseException e) {
            result.fail(e.getErrorResponse());
        } catch (TransactionAbortException e) {
            result.fail(LocalRequestScheduler.getOverloadResponse());
        }
    }
}
