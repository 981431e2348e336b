package com.peldavik.foundation.concurrent;

import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.concurrent.TimeUnit;

/**
 * A unit of work for a {@link Scheduler2}. The task is its own execution context: it inherits the
 * priority of the context it was created in and is the current context while it runs. Tasks with
 * the same key run one after the other (exclusive ones alone, others per sub shard); tasks
 * without a key run in any order. The outcome goes to the result handler.
 */
public abstract class OperationTask extends ExecutionContext implements Runnable {

    /** Sent to tasks that waited too long to be started. */
    public static final RPC$RPCHeader$ErrorResponse EXPIRED_ERROR = RPC$RPCHeader$ErrorResponse.newBuilder()
            .setErrorType(RPC$ErrorType.TIMEOUT)
            .setErrorMessage("Request expired before it could be executed.").build();

    /** getTimeoutOverride value for "no override". */
    public static final long NO_TIMEOUT_OVERRIDE = -1;

    private final ResultHandler resultHandler;

    protected OperationTask(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /** Runs the task within its context, as a scheduler worker does. */
    public void execute() {
        try (ContextScope scope = ExecutionContext.enterOperation(this)) {
            beginExecution();
            try {
                run();
            } finally {
                endExecution();
            }
        }
    }

    public ResultHandler getResultHandler() {
        return resultHandler;
    }

    public ResultHandler getResult() {
        return resultHandler;
    }

    /** The RPC response of the task, when its result handler is one; otherwise null. */
    public RpcResponseSink getResponseSink() {
        return resultHandler instanceof RpcResponseSink ? (RpcResponseSink) resultHandler : null;
    }

    /** The operation the scheduler reports to: the task itself. */
    public OperationTask getOperation() {
        return this;
    }

    public void sendError(RPC$RPCHeader$ErrorResponse error) {
        resultHandler.fail(error);
    }

    /** The context for operations this task starts. */
    public OperationContext getContext() {
        return OperationContext.current();
    }

    /** Tasks with the same non-empty key are ordered; null or "" for none. */
    public String getKey() {
        return null;
    }

    public long getSubShard() {
        return 0;
    }

    public boolean isExclusive() {
        return false;
    }

    public boolean isBackground() {
        return false;
    }

    /** A keyed task that may be started ahead of older tasks of its key. */
    public boolean isReorderable() {
        return false;
    }

    public boolean isRetryable() {
        return false;
    }

    public boolean isInterruptible() {
        return false;
    }

    /** Milliseconds the start of the task is deferred. */
    public double getDelay() {
        return 0;
    }

    /** Stall timeout of this task in milliseconds, or {@link #NO_TIMEOUT_OVERRIDE}. */
    public long getTimeoutOverride() {
        return NO_TIMEOUT_OVERRIDE;
    }

    /** The task's timeout in milliseconds; negative for none. */
    public long getTimeout() {
        return getTimeoutOverride();
    }

    public long getTimeoutNanos() {
        long timeout = getTimeout();
        return timeout < 0 ? timeout : TimeUnit.MILLISECONDS.toNanos(timeout);
    }

    /** The priority the task is scheduled with. */
    public int getEffectivePriority() {
        return getPriority();
    }

    public String getTaskName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getName() {
        return getTaskName();
    }

    public String describe() {
        return getName() + (getKey() != null ? " key " + getKey() : "");
    }
}
