/*
 * Holds elements in one FIFO per priority level and hands them out highest level first, blocking
 * takers while every level is empty. Producers use put, which does not check capacity, or offer,
 * which refuses when that level already holds perClassCapacity elements or close has been called;
 * both map the priority through PriorityRange.toIndex. The monitor of this instance guards all
 * level queues and the shared size counter, and wait/notify pass wakeups from producers to takers.
 * Metrics are reported on each enqueue, dequeue and refusal.
 */
package com.peldavik.foundation.concurrent;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Thin wrapper around a priority range and a set of FIFO queues backing the
 * levels of that priority range. Priorities out of range are mapped to the
 * closest range boundary. The {@link #offer(int, Object)} method rejects
 * elements when the queue of the class is full or this queue is closed.
 */
public class MultiClassQueue implements BlockingSource {
    private final PriorityRange priorities;
    private final QueueMetrics metrics;

    private final int perClassCapacity;
    /**
     * Indexed by PriorityRange.toIndex, so index 0 holds the lowest priority and the last index
     * the highest.
     */
    private final Queue[] queues;

    /**
     * Total element count across all levels, kept so pollHighest and isEmpty can answer without
     * scanning every queue.
     */
    private int size;
    private boolean closed;

    /**
     * The metrics' queue count is increased by {@code priorities.levelCount()}.
     */
    public MultiClassQueue(PriorityRange priorities, int perClassCapacity,
                           QueueMetrics metrics) {
        this.priorities = priorities;
        this.metrics = metrics;

        this.perClassCapacity = perClassCapacity;
        this.queues = new Queue[priorities.levelCount()];
        for (int i=0; i<priorities.levelCount(); i++) {
            this.queues[i] = new ArrayDeque(perClassCapacity);
        }
        metrics.onQueuesOpened(priorities.levelCount());
    }

    public PriorityRange getPriorities() {
        return priorities;
    }

    public void put(int priority, Object element) {
        int idx = priorities.toIndex(priority);
        Queue queue = queues[idx];
        int prevSize;
        synchronized (this) {
            queue.add(element);
            prevSize = this.size;
            this.size++;
            assert this.size > 0;
            // Only the 0 to 1 transition notifies, waking a single waiter; further waiters are
            // woken one by one from pollHighest while elements remain.
            if (this.size == 1) {
                notify();
            }
        }
        // Reported outside the lock with the length before this insert, e.g. 0 for the first
        // element.
        metrics.onEnqueue(prevSize);
    }

    public boolean offer(int priority, Object element) {
        int idx = priorities.toIndex(priority);
        Queue queue = queues[idx];
        int prevSize;
        synchronized (this) {
            // The closed flag is checked only here, so put still accepts elements after close.
            if (queue.size() >= perClassCapacity || closed) {
                metrics.onQueueFull();
                return false;
            }
            queue.add(element);
            prevSize = this.size;
            this.size++;
            assert this.size > 0;
            if (this.size == 1) {
                notify();
            }
        }
        metrics.onEnqueue(prevSize);
        return true;
    }

    @Override
    public Object take() throws InterruptedException {
        synchronized (this) {
            assert size >= 0;
            while (true) {
                Object next = pollHighest();
                if (next != null) {
                    return next;
                }
                // wait releases the monitor; a wakeup that finds nothing, because another taker
                // got there first, simply loops back to pollHighest.
                wait();
            }
        }
    }

    public synchronized Object poll() {
        return pollHighest();
    }

    private Object pollHighest() {
        assert size >= 0;
        if (size == 0) {
            return null;
        }
        // Scans from the last index down, so with elements at priority 4 (index 8) and -4 (index
        // 0) the priority 4 element is returned first.
        for (int i=queues.length-1; i>=0; i--) {
            Object res = queues[i].poll();
            if (res != null) {
                size--;
                assert size >= 0;
                if (size > 0) {
                    // Passes the wakeup along so another thread blocked in take can pick up the
                    // remaining elements.
                    notify();
                }
                metrics.onDequeue();
                return res;
            }
        }
        return null;
    }

    synchronized boolean isEmpty() {
        return size == 0;
    }

    synchronized int size() {
        return size;
    }

    /**
     * Removes every element, lowest index first, reporting one dequeue per element; no takers are
     * woken because the queue ends up empty.
     */
    public synchronized List drain() {
        List result = Lists.newArrayList();
        for (Queue q : queues) {
            for (Object o : q) {
                result.add(o);
                metrics.onDequeue();
                this.size--;
            }
            q.clear();
        }
        return result;
    }

    public synchronized void close() {
        closed = true;
    }

    public synchronized Map queueSizes() {
        Map sizes = Maps.newHashMap();
        for (int i=0; i<queues.length; i++) {
            sizes.put(i, queues[i].size());
        }
        return sizes;
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MultiClassQueue:");
        for (int i=0; i<queues.length; i++) {
            sb.append(" class[").append(i).append("]=");
            sb.append(queues[i].toString());
        }
        return sb.toString();
    }
}
