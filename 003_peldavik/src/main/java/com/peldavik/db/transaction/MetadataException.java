package com.peldavik.db.transaction;

/** A metadata transaction could not complete, e.g. because a concurrent one won; it can be retried. */
public class MetadataException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MetadataException(String message) {
        super(message);
    }
}
