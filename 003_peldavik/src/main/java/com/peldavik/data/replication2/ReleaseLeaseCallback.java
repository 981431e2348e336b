/*
 * Completes the LeaseAcquireListener's callback once a lease release finishes: success is reported
 * as false, and a FleaseError becomes an RPC error whose message carries the error's text.
 */
package com.peldavik.data.replication2;

import com.peldavik.flease.core.FleaseError;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.rpc.RpcChecks;

class ReleaseLeaseCallback extends ResultHandler<Void, FleaseError> {
    final LeaseAcquireListener owner;

    ReleaseLeaseCallback(LeaseAcquireListener owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Void result) {
        owner.callback.succeed(false);
    }

    @Override
    public void onError(FleaseError error) {
        owner.callback.fail(RpcChecks.error(
                "Open file flease cell could not be given up: " + error));
    }
}
