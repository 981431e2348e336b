/*
 * Handles the file-size validation reply for a FilePlacementEnforcer. On success the file finishes
 * with its current state. An error that is neither retryable nor ENOENT is only logged, and the
 * file still succeeds. A retryable or ENOENT error marks the size inconsistent and records a LOST
 * file error through abortWithDetails.
 */
package com.peldavik.placement.enforce;

import com.peldavik.client.ForwardingClient;
import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.progress.ProgressStatus;
import com.peldavik.proto.MRCDATAMODEL$FileErrorDetails$ErrorCode;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.util.BinaryCodec;
import com.peldavik.util.DurationFormat;

class FileSizeCallback extends ResultHandler {
    final FilePlacementEnforcer parent;
    
    FileSizeCallback(FilePlacementEnforcer parent) {
        this.parent = parent;
    }
    
    public void onSizeChecked(Long sizeChecked) {
        // The returned size is not inspected; any successful reply finishes the file unchanged.
        parent.callback.succeed(parent.state);
    }
    
    public void onSizeError(RPC$RPCHeader$ErrorResponse errorResponse) {
        // Both conditions must hold for the log-only path; an error that is retryable, or ENOENT,
        // takes the file-error branch.
        if (!ForwardingClient.retryableErrors.contains(errorResponse.getErrorType()) 
                && errorResponse.getPosixErrno() != RPC$POSIXErrno.POSIX_ERROR_ENOENT) {
            Logging.logMessage(Logging.LEVEL_WARN, parent,
                "File size validation for file %s failed unexpectedly with error %s/%s",
                parent.descriptor.getAccessCapability().getGlobalFileId(), errorResponse.getErrorType(),
                errorResponse.getErrorMessage());
            parent.callback.succeed(parent.state);
        } else {
            // Set before abortWithDetails because ReportCallback passes this same state to the
            // callback once the error is stored.
            parent.state.state = ProgressStatus.INCONSISTENT_FILESIZE;
            parent.state.errorMessage = "File size validation failed due to inconsistent file size " + errorResponse;
            // The first message becomes the stored error details, with the truncate epoch and the
            // formatted file size. The second is logged by ReportCallback only after the record
            // succeeds.
            parent.abortWithDetails(MRCDATAMODEL$FileErrorDetails$ErrorCode.LOST,
                BinaryCodec.formatMessage("available file data does not match the expected truncate epoch %d or file size %s",
                    parent.state.getFile().getTruncateEpoch(),
                    DurationFormat.formatBytes(parent.state.getFile().getFileSize())),
                BinaryCodec.formatMessage("File size validation for file %s failed with error %s/%s",
                    parent.descriptor.getAccessCapability().getGlobalFileId(),
                    errorResponse.getErrorType(), errorResponse.getErrorMessage()));
        }
    }

    @Override
    public void onSuccess(Object result) {
        onSizeChecked((Long) result);
    }

    @Override
    public void onFailure(Object error) {
        // The maintenance client fails a request with the DispatcherException of its errno.
        onSizeError(error instanceof DispatcherException ? RpcChecks.fromDispatcherException((DispatcherException) error)
                : (RPC$RPCHeader$ErrorResponse) error);
    }
}
