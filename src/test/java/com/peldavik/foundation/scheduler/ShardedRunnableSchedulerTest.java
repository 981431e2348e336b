/*
 * Checks that cancelAll reaches a task still waiting in the queue and passes the given error
 * response to that task's result handler.
 */
package com.peldavik.foundation.scheduler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.peldavik.foundation.concurrent.OperationTask;
import com.peldavik.foundation.concurrent.PriorityRange;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;

class ShardedRunnableSchedulerTest {

    @Test
    void cancelAllFailsAQueuedTaskWithoutKey() {
        AtomicReference<Object> failure = new AtomicReference<>();
        // The task's run does nothing; only the failure path of its handler is observed.
        OperationTask task = new OperationTask(new ResultHandler<Object, Object>() {
            @Override
            public void onFailure(Object error) {
                failure.set(error);
            }
        }) {
            @Override
            public void run() {
            }
        };
        ShardedRunnableScheduler scheduler = new ShardedRunnableScheduler(new PriorityRange(),
                new SchedulerMetrics("sched-test", new PriorityRange(), new TimerProvider() { }), 1);
        // Nothing runs the scheduler, so the task stays queued until cancelAll.
        scheduler.enqueue(task, 0);
        assertFalse(scheduler.isEmpty());

        RPC$RPCHeader$ErrorResponse shutDown = RpcChecks.getErrorResponse(RPC$ErrorType.DEVICE_NOT_AVAILABLE, "shut down");
        scheduler.cancelAll(shutDown);
        // assertSame: the very same error response object must arrive, not an equal one.
        assertSame(shutDown, failure.get());
    }
}
