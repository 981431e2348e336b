/*
 * Runs a clear-file-error call that MetadataRequestFactory.clearFileError builds and submits. The
 * backend call's return value isn't used, so success carries null. A thrown ErrorResponseException
 * becomes its error response, and a transaction abort becomes the scheduler's overload response.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.throttle.LocalRequestScheduler;

/**
 * Clears the error recorded for fileId and answers null once the backend returns.
 */
class ClearFileErrorRequest extends LocalRequest {

    final MetadataRequestFactory factory;
    final ByteString volumeUuid;
    final long fileId;

    ClearFileErrorRequest(MetadataRequestFactory factory, String serverGuid, int servicePort,
            Operation operationKey, ByteString volumeUuid, long fileId) {
        super(serverGuid, servicePort, operationKey);
        this.factory = factory;
        this.volumeUuid = volumeUuid;
        this.fileId = fileId;
    }

    @Override
    public void execute(ResultHandler handler) {
        try {

            factory.backend.clearFileError(volumeUuid, fileId);
            // Reached only if clearFileError returned normally; either caught exception skips this
            // line.
            handler.succeed(null);
        }
        catch (ErrorResponseException e) {
            handler.fail(e.getErrorResponse());
        }
        catch (TransactionAbortException e) {
            // The caller sees the scheduler's overload response instead of an error tied to this
            // file.
            handler.fail(LocalRequestScheduler.getOverloadResponse());
        }
    }
}
