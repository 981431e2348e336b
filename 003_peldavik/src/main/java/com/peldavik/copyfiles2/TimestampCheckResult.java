/*
 * A two-state outcome of a timestamp comparison; the constants carry no data.
 */
package com.peldavik.copyfiles2;

public enum TimestampCheckResult {
    OK,
    TIMESTAMPS_MISMATCH;

}
