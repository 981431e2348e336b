package com.peldavik.foundation.concurrent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The threads of one executor, for its status: how many are busy and which are stalled. Workers
 * join with addWorker; an event loop without workers reports through markBusy/markIdle.
 */
public class WorkerGroup {

    private final String name;
    private final int size;
    /** Busy time after which a worker counts as stalled; negative for no stall detection. */
    private final long stallNanos;
    private final List<ThreadBase> workers = new CopyOnWriteArrayList<>();
    private final AtomicInteger busy = new AtomicInteger();
    private volatile boolean shutdown;

    public WorkerGroup(String name, int size) {
        this(name, size, -1L);
    }

    public WorkerGroup(String name, int size, long stallNanos) {
        this.name = name;
        this.size = size;
        this.stallNanos = stallNanos;
    }

    public String getName() {
        return name;
    }

    /** Called by the worker's own thread, which becomes the worker's thread. */
    void addWorker(ThreadBase worker) {
        worker.bindThread(Thread.currentThread());
        workers.add(worker);
    }

    public void markBusy() {
        busy.incrementAndGet();
    }

    public void markIdle() {
        busy.decrementAndGet();
    }

    public RecordHolder getStats() {
        RecordHolder stats = new RecordHolder();
        stats.name = name;
        stats.sequenceNumber = size;
        long busyWorkers = busy.get();
        StringBuilder stalled = new StringBuilder();
        long deadline = System.nanoTime() - stallNanos;
        for (ThreadBase w : workers) {
            if (w.isBusy()) {
                busyWorkers++;
                if (stallNanos >= 0 && w.isOverdue(deadline)) {
                    stats.endOffset++;
                    Thread t = w.getThread();
                    stalled.append(t != null ? t.getName() : "?").append(' ');
                }
            }
        }
        stats.startOffset = busyWorkers;
        stats.flagged = shutdown;
        stats.description = stalled.toString().trim();
        return stats;
    }

    public void shutdown() {
        shutdown = true;
        workers.clear();
    }
}
