package com.peldavik.foundation.scheduler;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pairs a semaphore of claimable permits with a separate counter of reservable slots. Both start
 * at the same capacity, and each is changed on its own by the methods below.
 */
class BoundedPermits {
    private final Semaphore permits;

    /**
     * Shadows the capacity of the permits. It is decreased by {@link #reserve()} and increased again by
     * {@link #returnSlot()}, independently of the permits being claimed.
     */
    private final AtomicInteger available;

    /**
     * @param capacity the number of permits and of reservable slots
     */
    BoundedPermits(int capacity) {
        this.permits = new Semaphore(capacity);
        this.available = new AtomicInteger(capacity);
    }

    /**
     * @return true if there is unreserved capacity left
     */
    boolean hasCapacity() {
        return available.get() > 0;
    }

    /**
     * Claim a permit.
     *
     * @return true if there has been a free permit, false if all were taken
     */
    boolean tryAcquireSlot() {
        return permits.tryAcquire();
    }

    /**
     * Release the claimed permit.
     */
    void releaseSlot() {
        permits.release();
    }

    /**
     * Reserve a permit. This is independent of a possible claim.
     * Make sure to check if there is capacity before reserving one. Never go negative.
     */
    void reserve() {
        // Nothing stops this from going below zero. Callers must check hasCapacity first, and the
        // assert only catches the underflow when assertions are enabled.
        final int onHold = available.decrementAndGet();
        assert onHold >= 0;
    }

    /**
     * Return a previously reserved permit and release a claimed one.
     */
    void returnSlot() {
        // Undoes one reserve and one claim together, so it may only follow both.
        available.incrementAndGet();
        permits.release();
    }
}
