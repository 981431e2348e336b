package com.peldavik.metadata.layout;

/**
 * Status of a distribution check realized in the {@link LayoutChecker}
 */
public enum LayoutCheckStatus {

    /** With the configuration in place, the file distribution is as expected */
    OK,

    /**
     * File layout does not match the expectation
     */
    MISMATCHING_LAYOUT,

    /**
     * The file layout is satisfactory with respect to distribution in general, but the replication
     * factor does not match the expectation
     */
    MISMATCHING_REPLICATION_FACTOR
}
