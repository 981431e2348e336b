package com.peldavik.foundation.concurrent;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on the wrapped executor, each in an {@link ExecutionContext} of the given priority,
 * so the RPCs the tasks send carry that priority (e.g. -3 for background maintenance).
 */
public class PrioritizedExecutor extends AbstractExecutorService {

    private final ExecutorService delegate;
    final int priority;
    private final int maxThreads;

    public PrioritizedExecutor(ExecutorService delegate, int priority) {
        this(delegate, priority, 1);
    }

    /** @param maxThreads the thread count of the wrapped executor */
    public PrioritizedExecutor(ExecutorService delegate, int priority, int maxThreads) {
        this.delegate = delegate;
        this.priority = priority;
        this.maxThreads = maxThreads;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    Runnable withPriority(Runnable task) {
        return () -> {
            try (ContextScope scope = ExecutionContext.enter(priority)) {
                task.run();
            }
        };
    }

    @Override
    public void execute(Runnable task) {
        delegate.execute(withPriority(task));
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return delegate.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return delegate.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return delegate.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return delegate.awaitTermination(timeout, unit);
    }
}
