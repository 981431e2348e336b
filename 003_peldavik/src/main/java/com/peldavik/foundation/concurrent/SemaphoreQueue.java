package com.peldavik.foundation.concurrent;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A semaphore permit exists for every item in the queue. Offer adds one, and a successful poll
 * consumes one before removing an item.
 */
public class SemaphoreQueue {
    private final Queue items;
    private final Semaphore semaphore;

    public SemaphoreQueue() {
        items = new ConcurrentLinkedQueue();
        semaphore = new Semaphore(0);
    }

    /**
     * Adds an object to the queue.
     */
    public void offer(Object item) {
        assert item != null;
        // The item is added before the permit is released, so a poller that holds a permit always
        // finds an item.
        items.add(item);
        semaphore.release();
    }

    /**
     * Immediately returns an object if one is available.
     *
     * @return the next object or <code>null</code> if none is available.
     */
    public Object poll() {
        Object result = null;
        if (semaphore.tryAcquire()) {
            result = items.poll();
            assert result != null;
        }
        return result;
    }

    /**
     * Maximally waits for timeoutMs milliseconds for an object to be available.
     *
     * @return the next object or <code>null</code> if none is available.
     */
    public Object pollWithTimeout(long timeoutMs) throws InterruptedException {
        Object result = null;
        // Returns null on timeout and throws if interrupted while waiting.
        if (semaphore.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS)) {
            result = items.poll();
            assert result != null;
        }
        return result;
    }

    /**
     * The size comes from the queue rather than the semaphore and can briefly differ from the
     * number of permits.
     */
    public int size() {
        return items.size();
    }
}
