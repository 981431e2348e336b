/*
 * Counts down the answers to a request sent to several replicas. When the last answer arrives, it
 * passes the collected per-replica errors to the WriteHandler in one call.
 */
package com.peldavik.data.replication2;

import com.peldavik.common.common.ConfigHelper;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * The callbacks of a request sent to each of a number of replicas: once all have answered, the
 * handler gets the errors of those that failed.
 */
public class ReplicaCallbackFactory {
    private final WriteHandler handler;
    private final ErrorResponseMap errors;
    private int pending;

    public ReplicaCallbackFactory(int replicaCount, WriteHandler handler) {
        this.handler = handler;
        // Must equal the number of forReplica handlers that will answer, each exactly once. With 0
        // the handler is never completed, because the first answer drives pending negative.
        this.pending = replicaCount;
        this.errors = new ErrorResponseMap(replicaCount);
    }

    public ResultHandler forReplica(ConfigHelper replica) {
        return new ResultHandler<Object, RPC$RPCHeader$ErrorResponse>() {
            @Override
            public void onSuccess(Object result) {
                answered();
            }

            @Override
            public void onFailure(RPC$RPCHeader$ErrorResponse error) {
                synchronized (ReplicaCallbackFactory.this) {
                    errors.put(replica, error);
                }
                answered();
            }
        };
    }

    private void answered() {
        boolean last;
        synchronized (this) {
            last = --pending == 0;
        }
        if (last) {
            // Runs outside the lock on the last answer's thread; every put happened under the same
            // lock before its decrement, so all errors are visible. Example: 3 replicas with one
            // failing give one entry after the third answer.
            handler.complete(errors, OperationContext.empty());
        }
    }
}
