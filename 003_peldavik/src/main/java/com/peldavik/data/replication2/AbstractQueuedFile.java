package com.peldavik.data.replication2;

import com.google.protobuf.ByteString;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.data.FileIdentity;
import com.peldavik.data.replica.ReplicationOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.locks.StampedLock;

/**
 * Holds a file's current replica connection and a bounded queue of operations that wait while a
 * file open is in progress.
 */
public abstract class AbstractQueuedFile extends FileIdentity {

  private static final RPC$RPCHeader$ErrorResponse QUEUE_FULL_ERROR =
      RpcChecks.error(
      "File open in progress, and too many operations already waiting");
  /**
   * Volatile because failPendingOperations swaps the queue and optimistic readers access it
   * without the lock.
   */
  private volatile Queue pendingQueue;
  private final int maxQueueLength;
  private final StampedLock lock;
  private volatile ReplicaConnection operations;
  private final com.peldavik.instrumentation.metrics.Counter2[] stateHandlers;
  public volatile boolean stale;

  protected AbstractQueuedFile(ByteString fileId, ConfigHelper deviceId,
      com.peldavik.instrumentation.metrics.Counter2[] amount, int initialQueueLength) {
    super(fileId, deviceId);
    stateHandlers = amount;
    this.maxQueueLength = initialQueueLength;
    lock = new StampedLock();
    // The deque capacity is only an initial size; enqueue enforces the bound of maxQueueLength.
    pendingQueue = new ArrayDeque(initialQueueLength);
    operations = PendingConnection.create();
    // One counter per FileState ordinal. Every replacement decrements the old state and increments
    // the new one.
    amount[operations.getState().ordinal()].increment();
  }

  /**
   * Request enqueue. If null is returned the operation is enqueued
   */
  public RPC$RPCHeader$ErrorResponse enqueue(ReplicationOperation q) {
    long ts = lock.writeLock();
    try {
      // A full queue returns the shared error and enqueues nothing.
      if (pendingQueue.size() >= maxQueueLength) {
        return QUEUE_FULL_ERROR;
      }
      pendingQueue.add(q);
    } finally {
      lock.unlock(ts);
    }
    return null;
  }

  public ReplicationOperation dequeue() {
    long ts = lock.writeLock();
    try {
      return (ReplicationOperation) pendingQueue.poll();
    } finally {
      lock.unlock(ts);
    }
  }

  /**
   * Returns the current operations handler, or a new pending one if the
   * handler has been cleared.
   */
  public ReplicaConnection getOperations() {
    ReplicaConnection ret = this.operations;
    // After clearOperations this returns a new pending handler on each call; it is never stored.
    return ret == null ? PendingConnection.create() : ret;
  }

  /**
   * Returns the operations handler if it is ready, not failed and no
   * operations are queued; otherwise null.
   */
  public ReplicaConnection tryGetReadyOperations() {
    // Repeats the optimistic read until no writer intervened. A null result is returned without
    // validating the stamp.
    for (;;) {
      long ts = lock.tryOptimisticRead();
      ReplicaConnection op = getOperations();
      if (op.isReady() && op.getState() != FileState.FAILED
          && pendingQueue.isEmpty()) {
        if (lock.validate(ts)) {
          return op;
        }
      } else {
        return null;
      }
    }
  }

  public boolean isQueueEmpty() {
    // Repeats until a read completes with no writer in between.
    for (;;) {
      long ts = lock.tryOptimisticRead();
      boolean b = pendingQueue.isEmpty();
      if (lock.validate(ts)) {
        return b;
      }
    }
  }

  public int queueSize() {
    for (;;) {
      long ts = lock.tryOptimisticRead();
      int size = pendingQueue.size();
      if (lock.validate(ts)) {
        return size;
      }
    }
  }

  public synchronized boolean setOperations(FileState expected,
      ReplicaConnection operations) throws ErrorResponseException {
    return setOperations(expected, operations, FileAction.NO_OP);
  }

  /**
   * Replaces the operations handler if the current one is in the expected
   * state, or unconditionally if expected is null, and runs the given action.
   *
   * @throws ErrorResponseException thrown when the file has been closed in the mean time
   */
  public synchronized boolean setOperations(FileState expected,
      ReplicaConnection operations, FileAction toBeExecuted)
      throws ErrorResponseException {
    assert (operations != null);
    // Null only after clearOperations, so the caller gets a retryable error.
    if (this.operations == null) {
      // this merely catches concurrency problems and we just throw an error
      // such that the current operation ends and the caller either get the
      // error or retries the operation.
      assert this.stale
          : "No operations handler but not stale.";
      throw new ErrorResponseException(RPC$ErrorType.RETRY_OTHER_IMMEDIATELY,
          "file has been closed concurrently");
    } else if (expected != null && this.operations.getState() != expected) {
      return false;
    }

    // The old handler's count is dropped and the handler released before the new one takes its
    // place.
    stateHandlers[this.operations.getState().ordinal()].decrement();
    this.operations.release();
    this.operations = operations;
    stateHandlers[operations.getState().ordinal()].increment();
    // The action runs while the monitor is held, after the new handler is in place.
    toBeExecuted.apply(this);

    return true;
  }

  /**
   * Clears the state, which means the file has been closed.
   */
  public synchronized void clearOperations() {
    // Afterwards getOperations returns fresh pending handlers, and setOperations throws.
    assert this.stale :
        "Operations handler is supposed to be cleared, without the file handle being stale.";
    operations.release();
    stateHandlers[operations.getState().ordinal()].decrement();
    this.operations = null;
  }

  protected void failPendingOperations(RPC$RPCHeader$ErrorResponse error,
      QuorumError replicaState) {
    Queue oldPendingQueue;
    long ts = lock.writeLock();
    try {
      // The queue is swapped under the write lock, but callbacks fail outside it. New enqueues
      // therefore go to the fresh queue.
      oldPendingQueue = pendingQueue;
      pendingQueue = new ArrayDeque(maxQueueLength);
    } finally {
      lock.unlock(ts);
    }
    for (Object operation : oldPendingQueue) {
      ReplicationOperation op = (ReplicationOperation) operation;
      // The replica state is set before failing the operation, so the callback can see it.
      op.setReplicaState(replicaState);
      op.getCallback().fail(error);
    }
  }
}
