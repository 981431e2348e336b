package com.peldavik.s3.backend.filesystem;

/**
 * Names for hashLatency timers. Callers pass toString(), which returns the label rather than the
 * constant name.
 */
enum HashOperation {

    /**
     * Only used in the async case.
     */
    WAIT("op=wait"),

    /**
     * A buffer chunk was put into this hasher.
     */
    PUT("op=put"),

    /**
     * Final hash computation.
     */
    HASH("op=hash");

    private final String label;

    HashOperation(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }

}
