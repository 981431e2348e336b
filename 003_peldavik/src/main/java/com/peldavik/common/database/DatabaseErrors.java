package com.peldavik.common.database;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$ErrorType;

/** Classifies errors of database operations. */
public class DatabaseErrors {

    private DatabaseErrors() {
    }

    /**
     * True if the database cannot serve the request right now (not primary, failing over,
     * unreachable), so the caller should give up and let it be retried, rather than skip.
     */
    public static boolean isUnavailable(ErrorResponseException e) {
        RPC$ErrorType type = e.getErrorType();
        return type == RPC$ErrorType.REDIRECT || type == RPC$ErrorType.RETRY || type == RPC$ErrorType.IO_ERROR
                || type == RPC$ErrorType.NETWORK_ERROR || type == RPC$ErrorType.TIMEOUT;
    }
}
