/*
 * Checked exception for log entry buffers that hold too few bytes; toErrorResponse wraps its
 * message in an IO_ERROR response.
 */
package com.peldavik.db.log.entry;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$ErrorType;

public class LogEntryException extends Exception {
    private static final long serialVersionUID = 1L;

    public LogEntryException(String message) {
        super(message);
    }

    public ErrorResponseException toErrorResponse() {
        return new ErrorResponseException(RPC$ErrorType.IO_ERROR, getMessage());
    }
}
