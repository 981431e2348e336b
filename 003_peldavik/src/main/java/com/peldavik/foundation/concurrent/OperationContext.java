package com.peldavik.foundation.concurrent;

/**
 * Where the code handling an operation runs. A context created while a scheduler worker executes an
 * {@link OperationTask} is bound to that worker thread: code that still runs on that thread may do
 * the follow-up work inline. Any other context queues follow-up work. The empty context stands for
 * no live operation (abandoned): its results are only delivered, nothing else is started for it.
 */
public final class OperationContext {

    private static final OperationContext EMPTY = new OperationContext("empty", null, null);

    private final String kind;
    /** The worker thread executing the task this context was created in, or null. */
    private final Thread stageThread;
    private final ExecutionContext execution;

    private OperationContext(String kind, Thread stageThread, ExecutionContext execution) {
        this.kind = kind;
        this.stageThread = stageThread;
        this.execution = execution;
    }

    private static OperationContext live(String kind) {
        ExecutionContext current = ExecutionContext.current();
        Thread stage = current instanceof OperationTask && current.isExecuting() ? Thread.currentThread() : null;
        return new OperationContext(kind, stage, current);
    }

    public static OperationContext empty() {
        return EMPTY;
    }

    /** A context for an operation the service starts by itself. */
    public static OperationContext create() {
        return live("new");
    }

    /** A context for an operation that needs exclusive access to its file. */
    public static OperationContext exclusive() {
        return live("exclusive");
    }

    /** A context for an operation that can share its file with other shared operations. */
    public static OperationContext shared() {
        return live("shared");
    }

    /** The context of the task this thread executes, or the empty context. */
    public static OperationContext current() {
        ExecutionContext current = ExecutionContext.current();
        return current instanceof OperationTask && current.isExecuting() ? live("current") : EMPTY;
    }

    /**
     * Makes the execution context the operation ran in current again, e.g. to deliver its result
     * from another thread; closing the scope restores the previous one.
     */
    public static ContextScope activate(OperationContext context) {
        return ExecutionContext.enterWith(context.execution);
    }

    /** Records an event in the trace of the operation's execution context. */
    public void log(String message) {
        if (execution != null) {
            execution.trace(message);
        }
    }

    /** Whether the caller runs on the worker thread that executes this context's task. */
    public boolean isStageThread() {
        return stageThread != null && stageThread == Thread.currentThread();
    }
    public boolean isAbandoned() {
        return this == EMPTY;
    }

    public boolean isActive() {
        return !isAbandoned();
    }

    public boolean isCancelled() {
        return execution != null && execution.isCancelled();
    }

    @Override
    public String toString() {
        return "OperationContext(" + kind + (stageThread != null ? ", stage " + stageThread.getName() : "") + ")";
    }
}
