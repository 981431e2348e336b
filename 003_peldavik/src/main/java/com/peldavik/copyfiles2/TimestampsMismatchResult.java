/*
 * Task result signaling that a timestamp comparison did not match.
 */
package com.peldavik.copyfiles2;

public class TimestampsMismatchResult implements TaskResult {
}
