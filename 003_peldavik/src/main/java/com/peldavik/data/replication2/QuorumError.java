package com.peldavik.data.replication2;

import com.peldavik.common.common.ConfigHelper;
import com.google.protobuf.TextFormat;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Holds the remote error responses, kept by ErrorResponseMap, plus at most one local error.
 */
public class QuorumError extends ErrorResponseMap {
    /**
     * Note: empty sub error set but set local error is valid.
     */
    QuorumError(int size) {
        super(size);
    }

    /** @return how many error responses are contained in this instance */
    public int getErrorCount() {
        // The local error counts as one additional error.
        return count() + (localError == null ? 0 : 1);
    }

    public boolean hasLocalError() {
        return localError != null;
    }

    /** @return true iff the local error is an error with the given type */
    public boolean isLocalError(final RPC$ErrorType type) {
        return hasLocalError() && localError.getErrorType() == type;
    }

    public RPC$RPCHeader$ErrorResponse getLocalError() {
        // Only checked with assertions enabled; otherwise this returns null when no local error is
        // set.
        assert(hasLocalError());
        return localError;
    }


    /**
     * @return true iff a local error happened and it is
     *              - a DEVICE_IO_ERROR or
     *              - a POSIX_ERROR_EROFS
     */
    public boolean isDeviceFailure() {
        // EROFS is detected from the errno alone, whatever the error type.
        return localError != null
                && (localError.getErrorType() ==
                RPC$ErrorType.DEVICE_IO_ERROR
                || localError.getPosixErrno() ==
                RPC$POSIXErrno.POSIX_ERROR_EROFS);
    }

    /**
     * Returns a "translated" error response for this error map. The returned
     * response should be suitable for passing to the client.
     *
     * Without a local error, the first error of a failed-replica type is
     * returned, otherwise a storage error telling that no quorum was
     * available.
     *
     * With a local error, it is returned if it is a fatal error. Otherwise
     * it is mapped to a storage error (EROFS) or an EIO error.
     *
     * @return the "representative" error response for this quorum error.
     */
    public RPC$RPCHeader$ErrorResponse getErrorResponse() {
        // Picks one error for the client. A local error always takes precedence over the remote
        // ones.
        assert(localError != null || !isEmpty()) :
            "quorum error must not be empty";

        if (localError == null) {
            for (RPC$RPCHeader$ErrorResponse e
                    : (Iterable<RPC$RPCHeader$ErrorResponse>) getErrorResponses()) {
                // Without a local error, the first failed-replica error in iteration order is
                // returned as it is.
                if (FAILED_REPLICA_ERRORS.contains(e.getErrorType())) {
                    return e;
                }
            }

            // Otherwise the final error is wrapped in a STORAGE_ERROR that keeps its debug info.
            RPC$RPCHeader$ErrorResponse finalError
                    = (RPC$RPCHeader$ErrorResponse) getFinalError();
            return RPC$RPCHeader$ErrorResponse.newBuilder()
                    .setErrorMessage(
                            "No quorum available for operation . Final error: "
                                    + TextFormat.shortDebugString(finalError))
                    .setErrorType(RPC$ErrorType.STORAGE_ERROR)
                    .setDebugInfo(finalError.getDebugInfo()).build();
        } else {
            assert (localError != null);

            // DEVICE_IO_ERROR is in FATAL_ERRORS, so it is returned unchanged rather than being
            // masked as EIO.
            if (FATAL_ERRORS.contains(localError.getErrorType())) {
                return localError;
            } else if (localError.getPosixErrno()
                    == RPC$POSIXErrno.POSIX_ERROR_EROFS) {
                // Map to general storage error.
                return RpcChecks.getErrorResponse(RPC$ErrorType.STORAGE_ERROR,
                        "Local device reported error "
                                + TextFormat.shortDebugString(localError));
            } else {
                // mask the local error as EIO
                return RpcChecks.posixError(
                        RPC$POSIXErrno.POSIX_ERROR_EIO,
                        "Local device reported error "
                                + TextFormat.shortDebugString(localError));
            }
        }

    }

    /**
     * May be set only once; a second call or a null argument fails the assertions.
     */
    void setLocalError(
            RPC$RPCHeader$ErrorResponse localError) {
        assert (localError != null);
        assert (this.localError == null);

        this.localError = localError;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (localError != null) {
            sb.append("local error: "
                    + TextFormat.shortDebugString(localError) + " ");
        }
        sb.append(super.toString());
        return sb.toString();
    }

    /**
     * The local error, may be set once. The remote errors are kept by the
     * super class.
     */
    private RPC$RPCHeader$ErrorResponse localError = null;

    /**
     * Error types of a local error that are returned as they are.
     */
    public static final Set<RPC$ErrorType> FATAL_ERRORS
            = Collections.unmodifiableSet(EnumSet.of(
            RPC$ErrorType.OUT_OF_QUOTA,
            RPC$ErrorType.CONCURRENT_MODIFICATION,
            RPC$ErrorType.COMMIT_ID_MISMATCH,
            RPC$ErrorType.QUEUE_FULL,
            RPC$ErrorType.DEVICE_FULL,
            RPC$ErrorType.INVALID_ARGUMENTS,
            RPC$ErrorType.INCONSISTENT_FILESIZE,
            RPC$ErrorType.RETRY,
            RPC$ErrorType.BLOCK_VERSION_MISMATCH,
            RPC$ErrorType.UNGRACEFULLY_CLOSED,
            RPC$ErrorType.DEVICE_IO_ERROR,
            RPC$ErrorType.STORAGE_ERROR));

    /**
     * Error types of remote errors that are returned as they are when there
     * is no local error.
     */
    public static final Set<RPC$ErrorType> FAILED_REPLICA_ERRORS
            = Collections.unmodifiableSet(EnumSet.of(
            RPC$ErrorType.REPLICA_SET_OUTDATED,
            RPC$ErrorType.QUEUE_FULL,
            RPC$ErrorType.INVALID_ARGUMENTS,
            RPC$ErrorType.RETRY,
            RPC$ErrorType.UNGRACEFULLY_CLOSED,
            RPC$ErrorType.DEVICE_IO_ERROR,
            RPC$ErrorType.STORAGE_ERROR));

    /** The result collected before the quorum failed, if the operation had one. */
    private Object result;

    public Object getResult() {
        return result;
    }

    void setResult(Object result) {
        this.result = result;
    }

    /** Whether a remote replica answered with an error. */
    public boolean hasQuorumError() {
        return count() > 0;
    }

    /** The representative remote error: the last one received. */
    public RPC$RPCHeader$ErrorResponse getQuorumError() {
        RPC$RPCHeader$ErrorResponse last = null;
        for (Object e : valueCollection()) {
            last = (RPC$RPCHeader$ErrorResponse) e;
        }
        return last;
    }

    /** The remote error responses. */
    public Iterable getErrorResponses() {
        return valueCollection();
    }

    /** The error that ended the operation: the last remote error, else the local one. */
    public Object getFinalError() {
        RPC$RPCHeader$ErrorResponse remote = getQuorumError();
        return remote != null ? remote : localError;
    }

    public RPC$RPCHeader$ErrorResponse findError(Set<RPC$ErrorType> types) {
        if (localError != null && types.contains(localError.getErrorType())) {
            return localError;
        }
        return findErrorInSet(types);
    }

    public boolean hasErrorType(RPC$ErrorType type) {
        return findError(EnumSet.of(type)) != null;
    }

    public boolean isLocalDeviceFailed() {
        return isDeviceFailure();
    }

    /** Whether the replica on the given device failed for good. */
    public boolean isDeviceFailed(ConfigHelper device) {
        RPC$RPCHeader$ErrorResponse error = get(device);
        return hasDeviceError(device)
                || (error != null && FAILED_REPLICA_ERRORS.contains(error.getErrorType()));
    }

    public void addReplicaError(ConfigHelper device, RPC$RPCHeader$ErrorResponse error) {
        putError(device, error);
    }
}
