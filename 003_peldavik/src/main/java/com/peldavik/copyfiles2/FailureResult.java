/*
 * Task result carrying the MappingFailure that made the task fail.
 */
package com.peldavik.copyfiles2;

/**
 * Result for failures.
 */
public class FailureResult implements TaskResult {
    private final MappingFailure error;
    FailureResult(final MappingFailure error) { this.error = error; }
    public MappingFailure getError() { return error; }
}
