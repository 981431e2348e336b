/*
 * Throttles every request to the task registry through one shared TargetLimiter, whose
 * AdaptiveLimit is built from the initialRequestLimit and maxRequestLimit constants. admit sends a
 * request at once if capacity is free; otherwise the request waits in the TargetLimiter backlog.
 * release and handleError return the capacity or re-queue the request, then drain the backlog so
 * waiting requests go out. nextRequestId, admit, release and handleError assert that they run on
 * the worker thread.
 */
package com.peldavik.task.throttle;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.maintenance.TaskExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Limits the requests to the task registry with a single {@link TargetLimiter}.
 *
 * <p>All state is owned by the {@link TaskExecutor} worker thread.
 */
public class RegistryRequestLimiter implements RequestLimiter {

    private static final IntegerConstant initialRequestLimit =
            new IntegerConstant("task.registry.initialRequestLimit", 1);
    private static final IntegerConstant maxRequestLimit =
            new IntegerConstant("task.registry.maxRequestLimit", 16);

    private final TargetLimiter limiter = new TargetLimiter(new AdaptiveLimit(
            initialRequestLimit.get(), maxRequestLimit.get()));
    /**
     * Plain long counter behind nextRequestId, kept consistent only by worker-thread access.
     */
    private long requestSequence;

    @Override
    public long nextRequestId() {
        TaskExecutor.assertWorkerThread();
        return requestSequence++;
    }

    @Override
    public void admit(LimitedRequest request) {
        TaskExecutor.assertWorkerThread();
        // Must come first, because TargetLimiter.admit expects the request to be attached to its
        // limiter already.
        request.attach(this);
        LimitResult result = limiter.admit(request);
        // A QUEUED result needs nothing here: the request stays in the backlog until a release or
        // handleError drains it.
        if (result == LimitResult.CAN_SEND) {
            request.send();
        } else if (result == LimitResult.SWITCH_TARGET) {
            // TargetLimiter returns SWITCH_TARGET before queuing, so such a request is neither
            // sent nor backlogged when this exception is thrown.
            throw new UnsupportedOperationException("target switching is not supported by this limiter");
        }
    }

    @Override
    public void handleError(LimitedRequest request, RPC$ErrorType type) {
        TaskExecutor.assertWorkerThread();
        // True means acceptsError chose switching, and in that case the request was not put back
        // into the backlog.
        if (limiter.handleError(request, type)) {
            throw new UnsupportedOperationException("target switching is not supported by this limiter");
        }
        drainBacklog();
    }

    @Override
    public void release(LimitedRequest request) {
        TaskExecutor.assertWorkerThread();
        // The slot is freed before draining, so takeReady can admit the next waiter.
        limiter.recordResponse(request);
        drainBacklog();
    }

    /**
     * Takes the limiter's admissible requests and sends them; cancelled ones
     * only free their capacity. Repeats until no request is admitted.
     */
    private void drainBacklog() {
        Collection<LimitedRequest> admitted;
        // Repeats because a cancelled request returns its slot through recordResponse, which can
        // make room for further backlog entries; the loop stops once takeReady admits none, either
        // because the backlog is empty or because its head cannot acquire capacity.
        do {
            admitted = limiter.takeReady();
            for (LimitedRequest request : admitted) {
                // takeReady already acquired capacity for this request, so a cancelled request
                // must give it back instead of being sent.
                if (request.isCancelled()) {
                    limiter.recordResponse(request);
                } else {
                    request.send();
                }
            }
        } while (!admitted.isEmpty());
    }

    @Override
    public List<?> getItems() {
        List<List<?>> result = new ArrayList<>();
        // Adds a fixed label column to each TargetLimiter row: the counters row, plus a second row
        // when an in-flight request is described.
        for (List<?> output : limiter.getItems()) {
            List<Object> targetedOutput = new ArrayList<>();
            targetedOutput.add("registry service");
            targetedOutput.addAll(output);
            result.add(targetedOutput);
        }
        return Collections.unmodifiableList(result);
    }

    @Override
    public String toString() {
        return limiter.toString();
    }
}
