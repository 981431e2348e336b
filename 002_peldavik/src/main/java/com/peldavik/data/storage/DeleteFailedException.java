package com.peldavik.data.storage;

import java.io.IOException;

/** A data or metadata file of a stored file could not be deleted. */
public class DeleteFailedException extends IOException {
    private static final long serialVersionUID = 1L;

    public DeleteFailedException(ObjectFileStore store, String path, Throwable cause) {
        super("Deleting " + path + " failed: " + cause, cause);
    }
}
