/*
 * Runs one set-file-error call, submitted by MetadataRequestFactory.setFileError, on a scheduler
 * thread. Unlike ClearFileErrorRequest, it passes the backend's return value on instead of null.
 * Like it, it turns an ErrorResponseException into that exception's error response and a
 * transaction abort into the scheduler's overload response.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.MRCDATAMODEL$FileErrorDetails$ErrorCode;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.throttle.LocalRequestScheduler;

/**
 * Records an error code and details for the entry identified by fileId, and answers with the
 * backend's result.
 */
class SetFileErrorRequest extends LocalRequest {

    final MetadataRequestFactory factory;
    final ByteString volumeUuid;
    /**
     * The operation key is built from the volume uuid, not from this id, so it tells requests
     * apart only by volume.
     */
    final long fileId;
    final MRCDATAMODEL$FileErrorDetails$ErrorCode errorCode;
    /**
     * Passed to the backend as given; null is not checked here.
     */
    final String errorDetails;

    SetFileErrorRequest(MetadataRequestFactory factory, String serverGuid, int servicePort,
            Operation operationKey, ByteString volumeUuid, long fileId, MRCDATAMODEL$FileErrorDetails$ErrorCode errorCode,
            String errorDetails) {
        super(serverGuid, servicePort, operationKey);
        this.factory = factory;
        this.volumeUuid = volumeUuid;
        this.fileId = fileId;
        this.errorCode = errorCode;
        this.errorDetails = errorDetails;
    }

    @Override
    public void execute(ResultHandler handler) {
        try {

            handler.succeed(factory.backend.setFileError(volumeUuid, fileId, errorCode, errorDetails));
        }
        catch (ErrorResponseException e) {
            handler.fail(e.getErrorResponse());
        }
        catch (TransactionAbortException e) {
            handler.fail(LocalRequestScheduler.getOverloadResponse());
        }
    }
}
