package com.peldavik.foundation;

import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * A file system operation failed with a POSIX errno (error type ERRNO).
 */
public class DispatcherException extends ServiceException {

    private static final long serialVersionUID = 1L;

    /** @param format the message, a String.format pattern when args are given */
    public DispatcherException(RPC$POSIXErrno errno, String format, Object... args) {
        super(RPC$RPCHeader$ErrorResponse.newBuilder()
                .setErrorType(RPC$ErrorType.ERRNO)
                .setPosixErrno(errno)
                .setErrorMessage(args.length == 0 ? format : String.format(format, args))
                .build());
    }
}
