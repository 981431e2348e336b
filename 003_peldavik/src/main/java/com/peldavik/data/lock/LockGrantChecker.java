package com.peldavik.data.lock;

/**
 * Checks whether or not a set lock request can be granted.
 */
interface LockGrantChecker {
  /**
   * Called while the queue's monitor is held; false keeps the request queued.
   */
  boolean canGrant(SetLockRequest request, long now);
}
