package com.peldavik.maintenance;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$ErrorType;

/**
 * Tells errors that send a caller to another service (the primary registry, say) apart from real
 * failures.
 */
public final class RedirectErrors {
    private RedirectErrors() {
    }

    /** Whether the error asks the caller to go to another service. */
    public static boolean isRedirectError(ErrorResponseException e) {
        return e.getErrorType() == RPC$ErrorType.REDIRECT;
    }
}
