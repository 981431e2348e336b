/*
 * Wraps the caller's handler for a collection replication that was queued as a
 * CollectionReplicationOperation. A quorum failure is converted to its error response and sent
 * through the delegate's error path under the same context. Other outcomes are left to
 * DelegatingCallback.
 */
package com.peldavik.data.replica;

import com.peldavik.data.replication2.DelegatingCallback;
import com.peldavik.data.replication2.QuorumError;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;

class CollectionForwardingCallback extends DelegatingCallback {

    final CollectionReplicationOperation operation;

    CollectionForwardingCallback(CollectionReplicationOperation operation, ResultHandler wrappedHandler) {
        super(wrappedHandler);
        this.operation = operation;
    }

    @Override
    public void onFailure(QuorumError error, OperationContext context) {
        // The same as ForwardingCallback: a failed quorum goes to the delegate's error path.
        getDelegate().sendError(error.getErrorResponse(), context);
    }
}
