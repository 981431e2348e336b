/*
 * Resumes replicateEcWithKey after the lock request has been granted. Only deliver is overridden:
 * it ignores the granted response and calls the owner again, passing null where a lock request
 * would go.
 */
package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.replication2.DelegatingCallback;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;

/** Continues replicateEcWithKey once its lock request was granted. */
class EcWithKeyCallback extends DelegatingCallback {
    final EcReplicationHandler owner;
    final CapabilityRequest file;
    /**
     * Duplicates the handler given to the superclass so that deliver can pass the caller's handler
     * to the resumed call.
     */
    final ResultHandler callback;
    final boolean softState;

    EcWithKeyCallback(EcReplicationHandler owner, CapabilityRequest file, ResultHandler callback,
            boolean softState) {
        super(callback);
        this.owner = owner;
        this.file = file;
        this.callback = callback;
        this.softState = softState;
    }

    @Override
    public void deliver(Object response, OperationContext ctx) {
        // The lock step's response is not forwarded; the resumed call gets the caller's callback
        // together with this call's context.
        owner.replicateEcWithKey(file, softState, null, callback, ctx);
    }
}
