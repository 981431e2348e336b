/*
 * Handler that ReplicationHandler.replicateCollection uses when the primary replica is ready. A
 * quorum failure becomes its error response and goes through the delegate's sendError under the
 * same context; other outcomes are left to DelegatingCallback.
 */
package com.peldavik.data.replica;

import com.peldavik.data.replication2.DelegatingCallback;
import com.peldavik.data.replication2.QuorumError;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;

class ForwardingCallback extends DelegatingCallback {

    final ReplicationHandler owner;

    ForwardingCallback(ReplicationHandler replicator, ResultHandler wrappedHandler) {
        super(wrappedHandler);
        this.owner = replicator;
    }

    @Override
    public void onFailure(QuorumError error, OperationContext context) {
        getDelegate().sendError(error.getErrorResponse(), context);
    }

}
