package com.peldavik.database.transaction;

import com.peldavik.db.transaction.MetadataException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * A transaction was aborted because another transaction changed the same data first. The work can
 * be retried in a new transaction.
 */
public class TransactionAbortException extends MetadataException {
    private static final long serialVersionUID = 1L;

    public TransactionAbortException(String message) {
        super(message);
    }

    /** The abort as a CONCURRENT_MODIFICATION error response. */
    public RPC$RPCHeader$ErrorResponse getErrorResponse() {
        return new ErrorResponseException(RPC$ErrorType.CONCURRENT_MODIFICATION, "%s", getMessage())
                .getErrorResponse();
    }
}
