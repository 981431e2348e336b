package com.peldavik.s3.auth;

import java.io.IOException;

/**
 * A request body that fails its signature check. Raised while the body is read, so it is an
 * IOException; the upload turns it into SignatureDoesNotMatch.
 */
public class AuthErrors extends IOException {
    private static final long serialVersionUID = 1L;

    public static final AuthErrors PAYLOAD_MISMATCH =
            new AuthErrors("Calculated payload signature does not match the expected one.");

    AuthErrors(String message) {
        super(message);
    }
}
