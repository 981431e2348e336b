package com.peldavik.data.lock;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.peldavik.constants.TimeConstant;
import com.peldavik.data.LockList;
import com.peldavik.data.ResponseHandler;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICE$Lock;
import com.peldavik.proto.STORAGESERVICE$Lock$LockNamespace;
import com.peldavik.data.replication2.EpochCounter;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This class maintains the state of a set file lock request until it is either
 * granted or an error response is sent.
 */
public class SetLockRequest extends ResponseHandler {
  /**
   * isExpired subtracts this timeout, five minutes by default, from the time it is given.
   */
  final static TimeConstant lockTimeout
      = new TimeConstant("data.fileLockManager.setFileLockTimeout", 5, TimeUnit.MINUTES);

  private final String fileId;
  private final long expiresAt;
  private final Multimap locksByNamespace;
  private final boolean mustWait;
  private final boolean queueable;
  private final boolean retryable;
  private final long leaseDuration;

  private LockList lease;
  private long updateVersion;

  long leaseExpiry;
  private ResponseHandler handler;

  /**
   *
   * @param fileId this is a storage file id
   * @param expiresAt request timestamp; the request expires once it is older than the set lock timeout
   * @param locks the locks requested by the client
   * @param queueable is true if the request may be queued if it is not available
   * @param leaseDuration lock duration in milliseconds.
   */
  public SetLockRequest(String fileId, long expiresAt, List locks, boolean mustWait, boolean queueable, boolean retryable, long leaseDuration) {
    // A request may wait or be queued, but never both.
    assert !mustWait || !queueable : "Set lock must not wait for lock renew!";
    assert expiresAt > 0;
    this.fileId = fileId;
    this.expiresAt = expiresAt;
    this.mustWait = mustWait;
    this.queueable = queueable;
    this.retryable = retryable;
    this.leaseDuration = leaseDuration;
    // Enum-keyed multimap grouping the requested locks by namespace, so holdsLock searches one
    // namespace only.
    locksByNamespace = MultimapBuilder.enumKeys(STORAGESERVICE$Lock$LockNamespace.class)
                                      .arrayListValues()
                                      .build();
    for (STORAGESERVICE$Lock lock : (List<STORAGESERVICE$Lock>)locks) {
      // Entries take the current leaseExpiry field; renewLease later overwrites every entry's
      // expiry.
      locksByNamespace.put(lock.getLockNamespace(), new LockEntry(lock, leaseExpiry));
    }
  }

  public String getFileId() {
    return fileId;
  }

  public void setHandler(ResponseHandler handler) {
    // The handler may be set only once, and must be set before grant or deliverError.
    assert this.handler == null;
    this.handler = handler;
  }

  public boolean isMustWait() {
    return mustWait;
  }

  public LockList getLease() {
    return lease;
  }

  public boolean isQueueable() {
    return queueable;
  }

  public void setUpdateVersion(long updateVersion) {
    assert updateVersion > 0;
    this.updateVersion = updateVersion;
  }

  /**
   * setUpdateVersion must have run first, and the new version must carry the same primary epoch.
   */
  void applyUpdate(long updateVersion) {
    assert this.updateVersion > 0
        : "set lock update version has not been assigned yet";
    assert EpochCounter.extractEpoch(this.updateVersion) == EpochCounter.extractEpoch(updateVersion)
        : "incompatible primary epoch";

    this.updateVersion = updateVersion;
  }

  long getUpdateVersion() {
    assert updateVersion > 0 : "Set lock update version has not been assigned yet.";
    return updateVersion;
  }

  boolean isRetryable() {
    return retryable;
  }

  /**
   * With the five minute timeout, expiresAt 1,000,000 and queuedEntryAt 1,300,000 give 1,000,000
   * <= 1,000,000, so the request is expired.
   */
  boolean isExpired(long queuedEntryAt) {
    return expiresAt <= adjustForTimeout(queuedEntryAt);
  }

  /**
   * Returns true if any of the requested locks overlaps one of the given locks.
   * A null or empty collection never conflicts.
   */
  boolean conflictsWith(Collection locks) {
    if (locks == null || locks.isEmpty()) return false;
    for(LockEntry req : (Collection<LockEntry>) locksByNamespace.values()) {
      if (req.overlapsAny(locks)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks whether the given lock entry overlaps any of the requested locks.
   */
  boolean isCompatibleWith(LockEntry parallelLock) {
    return parallelLock.overlapsAny(locksByNamespace.values());
  }

  boolean holdsLock(LockEntry lock) {
    // Only the lock's own namespace is searched, using LockEntry equality.
    return locksByNamespace.get(lock.getNamespace()).contains(lock);
  }

  /**
   * Stamps now + leaseDuration on every entry and returns the internal map itself, not a copy.
   */
  public Multimap renewLease(long now) {
    leaseExpiry = now + leaseDuration;
    for (LockEntry entry : (Collection<LockEntry>) locksByNamespace.values()) {
      entry.setExpiry(leaseExpiry);
    }
    return locksByNamespace;
  }

  /**
   * Stores the granted lease and notifies the handler.
   */
  public void grant(List newLeaseEntries, OperationContext ctx) {
    // A lease is granted once only, and renewLease must already have set a positive expiry.
    assert lease == null;
    assert leaseExpiry > 0;
    lease = new LockList(leaseExpiry, newLeaseEntries);
    handler.send(null, ctx);
  }

  @Override
  public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext ctx) {
    assert lease == null;
    handler.sendError(error, ctx);
  }

  private static long adjustForTimeout(long queuedEntryAt) {
    return queuedEntryAt - lockTimeout.getInMs();
  }

  /**
   * The result must be the list of new lease entries.
   */
  @Override
  public void deliver(Object result, OperationContext ctx) {
    grant((List)result, ctx);
  }
}
