/*
 * Reports one remote replica's outcome to its QuorumOperation, keyed by that replica. Each report
 * gets a fresh OperationContext, as these handlers receive none.
 */
package com.peldavik.data.replication2;

import com.peldavik.common.common.ConfigHelper;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class ReplicaCallback extends ResultHandler {
    final ConfigHelper replica;
    final QuorumOperation operation;

    ReplicaCallback(QuorumOperation operation, ConfigHelper replica) {
        this.operation = operation;
        this.replica = replica;
    }

    @Override
    public void handleResult(Object result) {
        operation.onSuccess(replica, result, OperationContext.create());
    }

    public void handleError(RPC$RPCHeader$ErrorResponse error) {
        operation.onError(replica, error, OperationContext.create());
    }

    @Override
    public void handleFailure(Object result) {
        // The failure object is cast to an ErrorResponse; any other type raises ClassCastException
        // here.
        this.handleError((RPC$RPCHeader$ErrorResponse) result);
    }
}
