package com.peldavik.core.errors;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$ErrorType;

/** Groups of error types. */
public final class ErrorCodes {
    private ErrorCodes() {
    }

    /** The data cannot be served right now (not primary, not loaded, shutting down). */
    public static boolean isUnavailable(ErrorResponseException e) {
        switch (e.getErrorType()) {
            case RETRY:
            case REDIRECT:
            case RETRY_OTHER_IMMEDIATELY:
            case DEVICE_NOT_AVAILABLE:
            case MAJORITY_INACCESSIBLE:
            case REPLICA_SET_OUTDATED:
            case TIMEOUT:
                return true;
            default:
                return false;
        }
    }
}
