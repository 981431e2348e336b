package com.peldavik.s3.auth;

import com.peldavik.s3.request2.S3ErrorCode;
import com.peldavik.s3.request2.S3Exception;

/**
 * Credential checks for requests that need an identified user.
 */
public abstract class AccessChecker {

    private AccessChecker() {
    }

    /** Anonymous callers are refused with AccessDenied. */
    public static void check(S3Principal principal) throws S3Exception {
        if (principal == null || principal.isAnonymous()) {
            throw new S3Exception(S3ErrorCode.AccessDenied);
        }
    }
}
