/*
 * Gathers a fixed number of outcomes and passes one combined outcome on to the next handler. Each
 * success is stored and each failure is recorded, and the call that brings the remaining count to
 * zero completes. If any failure arrived, next receives the last stored error. Otherwise it
 * receives combine over the stored results, which returns null unless a subclass overrides it.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Collects the results of a fixed number of actions.
 */
public class AggregatingHandler extends ResultHandler {

    private final AtomicInteger remaining;
    private final ResultHandler next;
    private final AtomicInteger completed;
    private final Object[] results;
    private volatile RPC$RPCHeader$ErrorResponse error;

    /**
     * @param nRequests number of requests make
     * @param next      handler to receive the result or the error response
     */
    public AggregatingHandler(int nRequests, ResultHandler next) {
        assert nRequests > 0;
        this.next = next;
        this.remaining = new AtomicInteger(nRequests);
        this.completed = new AtomicInteger();
        this.results = new Object[nRequests];
    }

    @Override
    public void cancel() {
        super.cancel();
        next.cancel();
    }

    @Override
    public final void handleResult(Object result) {
        // Slots fill in arrival order, not request order, and failures take no slot. The slot is
        // written before the decrement, so the thread that completes sees every slot.
        results[completed.getAndIncrement()] = result;
        if (remaining.decrementAndGet() == 0) {
            complete();
        }
    }

    public final void failWith(RPC$RPCHeader$ErrorResponse error) {
        this.error = error;
        if (remaining.decrementAndGet() == 0) {
            complete();
        }
    }

    protected Object combine(Object[] results) {
        return null;
    }

    private void complete() {
        if (error == null) {
            next.succeed(combine(results));
        } else {
            next.fail(error);
        }
    }

    @Override
    public void accept(Object result) {
        failWith((RPC$RPCHeader$ErrorResponse) result);
    }
}
