package com.peldavik.foundation.concurrent;

import java.util.concurrent.locks.StampedLock;

/**
 * A small helper to release a {@link StampedLock} that you have acquired using the
 * <code>readLock()</code> or <code>writeLock()</code> lock.
 *
 * Reduces boilerplate code:
 *
 * <pre>
 * long stamp = lock.readLock();
 * try {
 *   ...
 * } finally {
 *   lock.unlock(stamp)
 * }
 * </pre>
 *
 * vs.
 *
 * <pre>
 * try (LockGuard l = readGuard(lock)) {
 *   ...
 * }
 * </pre>
 */
public class LockGuard implements AutoCloseable {

    private final StampedLock lock;
    private final long stamp;

    /**
     * Private; guards are only created by readGuard and writeGuard, which acquire the lock first.
     */
    private LockGuard(StampedLock lock, long stamp) {
        this.lock = lock;
        this.stamp = stamp;
    }

    @Override
    public void close() {
        // StampedLock.unlock accepts either a read or a write stamp, so one close serves both
        // kinds of guard.
        lock.unlock(stamp);
    }

    public static LockGuard readGuard(StampedLock lock) {
        return new LockGuard(lock, lock.readLock());
    }

    public static LockGuard writeGuard(StampedLock lock) {
        return new LockGuard(lock, lock.writeLock());
    }
}
