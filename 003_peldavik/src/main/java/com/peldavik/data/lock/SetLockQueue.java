package com.peldavik.data.lock;

import com.peldavik.data.replication2.Countable;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Queue;

/**
 * Manages {@link SetLockRequest}s waiting for other locks sets to be removed.
 * All operations that change the queue are synchronized.
 */
public class SetLockQueue {
  /**
   * Waiting requests in arrival order; grantRequests and grantMatching scan them front to back.
   */
  public final Queue requests;
  private final Counter2 metrics;
  /**
   * Upper bound on waiting requests, also used as the deque's initial capacity.
   */
  private final int queueLimit;
  private final LockGrantChecker grantChecker;

  private final static Counter2 queueFullCounter = new Counter2("/data/file_lock_manager/set_lock_queue_full", Metrics$MetricDescription$Unit.NO_UNIT,
  "Number of set lock requests rejected because the queue limit was reached.");

  SetLockQueue(LockGrantChecker grantChecker, int queueLimit, Counter2 metrics) {
    this.grantChecker = grantChecker;
    this.queueLimit = queueLimit;
    this.metrics = metrics;
    this.requests = new ArrayDeque(queueLimit);
  }

  boolean isEmpty() {
    return requests.isEmpty();
  }

  /**
   * @throws ErrorResponseException when the request may not be queued, has expired
   *         or the queue limit is reached.
   */
  synchronized void enqueue(SetLockRequest request, long now) throws ErrorResponseException {
    // Checked before the size limit, so a non-queueable or expired request fails with EAGAIN even
    // when the queue is full.
    if (!request.isQueueable() || request.isExpired(now)) {
      throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EAGAIN, "lock conflict");
    }
    // With a limit of 100, the 101st waiting request gets QUEUE_FULL instead of EAGAIN and is
    // counted in queueFullCounter.
    if (requests.size() >= queueLimit) {
      queueFullCounter.increment();
      throw new ErrorResponseException(RPC$ErrorType.QUEUE_FULL, "The set lock queue is full. "
                                                + "There are currently more than " + queueLimit +  " concurrent lock requests waiting for the current lock owner to unlock this file.");
    }
    requests.add(request);
    // metrics tracks the queue length; every removal below decrements it exactly once.
    metrics.increment();
  }

  /**
   * Removes and returns the queued requests that conflict with the given locks and
   * can now be granted. Expired requests are removed and failed.
   */
  synchronized Collection grantRequests(Collection locks, long now, OperationContext ctx) {
    Iterator it = requests.iterator();
    Collection requestsToContinue = new ArrayList();
    while (it.hasNext()) {
      SetLockRequest nextRequest = (SetLockRequest) it.next();
      try {
        // Expiry comes before the conflict test, so a stale request is failed even if the given
        // locks do not concern it.
        if (nextRequest.isExpired(now)) {
          throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EAGAIN, "set lock request expired");
        }
        if (!nextRequest.conflictsWith(locks)) {
          continue;
        }
        // A request the checker still refuses stays queued for a later call.
        if (!grantChecker.canGrant(nextRequest, now)) {
          continue;
        }
        it.remove();
        metrics.decrement();
        requestsToContinue.add(nextRequest);
      } catch (ErrorResponseException x) {
        it.remove();
        metrics.decrement();
        nextRequest.sendError(x.getErrorResponse(), ctx);
      }
    }
    return requestsToContinue;
  }

  /**
   * Removes and returns the queued requests that are compatible with the given lock
   * entry and can now be granted. Expired requests and requests holding the given
   * lock entry are removed and failed.
   */
  synchronized Collection grantMatching(LockEntry potentialConflict, long now, Countable logPosition, OperationContext ctx) {
    Collection granted = new ArrayList();
    Iterator it = requests.iterator();
    while (it.hasNext()) {
      SetLockRequest queuedRequest = (SetLockRequest) it.next();
      try {
        if (queuedRequest.isExpired(now)) {
          throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EAGAIN, "set lock request expired");
        }
        // A request that already contains the given entry is failed and dropped from the queue.
        if (queuedRequest.holdsLock(potentialConflict)) {
          // release -> cancel set lock request held by same client.
          throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EAGAIN, "set lock request cancelled");
        }
        // Update request version, even if request might not match.
        queuedRequest.applyUpdate(logPosition.getCount());

        if (queuedRequest.isCompatibleWith(potentialConflict)) {
          if (!grantChecker.canGrant(queuedRequest, now)) {
            continue;
          }
          it.remove();
          metrics.decrement();
          granted.add(queuedRequest);
        }
      } catch (ErrorResponseException x) {
        it.remove();
        metrics.decrement();
        queuedRequest.sendError(x.getErrorResponse(), ctx);
      }
    }
    return granted;
  }

  synchronized void failAll(RPC$RPCHeader$ErrorResponse err, OperationContext ctx) {
    for (SetLockRequest request : (Collection<SetLockRequest>)requests) {
      request.sendError(err, ctx);
    }
    // Decrement uses the size before clear, since it is zero afterwards.
    metrics.decrementBy(requests.size());
    requests.clear();
  }
}
