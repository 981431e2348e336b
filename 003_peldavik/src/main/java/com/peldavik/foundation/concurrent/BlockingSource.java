package com.peldavik.foundation.concurrent;

/**
 * Super-minimal interface to allow passing around take-only sources.
 */
public interface BlockingSource {
    /**
     * Implementations here block until an element is available.
     */
    Object take() throws InterruptedException;
}
