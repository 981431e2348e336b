package com.peldavik.foundation;

import java.io.IOException;

/**
 * Data read from disk does not match its stored checksum.
 */
public class ChecksumMismatchException extends IOException {

    private static final long serialVersionUID = 1L;

    public ChecksumMismatchException(String message) {
        super(message);
    }
}
