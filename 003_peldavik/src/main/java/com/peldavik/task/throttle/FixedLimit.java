/*
 * Caps concurrent requests at a fixed count: tryAcquire admits a request while the counter is
 * below the limit, and onSuccess and onFailure each give one slot back through release.
 */
package com.peldavik.task.throttle;

/**
 * A concurrency limit that never changes: at most limit requests are in flight.
 */
public class FixedLimit extends RequestLimiterBase {
    private final int limit;
    private int inFlightCount;

    public FixedLimit(int limit) {
        // The limit is clamped so that 0 or a negative value still admits one request; otherwise
        // no request could ever be acquired.
        this.limit = Math.max(1, limit);
    }

    @Override
    synchronized boolean isOverloaded() {
        return inFlightCount >= limit;
    }

    @Override
    synchronized boolean tryAcquire(Describable request) {
        if (inFlightCount >= limit) {
            return false;
        }
        inFlightCount++;
        inFlight.add(request);
        return true;
    }

    @Override
    synchronized void onSuccess(Describable request) {
        release(request);
    }

    @Override
    synchronized void onFailure(Describable request) {
        release(request);
    }

    /**
     * Only the synchronized onSuccess and onFailure call this, so it runs under the object lock.
     * The floor at 0 stops a release without a matching acquire from driving the count negative.
     */
    private void release(Describable request) {
        inFlight.remove(request);
        inFlightCount = Math.max(0, inFlightCount - 1);
    }

    @Override
    synchronized int getInFlightCount() {
        return inFlightCount;
    }

    @Override
    synchronized int getLimit() {
        return limit;
    }
}
