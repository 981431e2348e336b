package com.peldavik.task.throttle;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.task.operation.Operation;

/**
 * A named RPC call, scheduled by a {@link LocalRequestScheduler}. Orders
 * the requests by priority and, when the priority is the same, prefers
 * requests with the higher sequence number plus priority boost.
 */
public abstract class LocalRequest implements Describable, Comparable<LocalRequest> {

    // Higher priority is preferred
    private final int priority;
    private final Operation operation;

    /**
     * The caller's handler, set on submit by the {@link LocalRequestScheduler}.
     */
    ResultHandler handler;

    /**
     * With a step of 1,000, the boost reaches the cap after ten re-queues.
     */
    private static final long maxPriorityBoost = 10_000L;
    private static final long priorityBoostStep = 1_000L;
    private final String taskId;
    private LatencyTimer timer;
    /** Set only by {@link LocalRequestScheduler#submit}: sent from a separate executor task if true. */
    boolean dispatchAsync;
    /** Raised each time the request is re-queued after local back-pressure. */
    private long priorityBoost;
    /** Scheduler-assigned sequence number, orders requests of the same priority. Higher value is preferred. */
    protected long sequence;

    public LocalRequest(String taskId, int priority, Operation operation) {
        this.taskId = taskId;
        this.priority = priority;
        this.operation = operation;
    }

    /**
     * Sends the RPC to the endpoint and passes the outcome to the handler.
     * May be invoked from a task of the executor.
     *
     * @param handler receives the result of the operation.
     */
    public abstract void execute(ResultHandler handler);

    String getName() {
        return operation.getOperationId();
    }

    String getTaskId() {
        return taskId;
    }

    /**
     * Raises the ordering among requests of the same priority, capped at
     * {@link #maxPriorityBoost}.
     */
    void boostPriority() {
        // Example: after two re-queues the boost is 2,000, so a request with sequence 5 has
        // effective priority 2,005 and sorts ahead of a fresh request with sequence 2,000 and the
        // same priority.
        priorityBoost = Math.min(maxPriorityBoost, priorityBoost + priorityBoostStep);
    }

    void markSent() {
        // A non-null timer means the request is in flight; sending twice would count it twice in
        // the gauge.
        assert timer == null : "RPC has already been sent: " + toString();
        operation.onRequestStarted();
        LocalRequestScheduler.localRequestsInflight.add(requestTag(), 1.0);
        timer = LocalRequestScheduler.localRequestLatency.startTimer();
    }

    void markCompleted() {
        assert timer != null : "RPC has not been sent yet: " + toString();
        timer.record(requestTag());
        // The timer is cleared so a re-queued request can be sent again by markSent.
        timer = null;
        LocalRequestScheduler.localRequestsInflight.add(requestTag(), -1.0);
        operation.onRequestFinished();
    }

    void releaseOperation() {
        operation.release();
    }

    private String requestTag() {
        return "request=" + getName();
    }

    /** Higher value runs first. */
    private long effectivePriority() {
        // A boost only reorders requests of the same priority; the base priority is compared
        // first.
        return sequence + priorityBoost;
    }

    /** Higher priority is preferred **/
    public int compareWith(LocalRequest that) {
        // The arguments are swapped so that higher values sort first in the backlog.
        int cmp = Integer.compare(that.priority, this.priority);
        if (cmp != 0) {
            return cmp;
        }

        cmp = Long.compare(that.effectivePriority(), this.effectivePriority());
        if (cmp != 0) {
            return cmp;
        }

        // The final tie-break on sequence keeps requests with different sequences distinct in a
        // TreeSet even when their effective priorities are equal.
        return Long.compare(that.sequence, this.sequence);
    }

    @Override
    public String describe() {
        return "task: " + getTaskId() + ", request: " + getName();
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public int compareTo(LocalRequest o) {
        // Equality in the backlog TreeSet follows this ordering, not equals.
        return compareWith(o);
    }
}
