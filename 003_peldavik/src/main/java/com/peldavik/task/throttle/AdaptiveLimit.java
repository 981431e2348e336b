package com.peldavik.task.throttle;

/**
 * A concurrency limit that grows by one with every successful response, up to the maximum, and
 * halves when the target reports overload (additive increase, multiplicative decrease).
 */
public class AdaptiveLimit extends RequestLimiterBase {
    private final int maxLimit;
    private int limit;
    private int inFlightCount;
    /** Set by an overload and cleared by the next success. */
    private boolean overloaded;

    public AdaptiveLimit(int initialLimit, int maxLimit) {
        this.limit = Math.max(1, initialLimit);
        this.maxLimit = Math.max(this.limit, maxLimit);
    }

    @Override
    synchronized boolean isOverloaded() {
        return overloaded;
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
        overloaded = false;
        if (limit < maxLimit) {
            limit++;
        }
    }

    @Override
    synchronized void onFailure(Describable request) {
        release(request);
        overloaded = true;
        limit = Math.max(1, limit / 2);
    }

    private void release(Describable request) {
        if (inFlight.remove(request) || inFlightCount > 0) {
            inFlightCount = Math.max(0, inFlightCount - 1);
        }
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
