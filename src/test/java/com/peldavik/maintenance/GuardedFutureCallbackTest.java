/*
 * Builds a task executor whose inner executor rejects every command. It checks that a guarded
 * callback handed a result is cancelled, not left without an answer.
 */
package com.peldavik.maintenance;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.foundation.concurrent.ResultHandler;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/** A result that the task executor cannot hand on (it is shutting down) still ends its callback. */
class GuardedFutureCallbackTest {

    @Test
    void rejectedResultCancelsTheCallback() {
        // Every submission throws, as an executor that is shutting down would.
        TaskExecutor executor = new TaskExecutor(command -> {
            throw new RejectedExecutionException("shutting down");
        });
        // Task 1 is enabled before its callback is guarded.
        executor.enableTask("1");
        AtomicBoolean cancelled = new AtomicBoolean();
        ResultHandler callback = executor.guardFuture("1", new ResultHandler() {
            @Override
            public void cancel() {
                cancelled.set(true);
            }
        });
        // Succeeding hands the result to the rejecting executor, and the rejection ends in cancel
        // on the wrapped handler.
        callback.succeed("done");
        assertTrue(cancelled.get());
    }
}
