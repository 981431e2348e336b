package com.peldavik.copyfiles2;

/**
 * Something went wrong, that was totally unexpected.
 */
public class FatalErrorResult implements TaskResult {
}
