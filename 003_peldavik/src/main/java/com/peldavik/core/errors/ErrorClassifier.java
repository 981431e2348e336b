package com.peldavik.core.errors;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.EnumSet;
import java.util.Set;

/** Classifies the errors of remote operations by what a caller can do about them. */
public final class ErrorClassifier {
    /** Errors that go away by themselves: retrying later, or elsewhere, may succeed. */
    private static final Set<RPC$ErrorType> RETRIABLE = EnumSet.of(RPC$ErrorType.RETRY, RPC$ErrorType.TIMEOUT,
            RPC$ErrorType.NETWORK_ERROR, RPC$ErrorType.QUEUE_FULL, RPC$ErrorType.REDIRECT,
            RPC$ErrorType.RETRY_OTHER_IMMEDIATELY, RPC$ErrorType.DEVICE_NOT_AVAILABLE,
            RPC$ErrorType.REPLICA_SET_OUTDATED, RPC$ErrorType.MAJORITY_INACCESSIBLE,
            RPC$ErrorType.EPOCH_CHANGE_FAILED, RPC$ErrorType.CONCURRENT_MODIFICATION,
            RPC$ErrorType.UNKNOWN_RPC_TARGET, RPC$ErrorType.NOT_ENOUGH_RESOURCES);

    private ErrorClassifier() {
    }

    public static boolean isRetriable(RPC$RPCHeader$ErrorResponse error) {
        return RETRIABLE.contains(error.getErrorType());
    }

    public static boolean isTransient(ErrorResponseException e) {
        return RETRIABLE.contains(e.getErrorType());
    }

    /** Errors that retrying will not cure. */
    public static boolean isPermanent(RPC$RPCHeader$ErrorResponse error) {
        return !isRetriable(error) && error.getErrorType() != RPC$ErrorType.CANCELLED;
    }

    /** The operation was cut short: the thread was interrupted or the service is shutting down. */
    public static boolean isInterruption(ErrorResponseException e) {
        return e.getErrorType() == RPC$ErrorType.CANCELLED || e.getErrorType() == RPC$ErrorType.RETRY_OTHER_IMMEDIATELY;
    }
}
