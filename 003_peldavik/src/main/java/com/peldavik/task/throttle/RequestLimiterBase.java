package com.peldavik.task.throttle;

import com.peldavik.constants.BooleanConstant;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base class for the limits applied by a {@link TargetLimiter} or
 * {@link LocalRequestScheduler}.
 */
public abstract class RequestLimiterBase {
    private static final BooleanConstant statusPageInFlightEnabled = new BooleanConstant(
            "maintenance.enableStatusPageRequestsInFlightCollection", true);

    private static final Collection<Describable> noInFlightRequests = new EmptyRequestSet();
    /** Requests tracked as in flight; a shared empty collection if tracking is disabled. */
    protected final Collection<Describable> inFlight;

    protected RequestLimiterBase() {
        this(statusPageInFlightEnabled.get());
    }

    protected RequestLimiterBase(boolean inFlightEnabled) {
        // The disabled case shares one empty collection across all limiters, so describeInFlight
        // returns null.
        inFlight = inFlightEnabled ? ConcurrentHashMap.newKeySet() : noInFlightRequests;
    }

    abstract boolean isOverloaded();

    abstract boolean tryAcquire(Describable request);

    abstract void onSuccess(Describable request);

    abstract void onFailure(Describable request);

    abstract int getInFlightCount();

    abstract int getLimit();

    /**
     * Describes one of the requests currently tracked as in flight.
     * <code>null</code> if none is tracked.
     */
    public String describeInFlight() {
        // Returns whichever element the set iterates first; the order of a ConcurrentHashMap key
        // set is not defined.
        for (Describable req : inFlight) {
            return req.describe();
        }
        return null;
    }

    @Override
    public String toString() {
        // For example, "3/16" for three requests in flight under a limit of 16.
        return getInFlightCount() + "/" + getLimit();
    }
}
