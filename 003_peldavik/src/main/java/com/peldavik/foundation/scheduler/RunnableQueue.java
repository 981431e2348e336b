package com.peldavik.foundation.scheduler;

import com.peldavik.foundation.concurrent.PriorityRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.StampedLock;

/**
 * This is a concurrent collection of runnables that have a common key.
 *
 * This collection is thread-safe in the presence of concurrent calls to the different methods.
 *
 * {@link #enqueue(ScheduledRunnable, NavigableSet[])} throws {@link #GC_RACE_ERROR} when this queue gets garbage
 * collected concurrently by calling {@link #removeIfEmpty(Map)} or {@link #drain(Map)}.
 * The enclosing map needs to be used to obtain a new {@link RunnableQueue} for this key;
 * the old one must not be used anymore.
 */
class RunnableQueue {
    /**
     * Thrown when a runnable is added to a queue that has concurrently been removed from its map because it was empty.
     */
    static final ConcurrentModificationException GC_RACE_ERROR = new ConcurrentModificationException("Graph was already garbage collected concurrently, try again!");
    /**
     * we need order, concurrent, and iteration
     */
    private final ConcurrentLinkedQueue<ScheduledRunnable> runnables;
    /**
     * Shared by every runnable in this queue, and used to remove exactly this instance from the
     * map.
     */
    private final String key;

    /**
     * Set once this queue has been removed from its map; it must not be used anymore afterwards.
     */
    private volatile boolean removed;

    /**
     * Only used optimistically or with tryWriteLock, so it never blocks. It detects a concurrent
     * removal of this queue from its map.
     */
    private final StampedLock lock;
    private final PriorityRange queueConfig;

    RunnableQueue(String key, PriorityRange queueConfig) {
        this.key = key;
        this.queueConfig = queueConfig;
        this.lock = new StampedLock();
        this.runnables = new ConcurrentLinkedQueue<>();
    }

    /**
     * Schedule a new runnable in this conflict group.
     *
     * Always consider the scenario that one thread might
     * be adding, while another is removing.
     *
     * @param job the runnable to add. It must still be blocked and have the key of this queue
     *               (only checked with assert).
     * @param metrics sets indexed by priority. Every earlier runnable that conflicts with the job and is
     *                ready gets upgraded to the job's priority and is added to the set of that priority.
     * @return true if no earlier runnable in this queue conflicts with the job
     */
    boolean enqueue(ScheduledRunnable job, NavigableSet<ScheduledRunnable>[] metrics) {
        assert key.equals(job.getKey());
        assert job.isBlocked();
        int runnablePriority = job.getPriority();
        boolean conflict = false;

        // The stamp is taken before the add. A removal whose write lock is taken after this point
        // invalidates the stamp and is caught by the check below.
        long lockStamp = lock.tryOptimisticRead();
        // The job is added before checking for removal. A concurrent removeIfEmpty then either
        // sees the queue non-empty or has already set removed.
        runnables.add(job);
        // check the simultaneous remove
        while (removed || !lock.validate(lockStamp)) {
            // The stamp can be invalidated by a removeIfEmpty that found the queue non-empty and
            // removed nothing. Only a real removal aborts; otherwise the stamp is refreshed and
            // checked again.
            if (removed) {
                throw GC_RACE_ERROR;
            }
            lockStamp = lock.tryOptimisticRead();
        }
        // Only runnables ahead of the job are checked for conflicts. The job itself marks the end
        // of the scan, because it was added at the tail.
        for (ScheduledRunnable currentRunnable : runnables) {
            if (currentRunnable == job) {
                break;
            }
            if (job.conflictsWith(currentRunnable)) {
                conflict = true;
                // Blocked runnables only get the higher priority. Only ready ones are also added
                // to the set of the job's priority.
                boolean maybeActiveAfterUpgrade = currentRunnable.upgradePriority(runnablePriority);
                if (maybeActiveAfterUpgrade) {
                    assert !currentRunnable.isBlocked();
                    metrics[queueConfig.toIndex(runnablePriority)].add(currentRunnable);
                }
            }
        }
        return !conflict;
    }

    /**
     * Removes the runnable from this queue.
     */
    void remove(ScheduledRunnable job) {
        assert key.equals(job.getKey());
        assert !removed;

        boolean wasRemoved = runnables.remove(job);
        assert wasRemoved : job + " not found";
    }

    /**
     * @return a list of blocked operations that should be run now (are leading) or an empty list,
     * also if the queue has been removed concurrently.
     * The caller should make sure to run the returned operations!
     */
    Collection<ScheduledRunnable> getRunnablesToRun() {
        // The stamp is taken before the scan. A removal during the scan is detected afterwards,
        // and the computed result is then thrown away.
        long lockStamp = lock.tryOptimisticRead();

        // Shared empty collections avoid allocating in the common case. They are replaced on first
        // real use.
        Collection<ScheduledRunnable> result = Collections.emptyList();
        Set<Long> seenRunnableGroups = Collections.emptySet();
        for (ScheduledRunnable runnable : runnables) {
            if (runnable.isFinished()) {
                continue;
            }
            // For non-exclusive runnables, only the first unfinished one of each sub shard may
            // lead, and only if it is still blocked.
            if (!runnable.isExclusive()) {
                if (seenRunnableGroups.isEmpty()) {
                    seenRunnableGroups = new HashSet<>();
                }
                // only the first runnable of each sub shard can be leading
                if (seenRunnableGroups.add(runnable.getSubShard()) && runnable.isBlocked()) {
                    if (result.isEmpty()) {
                        result = new ArrayList<>();
                    }
                    result.add(runnable);
                }
            } else {
                // this is an exclusive runnable, we won't get beyond
                // if we have a pending blocked runnable, we return this and stop looking
                if (runnable.isBlocked() && seenRunnableGroups.isEmpty()) {
                    assert result.isEmpty();
                    result = Collections.singletonList(runnable);
                }
                // we can't schedule past an exclusive and finished with the iteration
                break;
            }
        }

        // check the simultaneous remove
        while (removed || !lock.validate(lockStamp)) {
            if (removed) {
                return Collections.emptyList();
            }
            lockStamp = lock.tryOptimisticRead();
        }
        return result;
    }

    /**
     * @return a reasonably accurate indication whether this queue is empty
     */
    boolean isEmpty() {
        return runnables.isEmpty();
    }

    /**
     * Deletes the queue from the map if it is empty.
     *
     * Always consider the scenario that one thread might
     * be adding, while another is removing.
     *
     * @param engines the map that should be purged of this queue object.
     * This collection knows its own key and is able to remove itself from the map.
     */
    void removeIfEmpty(Map<String, RunnableQueue> engines) {
        // Cheap check before taking the lock.
        if (!runnables.isEmpty() || removed) {
            return;
        }
        // tryWriteLock returns 0 when the lock is held, and validate(0) is always false. A
        // contended call therefore gives up instead of blocking.
        long lockStamp = lock.tryWriteLock();
        if (!lock.validate(lockStamp)) {
            return;
        }
        try {
            // Checked again under the write lock, since an enqueue may have added a job in the
            // meantime.
            if (!runnables.isEmpty() || removed) {
                return;
            }
            // The two-argument remove takes the entry out only if the key still maps to this
            // instance. Otherwise removed stays false.
            removed = engines.remove(key, this);
        } finally {
            // Releasing the write lock invalidates earlier optimistic stamps. This makes enqueue
            // and getRunnablesToRun re-check removed.
            lock.unlockWrite(lockStamp);
        }
    }

    /**
     * Removes all elements <b>and</b> this queue object from the
     * key-specific queue in the engines map.
     *
     * As soon as this method was called, the queue is to be seen like only
     * an empty one!
     *
     * Always consider the scenario that one thread might
     * be adding, while another is removing.
     *
     * @return the list of removed operations. They might have been started or finished already.
     * @param engines the map that should be purged of this queue object.
     */
    Collection<ScheduledRunnable> drain(Map<String, RunnableQueue> engines) {
        Collection<ScheduledRunnable> result = new ArrayList<>(runnables.size());
        // Repeats until this queue is removed. Runnables added between emptying and removeIfEmpty,
        // or a removeIfEmpty that gave up under contention, lead to another round.
        while (!removed) {
            Iterator<ScheduledRunnable> iter = runnables.iterator();
            while (iter.hasNext()) {
                result.add(iter.next());
                iter.remove();
            }
            removeIfEmpty(engines);
        }
        return result;
    }

    @Override
    public String toString() {
        return key + ": " + runnables;
    }
}
