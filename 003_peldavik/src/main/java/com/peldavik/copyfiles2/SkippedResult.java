/*
 * Empty task result that callers tell apart from others by type.
 */
package com.peldavik.copyfiles2;

public class SkippedResult implements TaskResult {
}
