package com.peldavik.copyfiles2;

/**
 * How the timestamps of two files compare
 */
public enum CompareResult {
    /**
     * Timestamps match. This is the counterpart of TIMESTAMPS_MISMATCH.
     */
    OK,
    /** The timestamps don't match */
    TIMESTAMPS_MISMATCH
}
