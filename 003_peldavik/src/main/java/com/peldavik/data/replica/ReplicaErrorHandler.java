/*
 * Result handler for queued replication retries. Successes pass straight to the caller's handler.
 * On error, the operation's local device error replaces the reported error when one is recorded.
 * The operation field is linked by PrimaryRetryOperation's constructor.
 */
package com.peldavik.data.replica;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class ReplicaErrorHandler extends ResultHandler {

    final ReplicationHandler owner;
    final ResultHandler delegate;

    /**
     * Set after construction by PrimaryRetryOperation; failWithError dereferences it.
     */
    ReplicationOperation operation;

    ReplicaErrorHandler(ReplicationHandler handler, ResultHandler delegate) {
        owner = handler;
        this.delegate = delegate;
    }

    public void completeVoid(Void result) {
        delegate.succeed(result);
    }

    /**
     * For example, if the reported error is RETRY but the operation's replica state holds a local
     * DEVICE_FULL error, the delegate fails with that local error. With a null replica state, the
     * reported error is passed on.
     */
    public void failWithError(RPC$RPCHeader$ErrorResponse error) {
        // Local device errors take precedence over the reported error.
        if (operation.getReplicaState() != null &&
                (operation.getReplicaState().isLocalError(RPC$ErrorType.DEVICE_IO_ERROR) ||
                        operation.getReplicaState().isLocalError(RPC$ErrorType.DEVICE_FULL))) {
            delegate.fail(operation.getReplicaState().getLocalError());
        } else {
            delegate.fail(error);
        }
    }

    @Override
    public void handleResult(Object result) {
        completeVoid((Void) result);
    }

    @Override
    public void handleError(Object error) {
        failWithError((RPC$RPCHeader$ErrorResponse) error);
    }
}
