package com.peldavik.foundation;

import java.io.IOException;

/**
 * A file's contents cannot be parsed: wrong magic, size or layout.
 */
public class CorruptedFileException extends IOException {

    private static final long serialVersionUID = 1L;

    public CorruptedFileException(String message) {
        super(message);
    }
}
