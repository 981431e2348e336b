package com.peldavik.foundation;

import java.io.IOException;

/**
 * A file system operation on a volume failed.
 */
public class FileSystemException extends IOException {

    private static final long serialVersionUID = 1L;

    public FileSystemException(String message) {
        super(message);
    }
}
