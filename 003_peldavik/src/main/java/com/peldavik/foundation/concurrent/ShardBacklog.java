package com.peldavik.foundation.concurrent;

import com.google.common.collect.Lists;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.monitoring.metrics.RetryCounter;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.RpcChecks;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import static com.peldavik.proto.Metrics$MetricDescription$Unit.NO_UNIT;

/**
 * Per-shard backlog for <b>sequential</b> execution of {@link Request2}'s.
 * One request owns the shard at a time, further requests wait in a bounded
 * queue of at most {@code maxQueued} elements.
 */
public class ShardBacklog {

    /**
     * Total length of all backlogs (across all shards in all executors of
     * the process).
     */
    private static final Counter2 backlogLengthMetric = new Counter2(
            "/threading/shard_backlog/backlog_current_length", NO_UNIT,
            "Current number of backlogged operations");

    /** Total backlogged operations count (across all shards in all executors
     *  of the process).
     */
    private static final Counter2 backloggedOpsMetric = new Counter2(
            "/threading/shard_backlog/backlogged_operations", NO_UNIT,
            "Total number of backlogged operations");

    /**
     * The number of milliseconds we should wait for before retrying to enqueue
     * the request.
     */
    static final TimeConstant fullQueueWaitDelay = new TimeConstant(
            "blockingExecutor.fullQueueWaitDelay", 10, TimeUnit.MILLISECONDS);

    /**
     * Counts retries in executeBlocking, tagged by pool and shard.
     */
    static final RetryCounter retryCountMetric = new RetryCounter(
            "/executor/blocking_retry_on_queue_full_count", NO_UNIT,
            "Number of blocking execution retries due to full queues");

    /**
     * owner is the request holding the shard and is null when the shard is free. waiting is
     * guarded by this monitor and replaced as a whole by drainQueue.
     */
    private Request2 owner;
    private Queue waiting;
    private final Object key;
    private final int maxQueued;
    private final String executorName;
    private final OperationExecutor executor;
    private final boolean blocking;

    ShardBacklog(Object key, int maxQueued, boolean blocking,
                 String executorName, OperationExecutor executor) {
        this.key = key;
        this.maxQueued = maxQueued;
        this.executorName = executorName;
        this.executor = executor;
        this.blocking = blocking;
        // The initial capacity matches maxQueued; the bound itself is enforced in tryAcquire.
        this.waiting = new ArrayDeque(maxQueued);
    }

    /**
     * Executes the request, retrying while the shard cannot take it if this
     * backlog is blocking. Before each retry the current execution context is
     * cleared.
     */
    public void executeBlocking(Request2 request) {
        // Loops while tryExecute asks for a retry. A non-blocking backlog fails the request with
        // unavailable on the first such request instead of waiting.
        while (tryExecute(request, executor)) {
            if (!blocking) {
                request.fail(RpcChecks.unavailable(
                        executorName + " shard " + key));
                return;
            }
            retryCountMetric.incrementTagged("pool=" + executorName + ",shard="
                    + request.shardKey());

            try {
                // Retries use a fixed delay and have no limit on attempts.
                Thread.sleep(fullQueueWaitDelay.getInMs());
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers up the stack still see it.
                Thread.currentThread().interrupt();
                request.fail(RpcChecks.interrupted(e.getMessage()));
                return;
            }
            ExecutionContext.clearCurrent();
        }
    }

    /**
     * @return true if the caller should retry, false if the request was
     *         submitted, backlogged or failed
     */
    boolean tryExecute(Request2 request, OperationExecutor executor) {
        // The request must belong to this shard.
        assert request.shardKey().equals(key);
        switch (tryAcquire(request)) {
            case ACQUIRED:
                // The shard is released when the executor refuses the request. Otherwise it would
                // stay owned by a request that never runs, and every later request would be
                // backlogged behind it.
                if (!executor.submit(request)) {
                    request.resetShardState();
                    // the request was not taken, unlock the shard again
                    release();
                    Logging.logMessage(Logging.LEVEL_DEBUG, this,
                            "Executor %s: Queue full or closed, dropping %s",
                            executor.getExecutorName(), request);
                    // if we are shutting down fail the request
                    if (executor.hasPending()) {
                        request.fail(RpcChecks.getErrorResponse(
                                RPC$ErrorType.DEVICE_NOT_AVAILABLE,
                                "Executor %s is shut down", executorName));
                        return false;
                    }
                    // otherwise signal that we need to retry
                    return true;
                }
                return false;
            case BACKLOGGED:
                if (Logging.isDebug()) {
                    Logging.logMessage(Logging.LEVEL_DEBUG, this,
                            "%s %s backlogged in shard %s",
                            executorName, request, getKey());
                }
                return false;
            // Nothing was changed, so the caller may retry.
            case QUEUE_FULL:
                return true;
            default:
                // Not reachable with the three results handled above. With assertions disabled it
                // falls through to a retry.
                assert false;
        }
        return true;
    }

    Object getKey() {
        return key;
    }

    synchronized int size() {
        return waiting.size();
    }

    synchronized List describe() {
        List description = Lists.newArrayList();
        description.add("refs: " + refCount() + " locked: " + isLocked());
        for (Request2 request : (Queue<Request2>) waiting) {
            description.add(request.toString());
        }
        return description;
    }

    /**
     * The request must not yet be attached to any shard. onAcquired runs for both the owner and
     * backlogged requests, so subclasses see one call per attached request.
     */
    synchronized AcquireResult tryAcquire(Request2 r) {
        assert r.shard == null : r;
        if (owner == null) {
            onAcquired();
            owner = r;
            r.shard = this;
            return AcquireResult.ACQUIRED;
        } else if (waiting.size() >= maxQueued) {
            return AcquireResult.QUEUE_FULL;
        } else {
            onAcquired();
            waiting.add(r);
            backlogLengthMetric.increment();
            backloggedOpsMetric.increment();
            r.shard = this;
            return AcquireResult.BACKLOGGED;
        }
    }

    /**
     * Only the owner is cleared; waiting requests stay queued.
     */
    synchronized void release() {
        assert owner != null;
        owner = null;
        onReleased();
    }

    boolean isLocked() {
        return owner != null;
    }

    /**
     * A fresh deque is swapped in. The returned requests still have their shard set to this
     * backlog. onDrained receives the number of drained requests, and the length gauge is reduced
     * by the same amount.
     */
    synchronized Collection drainQueue() {
        Queue old = waiting;
        waiting = new ArrayDeque(maxQueued);
        int drained = onDrained(old.size());
        assert drained >= 0;
        backlogLengthMetric.subtract(old.size());
        return old;
    }

    /**
     * Subclass hooks. onAcquired, onReleased and onDrained run while this monitor is held.
     */
    protected void onAcquired() {
        // do nothing in the base class
    }

    protected boolean onReleased() {
        // nothing to do for the base class
        return false;
    }

    protected int onDrained(int remainingLength) {
        // nothing to do for the base class
        return 0;
    }

    protected int refCount() {
        // no ref counting in the base class
        return 0;
    }

    protected boolean canBlock() {
        return true;
    }

    public void onClose() {
        // do nothing in the base class
    }

    /**
     * The shard stays locked even when nothing waits. handOff, by contrast, releases it in that
     * case.
     */
    synchronized Request2 takeNext() {
        assert isLocked() : this;
        Request2 next = (Request2) waiting.poll();
        if (next == null) {
            return null;
        }
        backlogLengthMetric.decrement();
        return next;
    }

    synchronized Request2 handOff() {
        assert isLocked() : this;
        // A polled request runs under the existing lock; owner is not reassigned.
        Request2 next = (Request2) waiting.poll();
        if (next == null) {
            release();
            return null;
        }
        backlogLengthMetric.decrement();
        return next;
    }

    @Override
    public String toString() {
        return key + "(refs:" + refCount()
                + (owner != null ? ", locked by" + owner : "")
                + (!waiting.isEmpty() ? ", " + waiting.size() + " queued" : "")
                + ")";
    }
}
