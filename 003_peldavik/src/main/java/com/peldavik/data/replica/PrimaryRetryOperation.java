/*
 * Queued form of ReplicationHandler.replicate; when run, it calls forwardReplicate with the
 * prepared replica and context.
 */
package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;

class PrimaryRetryOperation extends RetryableOperation {

    final ReplicationHandler owner;

    PrimaryRetryOperation(ReplicationHandler handler, CapabilityRequest file, ReplicaErrorHandler callback) {
        super(handler, file, callback);
        owner = handler;

        // ReplicaErrorHandler.failWithError reads this link, so it is set in the constructor.
        callback.operation = this;
    }

    @Override
    void executeLocally() {
        owner.forwardReplicate(getReplica(), file, getCallback(), getContext());
    }
}
