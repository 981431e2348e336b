/*
 * Queued replicateEcWithKey. The lock request goes to the four-argument PrimaryOperation
 * constructor, and executeLocally calls the handler with a null lock argument, the same call that
 * EcWithKeyCallback makes once a lock is granted.
 */
package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.lock.SetLockRequest;
import com.peldavik.foundation.concurrent.ResultHandler;

/** Queued form of replicateEcWithKey; its lock request is taken first by PrimaryOperation. */
class ReplicateEcWithKeyOperation extends PrimaryOperation {
    final EcReplicationHandler handler;
    final boolean softState;

    ReplicateEcWithKeyOperation(EcReplicationHandler owner, CapabilityRequest file,
            SetLockRequest lockRequest, ResultHandler callback, boolean softState) {
        super(owner, file, lockRequest, callback);
        this.handler = owner;
        this.softState = softState;
    }

    @Override
    void executeLocally() {
        handler.replicateEcWithKey(file, softState, null, getCallback(), getContext());
    }
}
