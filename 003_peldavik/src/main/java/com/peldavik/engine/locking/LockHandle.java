package com.peldavik.engine.locking;

/**
 * A lock held by an operation until it calls release().
 */
public interface LockHandle {
    void release();
}
