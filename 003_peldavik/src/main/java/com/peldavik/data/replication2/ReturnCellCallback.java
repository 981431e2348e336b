/*
 * Completes the CloseCallback's caller handle once a flease cell is returned: success passes the
 * result through, and a FleaseError becomes an RPC error carrying the error's text.
 */
package com.peldavik.data.replication2;

import com.peldavik.flease.core.FleaseError;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.rpc.RpcChecks;

class ReturnCellCallback extends ResultHandler<Void, FleaseError> {
    final CloseCallback owner;

    ReturnCellCallback(CloseCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Void result) {
        owner.callerHandle.succeed(result);
    }

    @Override
    public void onError(FleaseError error) {
        owner.callerHandle.fail(RpcChecks.error(
                "Open file flease cell could not be returned: " + error));
    }
}
