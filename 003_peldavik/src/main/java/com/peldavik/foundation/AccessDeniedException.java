package com.peldavik.foundation;

import com.peldavik.proto.RPC$ErrorType;

/**
 * The caller may not perform the operation (missing permission, bad credentials): an
 * ACCESS_DENIED error.
 */
public class AccessDeniedException extends PBRPCException {

    private static final long serialVersionUID = 1L;

    public AccessDeniedException() {
        this("access denied");
    }

    /** @param format the message, a String.format pattern when args are given */
    public AccessDeniedException(String format, Object... args) {
        super(RPC$ErrorType.ACCESS_DENIED, args.length == 0 ? "%s" : format, args.length == 0 ? new Object[] {format} : args);
    }
}
