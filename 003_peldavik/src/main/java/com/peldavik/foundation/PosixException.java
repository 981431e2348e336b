/*
 * Pairs a failed file system call's message with its RPC POSIXErrno; being a FileSystemException,
 * it can be caught as an IOException.
 */
package com.peldavik.foundation;

import com.peldavik.proto.RPC$POSIXErrno;

/**
 * A file system call failed with a POSIX errno.
 */
public class PosixException extends FileSystemException {

    private static final long serialVersionUID = 1L;

    /**
     * Stored as given, with no null check, and handed back unchanged by getPosixError.
     */
    private final RPC$POSIXErrno posixError;

    public PosixException(RPC$POSIXErrno posixError, String message) {
        super(message);
        this.posixError = posixError;
    }

    public RPC$POSIXErrno getPosixError() {
        return posixError;
    }
}
