/*
 * Adapts the pipeline's outcome to the caller's ResultHandler. A result object is cast to
 * LogSequenceNumber and reported to the delegate as success with null, dropping the position. An
 * error object is cast to an RPC error response and passed to delegate.fail; any other type makes
 * the cast throw ClassCastException.
 */
package com.peldavik.mirror.subscription;

import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class SubscriptionCallback extends ResultHandler {
    final ResultHandler delegate;
    final MirrorSubscription subscription;

    SubscriptionCallback(MirrorSubscription subscription,
                         ResultHandler delegate) {
        this.subscription = subscription;
        this.delegate = delegate;
    }

    public void onSuccess(LogSequenceNumber position) {
        delegate.succeed(null);
    }

    public void onError(RPC$RPCHeader$ErrorResponse error) {
        delegate.fail(error);
    }

    @Override
    public void handleResult(Object result) {
        onSuccess((LogSequenceNumber) result);
    }

    @Override
    public void accept(Object error) {
        onError((RPC$RPCHeader$ErrorResponse) error);
    }

}
