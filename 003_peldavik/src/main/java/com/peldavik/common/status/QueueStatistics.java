package com.peldavik.common.status;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Statistics of a queue (e.g. the subscriptions of a stream): how many items wait, how many were
 * handled; or a group of such queues.
 */
public class QueueStatistics {

    private final String name;
    private final long queued;
    private final long processed;
    private final List<QueueStatistics> queues;

    public QueueStatistics(String name, long queued, long processed) {
        this.name = name;
        this.queued = queued;
        this.processed = processed;
        this.queues = Collections.emptyList();
    }

    /** A group of queues; its counts are the sums. */
    public QueueStatistics(QueueStatistics... queues) {
        long q = 0;
        long p = 0;
        for (QueueStatistics queue : queues) {
            q += queue.queued;
            p += queue.processed;
        }
        this.name = "all";
        this.queued = q;
        this.processed = p;
        this.queues = Arrays.asList(queues);
    }

    public String getName() {
        return name;
    }

    public long getQueued() {
        return queued;
    }

    public long getProcessed() {
        return processed;
    }

    /** The queues of a group; empty for a single queue. */
    public List<QueueStatistics> getQueues() {
        return queues;
    }

    @Override
    public String toString() {
        return name + ": " + queued + " queued, " + processed + " processed";
    }
}
