package com.peldavik.foundation.concurrent;

import com.google.common.collect.EvictingQueue;
import com.google.common.collect.Queues;

import java.util.Queue;
import java.util.function.Consumer;

/**
 * Stores a limited amount of recent history, while also releasing older
 * elements to the GC.
 * forEachSynchronized visits the full history while blocking modification.
 */
public class BoundedHistory<T> {

    private final Queue buffer;

    /**
     * @param maxElements number of elements in the history.
     * older elements are discarded.
     */
    public BoundedHistory(int maxElements) {
        // EvictingQueue drops the oldest element once maxElements is reached. The synchronized
        // wrapper locks on itself, and forEachSynchronized relies on that.
        this.buffer = Queues.synchronizedQueue(EvictingQueue.create(maxElements));
    }

    public void record(Object logEntry) {
        buffer.add(logEntry);
    }

    /** The same as {@link #record(Object)}. */
    public void add(T entry) {
        record(entry);
    }

    /** blocks modification of the buffer while forEach is executed */
    public void forEachSynchronized(Consumer onEntry) {
        // The wrapper does not lock during iteration by itself, so its monitor is held here for
        // the whole pass.
        synchronized (buffer) {
            buffer.forEach(onEntry);
        }
    }
}
