/*
 * Wraps a caller's handler for a LocalRequest. On either outcome it first stops the request's
 * timer. It then frees the slot, or for retryable errors re-queues the request with a boosted
 * priority, and drains the scheduler backlog. Only after that does it forward a success or a
 * non-retryable failure to the caller.
 */
package com.peldavik.task.throttle;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class RpcResponseHandler extends ResultHandler {
    final LocalRequest request;
    final ResultHandler delegate;
    final LocalRequestScheduler scheduler;

    RpcResponseHandler(LocalRequestScheduler scheduler, LocalRequest request,
            ResultHandler delegate) {
        this.scheduler = scheduler;
        this.request = request;
        this.delegate = delegate;
    }

    @Override
    public void handleResult(Object result) {
        request.markCompleted();
        scheduler.release(request);
        scheduler.drainBacklog();

        delegate.succeed(result);
    }

    public void onErrorResponse(RPC$RPCHeader$ErrorResponse error) {
        request.markCompleted();
        // Retryable means QUEUE_FULL, TIMEOUT, RETRY or EAGAIN; the caller hears nothing because
        // the request goes back to the backlog.
        if (LocalRequestScheduler.retryableErrorTypes.contains(error.getErrorType())
                || error.getPosixErrno() == RPC$POSIXErrno.POSIX_ERROR_EAGAIN) {
            scheduler.requeue(request);
            scheduler.drainBacklog();
            return;
        }

        scheduler.release(request);
        scheduler.drainBacklog();

        delegate.fail(error);
    }

    @Override
    public void handleError(Object error) {
        onErrorResponse((RPC$RPCHeader$ErrorResponse) error);
    }

}
