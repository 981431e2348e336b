package com.peldavik.metadata;

import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.throttle.LocalRequestScheduler;

/**
 * Scheduler request that runs one backend call of a request submitter and answers with its
 * result; a transaction abort is reported as overload.
 */
class BackendRequest extends LocalRequest {

    /** A backend call that yields the result. */
    interface Call {
        Object run() throws ErrorResponseException;
    }

    private final Call call;

    BackendRequest(String debugDesc, int priority, Operation op, Call call) {
        super(debugDesc, priority, op);
        this.call = call;
    }

    @Override
    public void execute(ResultHandler result) {
        try {
            result.succeed(call.run());
        } catch (ErrorResponseException e) {
            result.fail(e.getErrorResponse());
        } catch (TransactionAbortException e) {
            result.fail(LocalRequestScheduler.getOverloadResponse());
        }
    }
}
