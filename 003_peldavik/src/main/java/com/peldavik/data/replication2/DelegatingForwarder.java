/*
 * Forwards quorum failures to the wrapped response handler, reporting them through send with the
 * failure's result rather than as an error.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseHandler;
import com.peldavik.foundation.concurrent.OperationContext;

class DelegatingForwarder extends DelegatingCallback {
    final PrimaryReplicaHandler owner;

    DelegatingForwarder(PrimaryReplicaHandler owner, ResponseHandler next) {
        super(next);
        this.owner = owner;
    }

    @Override
    public void onFailure(QuorumError error, OperationContext context) {
        getDelegate().send(error.getResult(), context);
    }
}
