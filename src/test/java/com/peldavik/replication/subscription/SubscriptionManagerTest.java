/*
 * Dispatches the same empty batch for "vol" twice through a SubscriptionManager, first normally
 * and then with the calling thread's interrupt flag set. The handler records "ok" for a result and
 * the error type for an error. The expected order is "ok" followed by RETRY_OTHER_IMMEDIATELY.
 */
package com.peldavik.replication.subscription;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.db.log.batch.LogChangeBatch;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.replication.DeviceId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

/** A dispatched batch reports its outcome to the handler it was dispatched with. */
class SubscriptionManagerTest {

    @Test
    void dispatchBatchNotifiesHandler() {
        // The task executor is given Runnable::run as its runner, so work runs on the calling
        // thread and both outcomes are recorded before the assertion.
        SubscriptionManager manager =
                new SubscriptionManager(new DeviceId("1", "test"), new TaskExecutor(Runnable::run), null);
        List<Object> outcomes = new ArrayList<>();
        ResultHandler<Object, RPC$RPCHeader$ErrorResponse> handler = new ResultHandler<>() {
            @Override
            public void handleResult(Object result) {
                outcomes.add("ok");
            }

            @Override
            public void accept(Object error) {
                outcomes.add(((RPC$RPCHeader$ErrorResponse) error).getErrorType());
            }
        };
        LogChangeBatch batch = new LogChangeBatch("vol", Collections.emptyList());

        manager.dispatchBatch(batch, handler);
        // An interrupted publisher cannot take the stream lock, so the batch fails.
        Thread.currentThread().interrupt();
        try {
            manager.dispatchBatch(batch, handler);
        } finally {
            // Thread.interrupted() clears the flag even if dispatchBatch throws, so the interrupt
            // does not carry over to later code on this thread.
            Thread.interrupted();
        }

        assertEquals(List.of("ok", RPC$ErrorType.RETRY_OTHER_IMMEDIATELY), outcomes);
    }
}
