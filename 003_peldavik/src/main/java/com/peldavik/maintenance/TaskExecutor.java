package com.peldavik.maintenance;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.pbrpc.client.RpcListener;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Executor with guard clauses to ensure expired maintenance tasks do not create new futures/callback opportunities.
 */
public class TaskExecutor implements Executor {

    /**
     * Set by WorkerThreadRunnable for one command, or left set by markWorkerThread;
     * assertWorkerThread reads it.
     */
    static final ThreadLocal<Boolean> workerFlag = new ThreadLocal<>();

    /**
     * Null sentinel that isEnabled accepts by reference. The concurrent set rejects null, so it
     * cannot be enabled or disabled.
     */
    public static final String ALL_TASKS = null;

    private final Executor delegate;
    private final Executor directExecutor;
    private final Set<String> enabledTaskIds;

    public TaskExecutor(Executor delegate) {
        // With one executor, executeDirect uses the same delegate as execute.
        this(delegate, delegate);
    }

    public TaskExecutor(Executor delegate, Executor directExecutor) {
        this.delegate = delegate;
        this.directExecutor = directExecutor;
        enabledTaskIds = Sets.newConcurrentHashSet();
    }

    @Override
    public void execute(Runnable command) {
        // Each command is wrapped so the worker flag is set while it runs and its throwables are
        // reported.
        delegate.execute(new WorkerThreadRunnable(this, command));
    }

    /**
     * Executes the command regardless of which task ids are enabled.
     */
    public void executeAlways(Runnable command) {
        executeIfEnabled(ALL_TASKS, command);
    }

    /**
     * Executes the given command only if the task id is enabled, both at submission and when it runs.
     */
    public void executeIfEnabled(String taskId, Runnable command) {
        // Checked at submission and again by EnabledTaskRunnable when it runs, so a task disabled
        // while queued is skipped. Rejected commands are dropped.
        if (isEnabled(taskId)) {
            try {
                execute(new EnabledTaskRunnable(this, taskId, command));
            } catch (RejectedExecutionException ignored) { }
        }
    }

    /**
     * Executes the command on the direct executor without any task id check; rejected commands are dropped.
     */
    public void executeDirect(Runnable command) {
        try {
            // Not wrapped: the worker flag is not set and throwables are not reported here.
            directExecutor.execute(command);
        } catch (RejectedExecutionException ignored) { }
    }

    public void enableTask(String taskId) {
        enabledTaskIds.add(taskId);
    }

    public void disableTask(String taskId) {
        enabledTaskIds.remove(taskId);
    }

    public boolean isEnabled(String taskId) {
        return taskId == ALL_TASKS || enabledTaskIds.contains(taskId);
    }

    /**
     * Guards a single result callback.
     *
     * @param futureCallback callback to delegate to
     * @return guarded callback, or null
     */
    public ResultHandler guardFuture(String taskId, ResultHandler futureCallback) {
        assert futureCallback != null;
        if (!isEnabled(taskId)) {
            // A disabled task cancels the callback at once; callers must handle the null return.
            futureCallback.cancel();
            return null;
        }

        return new GuardedFutureCallback(this, taskId, futureCallback);
    }

    /**
     * Guards a RPC callback: the response is only passed on while the task id is enabled.
     *
     * @param callback callback to delegate to
     * @return guarded callback, or null
     */
    public RpcListener guardRpcCallback(String taskId, RpcListener callback) {
        assert callback != null;
        if (!isEnabled(taskId)) {
            // Unlike guardFuture, the callback is not cancelled here.
            return null;
        }

        return new GuardedRpcCallback(this, taskId, callback);
    }

    public static void assertWorkerThread() {
        Preconditions.checkState(Boolean.TRUE.equals(workerFlag.get()),
                "not executed by a maintenance task executor worker thread (pid:%s)", Thread.currentThread().getId());
    }

    public static void markWorkerThread() {
        // Never cleared here, so it suits threads that only ever run maintenance work.
        workerFlag.set(Boolean.TRUE);
    }
}
