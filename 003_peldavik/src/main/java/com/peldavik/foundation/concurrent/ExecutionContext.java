package com.peldavik.foundation.concurrent;

import com.peldavik.foundation.TimeSync;

/**
 * Per-thread context chain. Children share the root, creation time and start time, and a
 * cancellation check anywhere up the parent chain applies to them.
 */
public class ExecutionContext {
    public static final int DEFAULT_PRIORITY = 0;

    /** Call chains deeper than this continue through a queue instead of inline. */
    static final int MAX_INLINE_DEPTH = 16;

    /**
     * One current context per thread; another thread does not see it.
     */
    static final ThreadLocal<ExecutionContext> CURRENT = new ThreadLocal();

    private final ExecutionContext parent;
    private final ExecutionContext root;
    private final int depth;
    private final long creationTime;
    private final long startTime;
    private final CancellationCheck cancellation;
    private int priority;

    private long phaseStartNanos;
    private ExecutionPhase phase;
    private long queueingNanos;

    private RequestTrace metrics;

    /**
     * Creates a new context that is inheriting the priority and root from the parent. If no parent
     * is present, the DEFAULT_PRIORITY is used.
     */
    protected ExecutionContext() {
        // The parent is whatever context is current on the constructing thread.
        parent = current();
        if (parent != null) {
            priority = parent.getPriority();
            root = parent.root;
            depth = parent.depth + 1;
            // Children inherit the root's timestamps, so ages are always measured from the root's
            // start.
            creationTime = parent.creationTime;
            startTime = parent.startTime;
        } else {
            priority = DEFAULT_PRIORITY;
            root = this;
            depth = 0;
            creationTime = TimeSync.getMillis();
            startTime = TimeSync.getNanos();
        }
        this.cancellation = null;
    }

    protected ExecutionContext(CancellationCheck cancellation) {
        // A cancellable context can only be a root, so no context may be current.
        assert CURRENT.get() == null;
        parent = null;
        priority = DEFAULT_PRIORITY;
        root = this;
        depth = 0;
        creationTime = TimeSync.getMillis();
        startTime = TimeSync.getNanos();
        this.cancellation = cancellation;
    }

    private ExecutionContext(ExecutionContext parent, int priority) {
        assert parent != null;
        this.parent = parent;
        this.root = parent.root;
        this.depth = parent.depth + 1;
        this.priority = priority;
        this.creationTime = parent.creationTime;
        this.startTime = parent.startTime;
        this.cancellation = null;
    }

    private ExecutionContext(int priority) {
        parent = null;
        this.root = this;
        this.depth = 0;
        this.priority = priority;
        this.creationTime = TimeSync.getMillis();
        this.startTime = TimeSync.getNanos();
        this.cancellation = null;
    }

    /**
     * @return the name of this context, used by {@link #toString()}
     */
    protected String getName() {
        return "ExecutionContext";
    }

    public static ExecutionContext current() {
        return CURRENT.get();
    }

    public ExecutionContext getRoot() {
        assert parent == null || root != null : parent;
        return root;
    }

    /**
     * Pushes a child of the current context, or a new root if there is none. The scope keeps the
     * previous context, which is null when there was none.
     */
    public static ContextScope enter(int priority) {
        final ExecutionContext parent = CURRENT.get();
        if (parent != null) {
            CURRENT.set(new ExecutionContext(parent, priority));
        } else {
            CURRENT.set(new ExecutionContext(priority));
        }
        return new ContextScope(parent);
    }

    /** Makes the given context the current one; the same as {@link #enterWith}. */
    public static ContextScope enter(ExecutionContext context) {
        return enterWith(context);
    }

    /** The same as {@link #enter(int)}. */
    public static ContextScope openScope(int priority) {
        return enter(priority);
    }

    /** Makes the task the current context while it runs. */
    public static ContextScope enterOperation(OperationTask task) {
        return enterWith(task);
    }

    /** A new root context at the default priority that is not made current. */
    public static ExecutionContext empty() {
        return new ExecutionContext(DEFAULT_PRIORITY);
    }

    public static ContextScope enterCancellable(CancellationCheck cancellationCheck) {
        assert CURRENT.get() == null;
        CURRENT.set(new ExecutionContext(cancellationCheck));
        return new ContextScope(null);
    }

    /**
     * Enter the specified context.
     * @return a scope object holding the previous context.
     */
    public static ContextScope enterWith(ExecutionContext newContext) {
        final ExecutionContext parent = CURRENT.get();
        CURRENT.set(newContext);
        return new ContextScope(parent);
    }

    /**
     * Requires that no context is set; use enterWith to replace an existing one.
     */
    public static void setCurrent(ExecutionContext context) {
        assert CURRENT.get() == null;
        CURRENT.set(context);
    }

    public static void clearCurrent() {
        CURRENT.remove();
    }

    public static int currentPriority() {
        ExecutionContext context = ExecutionContext.current();
        if (context != null) {
            return context.priority;
        }
        return DEFAULT_PRIORITY;
    }

    /**
     * True if this context's check or any ancestor's check reports cancellation. Only contexts
     * built with a CancellationCheck have their own check.
     */
    public boolean isCancelled() {
        return  (cancellation != null && cancellation.isCancelled()) ||
                (parent != null && parent.isCancelled());
    }

    public long getCreationTimestampMs() {
        return creationTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Changes only this context; children created afterwards inherit the new value.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void beginExecution() {
        setPhase(ExecutionPhase.EXECUTION);
    }

    public void finishExecution(String name) {
        accumulateQueueing(ExecutionPhase.EXECUTION);
        trace("ExecutionContext:finish (%s)", name);
    }

    public void endExecution() {
        accumulateQueueing(ExecutionPhase.EXECUTION);
    }

    /** Whether this context is being executed by a worker (between beginExecution and its end). */
    boolean isExecuting() {
        return phase == ExecutionPhase.EXECUTION;
    }

    /** A worker executes this context: follow-up work runs on this thread right away. */
    public boolean mustRunInline() {
        return isExecuting();
    }

    /** Follow-up work may run on the calling thread unless the call chain is too deep. */
    public boolean mayRunInline() {
        return mustRunInline() || depth < MAX_INLINE_DEPTH;
    }

    /** Follow-up work must go through a queue: the inline call chain is too deep. */
    public boolean requiresQueueing() {
        return !mayRunInline();
    }

    public boolean mustEnqueue() {
        return requiresQueueing();
    }

    public long getQueueingNanos() {
        return queueingNanos;
    }

    public void enqueue(String name) {
        setPhase(ExecutionPhase.QUEUEING);
        trace("ExecutionContext:enqueue (%s)", name);
    }

    public void dequeue(String name) {
        accumulateQueueing(ExecutionPhase.QUEUEING);
        setPhase(ExecutionPhase.EXECUTION);
        trace("ExecutionContext:dequeue (%s)", name);
    }

    /**
     * After a reset, accumulateQueueing does nothing until a phase is set again.
     */
    public void resetPhase() {
        phase = null;
        phaseStartNanos = 0;
    }

    private void setPhase(ExecutionPhase phase) {
        this.phase = phase;
        phaseStartNanos = System.nanoTime();
    }

    /**
     * Only acts when the given phase is the current one. queueingNanos is overwritten rather than
     * added, so only the latest queueing interval is kept; for example, enqueue at 100 and dequeue
     * at 350 give 250.
     */
    private void accumulateQueueing(ExecutionPhase phase) {
        if (this.phase == phase) {
            long elapsedNanos = (System.nanoTime() - phaseStartNanos);
            if (phase == ExecutionPhase.QUEUEING) {
                queueingNanos = elapsedNanos;
            }
        }
    }

    /**
     * Returns the trace of the root context.
     */
    public RequestTrace getMetrics() {
        // Metrics live only on the root; initMetrics asserts that it is called on a root.
        return getRoot().metrics;
    }

    public void initMetrics(long recordLimit) {
        assert parent == null;
        metrics = new RequestTrace(recordLimit);
    }

    /**
     * Traces the given message. By default, nothing happens.
     */
    public void trace(String message, Object... parameters) {
    }

    /**
     * see {@link #trace(String, Object...)}
     */
    public static void traceCurrent(String message, Object... parameters) {
        // isTraced always returns false, so this never traces. trace itself is an empty hook for
        // subclasses.
        if (isTraced()) {
            CURRENT.get().getMetrics().record(message, parameters);
        }
    }

    public static boolean isTraced() {
        return false;
    }

    @Override
    public String toString() {
        String stringRep = getName() +
                "(priority=" + priority;
        if (isTraced()) {
            stringRep += ";traced";
        }
        // Parents print recursively, for example
        // "ExecutionContext(priority=1;parent=ExecutionContext(priority=0))".
        if (parent != null) {
            stringRep += ";parent=" + parent;
        }
        stringRep += ")";
        return stringRep;
    }
}
