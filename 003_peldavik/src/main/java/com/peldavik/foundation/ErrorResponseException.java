package com.peldavik.foundation;

import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * An operation failed with an RPC error response: an error type, for ERRNO errors a POSIX errno,
 * and a message. Thrown by service code and turned into the error response of the RPC.
 */
public class ErrorResponseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final RPC$RPCHeader$ErrorResponse errorResponse;

    public ErrorResponseException(RPC$RPCHeader$ErrorResponse errorResponse) {
        super(errorResponse.getErrorMessage());
        this.errorResponse = errorResponse;
    }

    /**
     * @param format the message, a String.format pattern when args are given; a Throwable among
     *     the args becomes the cause
     */
    public ErrorResponseException(RPC$ErrorType errorType, String format, Object... args) {
        this(build(errorType, RPC$POSIXErrno.POSIX_ERROR_NONE, format(format, args)), causeOf(args));
    }

    /** An ERRNO error with the given errno. */
    public ErrorResponseException(RPC$POSIXErrno errno, String format, Object... args) {
        this(build(RPC$ErrorType.ERRNO, errno, format(format, args)), causeOf(args));
    }

    public ErrorResponseException(RPC$ErrorType errorType, Throwable cause) {
        this(build(errorType, RPC$POSIXErrno.POSIX_ERROR_NONE, String.valueOf(cause)), cause);
    }

    /**
     * Keeps the response of an ErrorResponseException or PBRPCException (also as the cause of a
     * RuntimeException); other IOExceptions become IO_ERROR, anything else INTERNAL_SERVER_ERROR.
     */
    public ErrorResponseException(Throwable cause) {
        this(responseOf(cause), cause);
    }

    private ErrorResponseException(RPC$RPCHeader$ErrorResponse errorResponse, Throwable cause) {
        super(errorResponse.getErrorMessage(), cause);
        this.errorResponse = errorResponse;
    }

    public RPC$RPCHeader$ErrorResponse getErrorResponse() {
        return errorResponse;
    }

    public RPC$ErrorType getErrorType() {
        return errorResponse.getErrorType();
    }

    public RPC$POSIXErrno getPosixErrno() {
        return errorResponse.getPosixErrno();
    }

    @Override
    public String toString() {
        return "ErrorResponseException " + errorResponse.getErrorType()
                + (errorResponse.getErrorType() == RPC$ErrorType.ERRNO ? "/" + errorResponse.getPosixErrno() : "")
                + ": " + errorResponse.getErrorMessage();
    }

    private static RPC$RPCHeader$ErrorResponse build(RPC$ErrorType type, RPC$POSIXErrno errno, String message) {
        return RPC$RPCHeader$ErrorResponse.newBuilder().setErrorType(type).setPosixErrno(errno)
                .setErrorMessage(message == null ? "" : message).build();
    }

    private static String format(String format, Object[] args) {
        return args == null || args.length == 0 || format == null ? format : String.format(format, args);
    }

    private static Throwable causeOf(Object[] args) {
        return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
    }

    private static RPC$RPCHeader$ErrorResponse responseOf(Throwable t) {
        Throwable e = t instanceof RuntimeException && t.getCause() != null ? t.getCause() : t;
        if (e instanceof ErrorResponseException) {
            return ((ErrorResponseException) e).getErrorResponse();
        }
        if (e instanceof PBRPCException) {
            return ((PBRPCException) e).getErrorResponse();
        }
        return build(e instanceof java.io.IOException ? RPC$ErrorType.IO_ERROR : RPC$ErrorType.INTERNAL_SERVER_ERROR,
                RPC$POSIXErrno.POSIX_ERROR_NONE, String.valueOf(t));
    }
}
