/*
 * Presents a list of schedulers as one Scheduler2. Start, shutdown, thread counts, pending checks
 * and stall sweeps go to every member in list order, and their results are summed or OR-ed. Each
 * task goes to exactly one member, which schedule picks. The list is kept as passed in, so it must
 * not be empty.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Spreads tasks over several schedulers: tasks with a key always go to the same one, so their
 * order is kept; tasks without a key go round-robin.
 */
public class CompositeScheduler implements Scheduler2 {

    private final String name;
    private final List<Scheduler2> schedulers;
    private final AtomicInteger next = new AtomicInteger();

    public CompositeScheduler(String name, List<Scheduler2> schedulers) {
        this.name = name;
        this.schedulers = schedulers;
    }

    @Override
    public void start() {
        for (Scheduler2 s : schedulers) {
            s.start();
        }
    }

    @Override
    public void shutdown() {
        for (Scheduler2 s : schedulers) {
            s.shutdown();
        }
    }

    @Override
    public TaskFuture schedule(OperationTask task) {
        String key = task.getKey();
        // A null or empty key gets the next round-robin number, and a key gets its hash, so equal
        // keys always reach the same member. floorMod keeps the index in range when the hash is
        // negative, or when the counter wraps past Integer.MAX_VALUE. For example, a hash of -7
        // with 3 schedulers picks member 2.
        int index = key == null || key.isEmpty() ? next.getAndIncrement() : key.hashCode();
        return schedulers.get(Math.floorMod(index, schedulers.size())).schedule(task);
    }

    @Override
    public int getThreadCount() {
        int count = 0;
        for (Scheduler2 s : schedulers) {
            count += s.getThreadCount();
        }
        return count;
    }

    @Override
    public String getExecutorName() {
        return name;
    }

    @Override
    public boolean hasPendingTasks() {
        // Returns at the first member that has pending tasks, so the members after it are not
        // asked.
        for (Scheduler2 s : schedulers) {
            if (s.hasPendingTasks()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int failStalled(long stalledTimeNanos, RPC$RPCHeader$ErrorResponse errorResponse) {
        int stalled = 0;
        for (Scheduler2 s : schedulers) {
            stalled += s.failStalled(stalledTimeNanos, errorResponse);
        }
        return stalled;
    }
}
