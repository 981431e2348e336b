/*
 * Locks the given lock on construction and unlocks it on close, for try-with-resources.
 */
package com.peldavik.registry.database.cache;

import java.util.concurrent.locks.Lock;

class LockGuard implements AutoCloseable {
  private final Lock lock;

  public LockGuard(Lock lock) {
    lock.lock();
    this.lock = lock;
  }

  @Override
  public void close() {
    lock.unlock();
  }
}
