/*
 * Passes a replication state failure on to the wrapped reply callback as a plain error response.
 */
package com.peldavik.data.replication;

import com.peldavik.data.ReplyCallback;
import com.peldavik.foundation.async.ExecutionContext;

class DelegatingPrimaryCallback extends DelegatingCallback {
    final ReplicaSetUtil replicator;

    DelegatingPrimaryCallback(ReplicaSetUtil replicator, ReplyCallback downstream) {
        super(downstream);
        this.replicator = replicator;
    }

    @Override
    public void onStateFailed(ReplicationFailure f, ExecutionContext context) {
        // toErrorResponse turns the failure into an ErrorResponse, so the downstream callback sees
        // an ordinary error.
        delegate().replyError(f.toErrorResponse(), context);
    }
}
