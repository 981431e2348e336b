package com.peldavik.task.throttle;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.proto.Metrics$MetricDescription;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.statuspage.ListSource;
import com.peldavik.maintenance.TaskExecutor;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Admits bounded concurrency of RPCs sent through a {@link TaskExecutor}.
 * Requests beyond the limit rest on a backlog ordered by priority and then by
 * the scheduler-assigned sequence number (higher values first). Requests are
 * admitted in that order as capacity becomes available.
 *
 * <p>All state is owned by the {@link TaskExecutor} worker thread.
 */
public class LocalRequestScheduler implements ListSource {

    /**
     * Recorded through the timer that LocalRequest.markSent starts and markCompleted stops, tagged
     * with the request name.
     */
    static final LatencyMetric localRequestLatency =
            new LatencyMetric("/maintenance/local_request_latency",
                    "Total task service RPC latencies",
                    LatencyMetric.DEFAULT_BUCKETS);

    private static final Counter2 localRetryCounter = new Counter2("/maintenance/local_request_retry_counter",
            Metrics$MetricDescription$Unit.NO_UNIT, "Total number of request retries due to local back-pressure.");

    /**
     * LocalRequest adds 1 on markSent and subtracts 1 on markCompleted with the same tag, so the
     * gauge only stays balanced if every sent request completes.
     */
    static final Gauge localRequestsInflight = new Gauge("/maintenance/local_requests_inflight",
            Metrics$MetricDescription$Unit.NO_UNIT, "Current number of local requests in flight.");

    /**
     * RpcResponseHandler re-queues a request failing with one of these types, or with EAGAIN,
     * instead of passing the error to the caller.
     */
    static final Set<RPC$ErrorType> retryableErrorTypes = Collections.unmodifiableSet(EnumSet.of(
            RPC$ErrorType.QUEUE_FULL, RPC$ErrorType.TIMEOUT, RPC$ErrorType.RETRY));
    private static final RPC$RPCHeader$ErrorResponse overloadResponse = RPC$RPCHeader$ErrorResponse.newBuilder()
            .setErrorType(RPC$ErrorType.QUEUE_FULL)
            .setErrorMessage("internal overload retry")
            .build();

    /**
     * The error type is QUEUE_FULL, which is in retryableErrorTypes, so a request failed with this
     * response is re-queued rather than reported.
     */
    public static final RPC$RPCHeader$ErrorResponse getOverloadResponse() {
        return overloadResponse;
    }

    private final String localName;
    /** Requests deferred due to overload, sorted by priority then sequence (highest first). */
    final SortedSet<LocalRequest> backlog;
    private final RequestLimiterBase limiter;
    private final RateMeter responseRate;
    private final RateMeter overloadRate;
    private final TaskExecutor dispatcher;
    /**
     * Only advanced on the worker thread; it gives every request of this scheduler a distinct
     * sequence, so no two backlog entries compare equal.
     */
    private long requestSequence;

    /**
     * @param localName tag of this scheduler, used for diagnostics.
     * @param limiter owning limiter, tracks responses.
     * @param dispatcher executor the requests are sent through.
     */
    public LocalRequestScheduler(String localName, RequestLimiterBase limiter, TaskExecutor dispatcher) {
        // The "-local" suffix is the first column of the status page row.
        this.localName = localName + "-local";
        this.limiter = limiter;
        this.dispatcher = dispatcher;
        this.backlog = new TreeSet<>();
        this.responseRate = new RateMeter();
        this.overloadRate = new RateMeter();
    }

    /**
     * @param request the request to send, directly if admitted, otherwise
     * once capacity becomes available.
     * @param handler receives the result of the request.
     */
    public void submit(LocalRequest request, ResultHandler handler) {
        submit(request, handler, false);
    }

    /**
     * Must be called from the {@link TaskExecutor} worker thread.
     *
     * @param request the request to send, directly if admitted, otherwise
     * once capacity becomes available.
     * @param handler receives the result of the request.
     * @param dispatch If <code>true</code>, the request is sent from a task
     * passed to {@link TaskExecutor#executeDirect}. If <code>false</code>, the
     * request is sent directly.
     */
    public void submit(LocalRequest request, ResultHandler handler, boolean dispatch) {
        // All three fields are set before tryAcquire, because the backlog ordering reads the
        // sequence and a queued request is later dispatched with these values.
        request.dispatchAsync = dispatch;
        request.handler = handler;
        request.sequence = nextSequence();

        if (limiter.tryAcquire(request)) {
            ResultHandler rpcHandler = resolveHandler(request);
            if (rpcHandler == null) {
                // Task was cancelled before it ran: nothing was sent, just
                // free the slot for others.
                release(request);
                // The freed slot may admit a waiting request, so the backlog is drained before
                // returning.
                drainBacklog();
                return;
            }

            dispatch(request, rpcHandler);
        } else {
            // The caller's handler is not called here; the request waits until drainBacklog admits
            // it.
            boolean added = backlog.add(request);
            assert added : "Backlog already contains an equal request: " + request;
        }
    }

    @Override
    public List<?> getItems() {
        // A single row: name, in-flight count, limit, response rate, overload rate and backlog
        // size.
        return Collections.singletonList(Arrays.asList(
                localName,
                String.valueOf(limiter.getInFlightCount()),
                String.valueOf(limiter.getLimit()),
                String.valueOf(responseRate.describeRate()),
                String.valueOf(overloadRate.describeRate()),
                String.valueOf(backlog.size())));
    }

    /**
     * Wraps the caller handler with an RPC handler that tracks responses
     * and feeds responses/errors back into this scheduler. Returns
     * <code>null</code> if the executor did not hand out a handler for the
     * request's task.
     */
    ResultHandler resolveHandler(LocalRequest request) {
        // A null result means the request's task has no handler any more, so nothing may be sent.
        ResultHandler guardedHandler = dispatcher.guardFuture(request.getTaskId(), request.handler);
        if (guardedHandler == null) {
            return null;
        }
        // The outer wrapper is what the RPC completes; it frees or re-queues the request before
        // the caller's handler sees the result.
        return dispatcher.guardFuture(TaskExecutor.ALL_TASKS, new RpcResponseHandler(this, request, guardedHandler));
    }

    /**
     * Frees the capacity held by the given request after the operation
     * completed. Does not start newly admitted requests, callers are expected
     * to call {@link #drainBacklog()} after all completions were processed.
     */
    final void release(LocalRequest request) {
        // Counted as a response even for a cancelled request that was never sent.
        responseRate.recordRequest();
        limiter.onSuccess(request);
        request.releaseOperation();
    }

    /**
     * Re-queues a request that failed due to local back-pressure. Callers are
     * expected to call {@link #drainBacklog()} after processing the failed
     * request.
     */
    final void requeue(LocalRequest request) {
        // The boost changes the sort key, so it must be applied while the request is outside the
        // backlog; changing it inside the TreeSet would break lookups and removal.
        request.boostPriority();
        boolean added = backlog.add(request);
        assert added : "Backlog already contains an equal request: " + request;
        overloadRate.recordRequest();
        // The caller's handler is not called and the operation is not released, because the
        // request is still pending.
        limiter.onFailure(request);
        localRetryCounter.increment();
    }

    /**
     * Admits backlog requests in sort order until one cannot acquire capacity, so a later request
     * never overtakes a blocked earlier one.
     */
    final void drainBacklog() {
        Iterator<LocalRequest> itr = backlog.iterator();
        while (itr.hasNext()) {
            LocalRequest next = itr.next();
            if (!limiter.tryAcquire(next)) {
                // all other requests will not be admitted either
                break;
            }

            // Removal goes through the iterator; removing from the TreeSet directly while
            // iterating would throw ConcurrentModificationException.
            itr.remove();
            ResultHandler handler = resolveHandler(next);
            if (handler == null) {
                // nothing will be sent for this request, free its slot again
                release(next);
            } else {
                dispatch(next, handler);
            }
        }
    }

    private void dispatch(LocalRequest request, ResultHandler handler) {
        if (request.dispatchAsync) {
            dispatcher.executeDirect(new SendRequestTask(this, request, handler));
        } else {
            // markSent must come before execute, so markCompleted in the response handler finds a
            // running timer.
            request.markSent();
            request.execute(handler);
        }
    }

    /**
     * Must be called from the {@link TaskExecutor} worker thread.
     */
    private long nextSequence() {
        TaskExecutor.assertWorkerThread();
        return requestSequence++;
    }
}
