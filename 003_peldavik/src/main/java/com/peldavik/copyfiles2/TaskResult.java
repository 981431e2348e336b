package com.peldavik.copyfiles2;

/**
 * Opaque result type. Callers determine how to proceed with an
 * {@code instanceof} check.
 */
public interface TaskResult {
}
