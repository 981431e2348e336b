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
 * Records an error code and details for the entry identified by i64, and answers with the
 * backend's result.
 */
class SetFileErrorRequest extends LocalRequest {

    final MetadataRequestFactory factory;
    final ByteString volumeUuid;
    final long i64;
    final MRCDATAMODEL$FileErrorDetails$ErrorCode errorCode;
    final String errorDetails;

    SetFileErrorRequest(MetadataRequestFactory factory, String serverGuid, int servicePort,
            Operation operationKey, ByteString volumeUuid, long i64, MRCDATAMODEL$FileErrorDetails$ErrorCode errorCode,
            String errorDetails) {
        super(serverGuid, servicePort, operationKey);
        this.factory = factory;
        this.volumeUuid = volumeUuid;
        this.i64 = i64;
        this.errorCode = errorCode;
        this.errorDetails = errorDetails;
    }

    @Override
    public void execute(ResultHandler handler) {
        try {

            // errorDetails is passed on unchanged and may be null.
            handler.succeed(factory.backend.setFileError(volumeUuid, i64, errorCode, errorDetails));
        }
        catch (ErrorResponseException e) {
            // Backend error responses go to the caller unchanged.
            handler.fail(e.getErrorResponse());
        }
        catch (TransactionAbortException e) {
            // An aborted transaction is reported as overload.
            handler.fail(LocalRequestScheduler.getOverloadResponse());
        }
    }
}
