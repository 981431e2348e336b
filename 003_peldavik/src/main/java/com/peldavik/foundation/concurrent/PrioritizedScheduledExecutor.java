/*
 * Applies the priority wrapping to delayed and periodic scheduling. Each Runnable or Callable is
 * wrapped so that it runs inside an ExecutionContext entered at the fixed priority, and the scope
 * is closed when the run ends.
 */
package com.peldavik.foundation.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A {@link PrioritizedExecutor} for a scheduled executor: delayed and periodic tasks also run at
 * the given priority.
 */
public class PrioritizedScheduledExecutor extends PrioritizedExecutor implements ScheduledExecutorService {

    /**
     * Kept under its scheduled type, because the superclass field is private and typed as a plain
     * ExecutorService.
     */
    private final ScheduledExecutorService delegate;

    public PrioritizedScheduledExecutor(ScheduledExecutorService delegate, int priority) {
        // The two-argument constructor is used, so getMaxThreads reports 1.
        super(delegate, priority);
        this.delegate = delegate;
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return delegate.schedule(withPriority(command), delay, unit);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        // withPriority accepts only Runnables, so the scope is entered here directly. It closes
        // even when call throws, and the exception then reaches the returned future.
        return delegate.schedule(() -> {
            try (ContextScope scope = ExecutionContext.enter(priority)) {
                return callable.call();
            }
        }, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        // The delegate repeats the wrapper, so every run enters and leaves its own scope.
        return delegate.scheduleAtFixedRate(withPriority(command), initialDelay, period, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return delegate.scheduleWithFixedDelay(withPriority(command), initialDelay, delay, unit);
    }
}
