/*
 * Schedules OperationTasks through one ready set per priority level, per-key RunnableQueue groups
 * and a queue of waiting reorderable tasks. Unkeyed tasks go straight into their level's ready
 * set; keyed tasks enter their group, which decides which members become ready, while reorderable
 * keyed tasks wait until pollNext's overflow path or maybeReorder moves them into their group.
 * pollNext takes from the highest level down, drops expired and cancelled runnables, and uses the
 * throttle to gate scanning past priority 0. When a runnable ends, removeFromGroup updates its
 * group and pushes newly runnable members into the ready sets.
 */
package com.peldavik.foundation.scheduler;

import com.google.common.base.Strings;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.concurrent.OperationTask;
import com.peldavik.foundation.concurrent.PriorityRange;
import com.peldavik.foundation.concurrent.RunnableScheduler;
import com.peldavik.foundation.concurrent.TaskFuture;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A sharded scheduler implementation of {@link com.peldavik.foundation.concurrent.RunnableScheduler}. Runnables are added
 * to a ready queue for the respective priority. Priority shard ordering is provided by {@link com.peldavik.foundation.concurrent.PriorityRange}.
 * Reorderable runnables are kept in a separate queue and added to their group periodically.
 */
public class ShardedRunnableScheduler implements ScheduledRunnableListener, RunnableScheduler {

    private static final Counter2 addAttemptRetriesCounter = new Counter2("/scheduler/sharded_runnable/add_attempt_retries", Metrics$MetricDescription$Unit.NO_UNIT, "Counter for retries that were required when scheduling new runnables due to concurrent modifications.");

    /**
     * Every Nth removal of a non-reorderable keyed runnable, with N from this constant (default
     * 10), lets maybeReorder move one waiting reorderable runnable into its group.
     */
    private final static IntegerConstant reorderInterval = new IntegerConstant(
            "foundation.schedulingPolicy.reorderableEveryNth", 10);

    private static final RPC$RPCHeader$ErrorResponse timeoutError = RpcChecks.getErrorResponse(RPC$ErrorType.TIMEOUT,
            "Request expired before it could be executed.");

    private static final RPC$RPCHeader$ErrorResponse cancelledError = RpcChecks.getErrorResponse(RPC$ErrorType.CANCELLED,
            "Request canceled before it was executed.");

    private final PriorityRange policy;
    /**
     * Ready sets indexed by policy.toIndex(priority); pollNext reads the highest index first and
     * takes each set's first element in its ordering.
     */
    private final ConcurrentSkipListSet[] shardQueues;

    /** Runnable queues per key. */
    private final ConcurrentMap keyedGroups;

    /** Reorderable runnables waiting to be added to their group. */
    private final ConcurrentLinkedQueue unkeyedQueue;

    /**
     * Counts removals of non-reorderable keyed runnables; with an interval of 10, maybeReorder
     * acts on the 10th, 20th and later multiples.
     */
    private final AtomicLong sequence;

    /**
     * Bounds how many scans may take the overflow path; a slot used for a negative-priority
     * runnable stays reserved until removeFromGroup returns it.
     */
    private final BoundedPermits throttle;
    private final SchedulerMetrics metrics;

    /**
     * Builds one empty ready set per level of the priority range and sizes the throttle from
     * numberReservedEscalation.
     */
    public ShardedRunnableScheduler(PriorityRange policy, SchedulerMetrics metrics, int numberReservedEscalation) {
        this.policy = policy;
        this.metrics = metrics;
        keyedGroups = new ConcurrentSkipListMap<>();
        unkeyedQueue = new ConcurrentLinkedQueue<>();
        shardQueues = new ConcurrentSkipListSet[policy.levelCount()];
        for (int i = 0; i < shardQueues.length; i++) {
            shardQueues[i] = new ConcurrentSkipListSet<>();
        }
        sequence = new AtomicLong();
        throttle = new BoundedPermits(numberReservedEscalation);
    }

    @Override
    public void notifyWorkers() {
        metrics.resetMetrics();
    }

    /**
     * Provides a snapshot of the ready queues.
     * Reorderable runnables that wait in the separate queue are not included in the returned array.
     *
     * @return array of pending tasks, one for each priority level
     */
    @Override
    public long[] queueSizes() {
        // Sets are read one by one without a lock, so under concurrent changes the result is only
        // approximate; ConcurrentSkipListSet.size also walks the whole set.
        long[] sizes = new long[shardQueues.length];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = shardQueues[i].size();
        }
        return sizes;
    }

    /**
     * Unkeyed tasks become ready at once, reorderable keyed tasks only wait in unkeyedQueue, and
     * other keyed tasks reach a ready set only when their group accepts them and markReady
     * succeeds.
     */
    public TaskFuture enqueue(OperationTask item, int priority) {
        ScheduledRunnable runnable = new ScheduledRunnable(this, item, priority, metrics);

        if (Strings.isNullOrEmpty(item.getKey())) {
            boolean ready = runnable.markReady();
            assert ready;
            boolean result = shardQueues[policy.toIndex(priority)].add(runnable);
            assert result : "Runnable '" + runnable + "' chould not be added to queue p: " + priority;
        } else if (item.isReorderable()) {
            boolean result = unkeyedQueue.add(runnable);
            assert result : "Runnable '" + runnable + "' chould not be added to queue " + unkeyedQueue;
        } else if (addToGroup(runnable)) {
            if (runnable.markReady()) {
                boolean result = shardQueues[policy.toIndex(priority)].add(runnable);
                // A failed add is tolerated only when the runnable is no longer marked ready by
                // then.
                assert result || !runnable.isReady() :
                        "Runnable '" + runnable + "' chould not be added to queue p: " + priority;
            }
        }
        return runnable;
    }

    /**
     * Tries to hand back something to run now: an unkeyed task is started and returned directly, a
     * keyed one only if its group accepts it and it starts; otherwise pollNext's result is
     * returned, which may be another task or null.
     */
    public OperationTask offerRunnable(OperationTask item, int priority) {
        ScheduledRunnable runnable = new ScheduledRunnable(this, item, priority, metrics);

        if (Strings.isNullOrEmpty(item.getKey())) {
            boolean ok = runnable.tryStartFrom(0);
            assert ok;
            return runnable;
        } else {
            if (item.isReorderable()) {
                boolean result = unkeyedQueue.add(runnable);
                assert result : "Runnable '" + runnable + "' chould not be added to queue " + unkeyedQueue;
            } else if (addToGroup(runnable)) {
                boolean ok = runnable.tryStartFrom(0);
                if (ok) {
                    return runnable;
                }
            }

            return pollNext();
        }
    }

    @Override
    public OperationTask pollNext() {
        // Declared outside the loop, so a slot acquired in one pass stays held across the restarts
        // after an expired, cancelled or lost runnable and is settled only before returning.
        ScheduledRunnable next = null;
        boolean onOverflowChannel = false;

        LoopPoll:
        while (true) {
            // Scans from the highest index down; at an empty level whose priority is 0, scanning
            // continues only if a throttle slot is acquired, otherwise lower levels are not looked
            // at.
            for (int i = shardQueues.length - 1; i >= 0; i--) {
                next = (ScheduledRunnable)shardQueues[i].pollFirst();
                if (next != null) {
                    break;
                }
                if (onOverflowChannel || policy.toPriority(i) != 0) {
                    continue;
                }
                // try to switch to the overflow channel, stop scanning if no slot is free
                onOverflowChannel = throttle.tryAcquireSlot();
                if (!onOverflowChannel) {
                    break;
                }
            }

            // Terminating through dequeueRunnable lets the group release its next member; the
            // error is sent only if this thread won the termination.
            if (next != null && next.isExpired() ) {
                if (dequeueRunnable(next, true)) {
                    next.getOperation().sendError(OperationTask.EXPIRED_ERROR);
                }
                continue LoopPoll;
            }

            if (next != null && next.isCancelled()) {
                onCancelled(next);
                continue LoopPoll;
            }

            // With a slot held and nothing ready, one reorderable runnable is taken from the
            // waiting queue; expired or cancelled ones get an error and are dropped, and one its
            // group refuses triggers a new scan.
            boolean overflow = next == null && onOverflowChannel;
            if (overflow) {
                next = (ScheduledRunnable)unkeyedQueue.poll();
                if (next != null && next.isExpired()) {
                    if (next.terminate(true)) {
                        next.getOperation().sendError(OperationTask.EXPIRED_ERROR);
                    }
                    continue LoopPoll;
                }
                if (next != null && next.isCancelled()) {
                    if (next.tryFinish()) {
                        next.getOperation().sendError(cancelledError);
                    }
                    continue LoopPoll;
                }
                if (next != null && !addToGroup(next)) {
                    continue LoopPoll;
                }
            }
            if ((next == null && !onOverflowChannel) && throttle.hasCapacity()) {
                // nothing was taken although capacity is left: yield and scan again
                Thread.yield();
                continue LoopPoll;
            }

            if (next != null && !next.tryStart()) {
                // another thread got this runnable first, scan again
                next = null;
                continue LoopPoll;
            }

            assert next == null || next.isRunning() : "Invalid next: " + next;
            // A slot used to fetch a negative-priority runnable is kept and the runnable marked
            // escalated, so removeFromGroup returns the slot later; in every other case, including
            // returning null, the slot is released now.
            if (onOverflowChannel) {
                if (next != null && next.getPriority() < 0) {
                    throttle.reserve();
                    next.markEscalated();
                } else {
                    throttle.releaseSlot();
                }
            }

            return next;
        }
    }

    @Override
    public boolean isEmpty() {
        for (ConcurrentSkipListSet queue : shardQueues) {
            if (!queue.isEmpty()) {
                return false;
            }
        }
        // A keyed runnable can sit in its group or wait for reordering without being in any ready
        // set, so both are checked as well.
        return keyedGroups.isEmpty() && unkeyedQueue.isEmpty();
    }

    /** Drains all queues and fails all operations. */
    @Override
    public void cancelAll(RPC$RPCHeader$ErrorResponse response) {
        ScheduledRunnable queued;
        // Waiting reorderable runnables are failed first, then every group is drained through
        // keyedGroups and its members failed.
        while ((queued = (ScheduledRunnable)unkeyedQueue.poll()) != null) {
            queued.fail(response);
        }

        Iterator iterator = keyedGroups.values().iterator();
        while (iterator.hasNext()) {
            RunnableQueue group = (RunnableQueue)iterator.next();

            Collection drained = group.drain(keyedGroups);
            Iterator drainedIt = drained.iterator();
            while (drainedIt.hasNext()) {
                ScheduledRunnable runnable = (ScheduledRunnable)drainedIt.next();
                runnable.fail(response);
            }
        }

        for (ConcurrentSkipListSet queue : shardQueues) {
            for (Object queuedItem : queue) {
                ScheduledRunnable pending = (ScheduledRunnable)queuedItem;
                // Only unkeyed entries are failed here; keyed entries are left to the group drains
                // above, and the clear then drops them from the set.
                if (Strings.isNullOrEmpty(pending.getKey())) {
                    pending.fail(response);
                }
            }
            queue.clear();
        }
    }

    @Override
    public void onCancelled(ScheduledRunnable runnable) {
        // tryFinish lets only one caller finish the runnable, so group cleanup and the
        // cancellation error happen at most once.
        if (!runnable.tryFinish()) {
            return;
        }
        removeFromGroup(runnable);
        runnable.getOperation().sendError(cancelledError);
    }

    /** Called when a runnable has finished. */
    @Override
    public void onFinished(ScheduledRunnable runnable) {
        dequeueRunnable(runnable, false);
    }

    /** Marks the item as done and enables dispatching of the next waiting item. */
    private boolean dequeueRunnable(ScheduledRunnable runnable, boolean expired) {
        // Returns false without touching the group when the runnable was already terminated
        // elsewhere; callers send an error only on true.
        if (!runnable.terminate(expired)) {
            return false;
        }

        removeFromGroup(runnable);
        return true;
    }

    private void removeFromGroup(ScheduledRunnable runnable) {
        // An escalated runnable still holds the slot reserved in pollNext, which is given back
        // here.
        if (runnable.isEscalated()) {
            throttle.returnSlot();
        }

        if (Strings.isNullOrEmpty(runnable.getKey())) {
            return;
        }

        RunnableQueue group = (RunnableQueue)keyedGroups.get(runnable.getKey());
        group.remove(runnable);
        // Removing a member can make others runnable; those that can be marked ready go into the
        // ready set of their own level.
        Iterator willRun = group.getRunnablesToRun().iterator();
        while (willRun.hasNext()) {
            ScheduledRunnable nextRun = (ScheduledRunnable)willRun.next();
            if (nextRun.markReady()) {
                int idx = policy.toIndex(nextRun.getPriority());
                shardQueues[idx].add(nextRun);
            }
        }

        if (group.isEmpty()) {
            group.removeIfEmpty(keyedGroups);
        }

        if (!runnable.isReorderable()) {
            long seq = sequence.incrementAndGet();
            maybeReorder(seq);
        }
    }

    private void maybeReorder(long seq) {
        // With an interval of 10, seq 20 moves one runnable and seq 21 returns at once; only one
        // head is handled per call.
        if (seq % reorderInterval.get() != 0) {
            return;
        }

        ScheduledRunnable head = (ScheduledRunnable)unkeyedQueue.poll();
        if (head == null) {
            // nothing to reorder
            return;
        }
        // Expired and cancelled heads are answered with the timeout or cancelled error instead of
        // being moved.
        if (head.isExpired()) {
            assert head.isBlocked();
            boolean ok = head.terminate(true);
            assert ok;
            head.getOperation().sendError(timeoutError);
            return;
        }
        if (head.isCancelled()) {
            assert head.isBlocked();
            boolean finished = head.tryFinish();
            assert finished;
            head.getOperation().sendError(cancelledError);
            return;
        }

        if (addToGroup(head)) {
            if (head.markReady()) {
                boolean result = shardQueues[policy.toIndex(head.getPriority())].add(head);
                assert result : "ReorderableRunnable '" + head + "' chould not be added to queue p: "
                        + head.getPriority();
            }
        }
    }

    /**
     * Returns the group's enqueue result, retrying while the runnable is still blocked after a
     * lost race: another group was registered first, the group was replaced or removed during the
     * enqueue, or the enqueue threw ConcurrentModificationException.
     */
    private boolean addToGroup(ScheduledRunnable runnable) {
        String key = runnable.getKey();
        boolean success = false;
        do {
            try {
                RunnableQueue group = (RunnableQueue)keyedGroups.get(key);
                if (group == null) {
                    RunnableQueue newGroup = new RunnableQueue(key, policy);
                    success = newGroup.enqueue(runnable, shardQueues);
                    // putIfAbsent decides who registers the group for a new key; only the winner
                    // returns here, the others retry against the registered group if still
                    // blocked.
                    if (keyedGroups.putIfAbsent(key, newGroup) == null) {
                        return success;
                    }
                } else {
                    success = group.enqueue(runnable, shardQueues);
                    // check after the enqueue whether the group is still the registered one,
                    // it may have been removed concurrently
                    if (group == keyedGroups.get(key)) {
                        return success;
                    }
                }
            } catch (ConcurrentModificationException cme) {
                success = false;
                if (Logging.isDebug()) {
                    Logging.logError(Logging.LEVEL_DEBUG, this, cme);
                }
            }
            // A runnable no longer blocked ends the loop with the last result, which is false
            // after a ConcurrentModificationException.
            if (runnable.isBlocked()) {
                addAttemptRetriesCounter.increment();
            } else {
                break;
            }
        } while (runnable.isBlocked());
        return success;
    }

    /**
     * Both generic entry points cast to OperationTask, so any other Runnable fails with
     * ClassCastException.
     */
    @Override
    public Runnable offerGeneric(Runnable task, int priority) {
        return offerRunnable((OperationTask)task, priority);
    }

    @Override
    public TaskFuture enqueueGeneric(Runnable task, int priority) {
        return enqueue((OperationTask)task, priority);
    }
}
