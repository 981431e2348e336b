package com.peldavik.task.throttle;

import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.statuspage.ListSource;
import com.peldavik.maintenance.TaskExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Limits concurrent RPCs against one endpoint using a
 * {@link RequestLimiterBase} and keeps requests that could not be admitted
 * in an ordered backlog.
 *
 * <p>All state is owned by the {@link TaskExecutor} worker thread.
 */
class TargetLimiter implements WorkTracker, ListSource {

    private final RequestLimiterBase limiterBase;
    /** Requests deferred due to overload/in-flight limit, in their natural order. */
    final SortedSet<LimitedRequest> backlog;
    private final RateMeter responseRate;
    private final RateMeter overloadRate;

    TargetLimiter(RequestLimiterBase limiterBase) {
        this.limiterBase = limiterBase;
        // Ordered by the natural order of LimitedRequest; a request comparing equal to one already
        // queued is not added.
        this.backlog = new TreeSet<>();
        this.responseRate = new RateMeter();
        this.overloadRate = new RateMeter();
    }

    /**
     * The request is expected to be attached to the calling limiter already.
     * Must be called from the {@link TaskExecutor} worker thread.
     *
     * @return what to do with the request, see {@link LimitResult}.
     */
    LimitResult admit(LimitedRequest request) {
        TaskExecutor.assertWorkerThread();
        // Capacity is tried before anything else, so an admitted request is never queued or
        // switched.
        if (limiterBase.tryAcquire(request)) {
            return LimitResult.CAN_SEND;
        }

        // A request that may switch is handed back without being queued, so it holds no place in
        // this backlog.
        if (request.canSwitchTarget()) {
            return LimitResult.SWITCH_TARGET;
        }
        boolean added = backlog.add(request);
        assert added : "Request " + request + " already in limiter backlog.";
        return LimitResult.QUEUED;
    }

    /**
     * Frees the capacity held by the given request after the operation
     * completed. Does not send newly admitted requests, callers are expected
     * to call {@link #takeReady()} after all completions were processed.
     */
    void recordResponse(LimitedRequest request) {
        // Counted as a response even when the request was cancelled and never sent.
        responseRate.recordRequest();
        limiterBase.onSuccess(request);
    }

    /** Reports back-pressure of the given request without re-queuing it with the limiter. */
    void recordOverload(LimitedRequest request) {
        overloadRate.recordRequest();
        limiterBase.onFailure(request);
    }

    /**
     * Re-queues the request unless it wants to switch its target.
     *
     * @return <code>true</code> if the request wants to switch its target.
     */
    boolean handleError(LimitedRequest request, RPC$ErrorType type) {
        TaskExecutor.assertWorkerThread();
        // The request is queued here unless it wants another target; the overload is recorded in
        // both cases.
        boolean switchTarget = request.acceptsError(type);
        if (!switchTarget) {
            boolean added = backlog.add(request);
            assert added : "Request " + request + " already in limiter backlog.";
        }
        recordOverload(request);
        return switchTarget;
    }

    /**
     * Must be called from the {@link TaskExecutor} worker thread.
     */
    boolean hasPendingWork() {
        TaskExecutor.assertWorkerThread();
        // An overloaded limiter counts as busy even when its backlog is empty.
        return limiterBase.isOverloaded() || !backlog.isEmpty();
    }

    /**
     * Takes admissible requests out of the backlog, in order, stopping at the
     * first request that cannot acquire capacity.
     *
     * @return the requests to send, holding their acquired capacity.
     */
    Collection<LimitedRequest> takeReady() {
        TaskExecutor.assertWorkerThread();
        List<LimitedRequest> admitted = new ArrayList<>();
        Iterator<LimitedRequest> itr = backlog.iterator();
        while (itr.hasNext()) {
            LimitedRequest next = itr.next();
            // Stopping at the first failure keeps the order: a later request never overtakes an
            // earlier one.
            if (!limiterBase.tryAcquire(next)) {
                // all other requests will not be admitted either
                break;
            }
            admitted.add(next);
            itr.remove();
        }
        // Each returned request holds capacity; the caller must send it or give the capacity back
        // through recordResponse.
        return admitted;
    }

    @Override
    public List<List<?>> getItems() {
        String requestsInFlight = limiterBase.describeInFlight();
        if (requestsInFlight == null) {
            return Collections.singletonList(Arrays.asList(
                    String.valueOf(limiterBase.getInFlightCount()),
                    String.valueOf(limiterBase.getLimit()),
                    String.valueOf(responseRate.describeRate()),
                    String.valueOf(overloadRate.describeRate()),
                    String.valueOf(backlog.size())));
        } else {
            // A second row with one in-flight description is added only when in-flight tracking
            // found a request.
            return Arrays.asList(
                    Arrays.asList(
                            String.valueOf(limiterBase.getInFlightCount()),
                            String.valueOf(limiterBase.getLimit()),
                            String.valueOf(responseRate.describeRate()),
                            String.valueOf(overloadRate.describeRate()),
                            String.valueOf(backlog.size())),
                    Arrays.asList(requestsInFlight));
        }
    }

    /**
     * @see WorkTracker#isBusy()
     */
    @Override
    public boolean isBusy() {
        return hasPendingWork();
    }


    @Override
    public String toString() {
        return limiterBase + ", response-rate: " + responseRate.toString() + ", overload-rate: "
                + overloadRate.toString() + " (q: " + backlog.size() + ")";
    }

}
