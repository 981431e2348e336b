/*
 * Task result recording which step failed, its RPC error type and a message. getErrorResponse
 * combines these into an RPC error response.
 */
package com.peldavik.copyfiles2;

import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;

/**
 * Error result naming the failed step of a task.
 */
public class TaskError implements TaskResult {
    private final TaskOperation operation;
    private final RPC$ErrorType errorType;
    private final String details;
    
    public TaskError(final TaskOperation operation, final RPC$ErrorType errorType,
        final String details)
    {
        this.operation = operation;
        this.errorType = errorType;
        this.details = details;
    }
    
    public TaskOperation getOperation() {
        return this.operation;
    }
    
    public RPC$RPCHeader$ErrorResponse getErrorResponse() {
        // The step name is appended, so details "Failed copying: X" for COPY_FILE_DATA becomes
        // "Failed copying: X (COPY_FILE_DATA)".
        return RpcChecks.getErrorResponse(errorType, details + " (" + operation + ")");
    }
    
    public String getDetails() {
        return details;
    }
}
