/*
 * Wraps the write side of a reentrant read-write lock so that each acquire waits at most a fixed
 * number of milliseconds and turns a timeout or an interrupt into an ErrorResponseException; each
 * successful acquire must be paired with one release.
 */
package com.peldavik.replication.subscription;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$ErrorType;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Write lock with a bounded acquisition timeout guarding the subscription state.
 */
class StreamLock {
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  private final long timeoutMs;

  StreamLock(long timeoutMs) {
    this.timeoutMs = timeoutMs;
  }

  void acquire() throws ErrorResponseException {
    try {
      if (!lock.writeLock().tryLock(timeoutMs, TimeUnit.MILLISECONDS)) {
        throw new ErrorResponseException(
            RPC$ErrorType.RETRY,
            "Could not acquire lock for transaction stream subscription within " +
                timeoutMs + " milliseconds.");
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag before telling the caller to retry elsewhere.
      Thread.currentThread().interrupt();
      throw new ErrorResponseException(
          RPC$ErrorType.RETRY_OTHER_IMMEDIATELY, "Service is shutting down.");
    }
  }

  void release() {
    lock.writeLock().unlock();
  }
}
