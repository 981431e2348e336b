/*
 * Passes an RPC completion on to a ResultHandler. The value from control.get() goes to succeed,
 * and any exception thrown in the try block is converted by RpcChecks.toErrorResponse and goes to
 * fail.
 */
package com.peldavik.maintenance;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcListener;
import com.peldavik.rpc.RpcChecks;

/**
 * Hands the response of a remote EC operation to the result handler, or its error.
 */
class ResultHandlerCallback implements RpcListener {
    final RemoteEcRequestDispatcher owner;
    final ResultHandler result;

    ResultHandlerCallback(RemoteEcRequestDispatcher owner, ResultHandler result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void onResponse(RpcControl control) {
        try {
            result.succeed(control.get());
        } catch (Exception e) {
            result.fail(RpcChecks.toErrorResponse(e));
        }
    }
}
