package com.peldavik.foundation.concurrent;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A result handler a thread can wait on until the operation it was handed to has succeeded or
 * failed. The first outcome counts.
 */
public class CompletionWaiter extends ResultHandler {

    private final CountDownLatch done = new CountDownLatch(1);
    private final OperationResult outcome = new OperationResult();

    public static CompletionWaiter create() {
        return new CompletionWaiter();
    }

    @Override
    public void handleResult(Object result) {
        complete(result, null);
    }

    @Override
    public void accept(Object error) {
        complete(null, error == null ? "failed" : error);
    }

    private synchronized void complete(Object result, Object error) {
        if (done.getCount() > 0) {
            outcome.result = result;
            outcome.error = error;
            done.countDown();
        }
    }

    /**
     * Waits for the outcome.
     *
     * @return the result
     * @throws ErrorResponseException with the error the operation failed with, or when the thread
     *     is interrupted
     */
    public Object await() throws ErrorResponseException {
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR, "interrupted while waiting");
        }
        OperationResult r = getResult();
        if (r.error instanceof RPC$RPCHeader$ErrorResponse) {
            throw new ErrorResponseException((RPC$RPCHeader$ErrorResponse) r.error);
        }
        if (r.error instanceof Throwable) {
            throw new ErrorResponseException((Throwable) r.error);
        }
        if (r.error != null) {
            throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR, String.valueOf(r.error));
        }
        return r.result;
    }

    /** @return the result, or null if the operation failed or did not finish in time */
    public Object await(long timeoutMs) throws InterruptedException {
        if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            return null;
        }
        return getResult().result;
    }

    /** Waits, also through interrupts, until the operation has an outcome. */
    public void awaitCompletion() {
        boolean interrupted = false;
        while (true) {
            try {
                done.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits like {@link #awaitCompletion()} and returns the outcome. */
    public OperationResult getResult() {
        awaitCompletion();
        synchronized (this) {
            return outcome;
        }
    }
}
