package com.peldavik.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import java.io.IOException;
import org.junit.jupiter.api.Test;

class ErrorResponseExceptionTest {

    @Test
    void buildsTheErrorResponse() {
        IOException cause = new IOException("disk");
        ErrorResponseException e = new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "bad %s", "x", cause);
        assertEquals("bad x", e.getMessage());
        assertSame(cause, e.getCause());

        ErrorResponseException errno = new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_ENOENT, "100% gone");
        assertEquals(RPC$ErrorType.ERRNO, errno.getErrorType());
        assertEquals(RPC$POSIXErrno.POSIX_ERROR_ENOENT, errno.getPosixErrno());
        assertEquals("100% gone", errno.getMessage());

        assertEquals(RPC$ErrorType.IO_ERROR, new ErrorResponseException(cause).getErrorType());
        assertEquals(errno.getErrorResponse(), new ErrorResponseException(new RuntimeException(errno)).getErrorResponse());
        assertEquals(RPC$ErrorType.ACCESS_DENIED, new AccessDeniedException("no %s", "way").getErrorType());
    }
}
