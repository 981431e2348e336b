/*
 * Forwards an RPC response to the wrapped listener; its enabled check comes from the
 * EnabledTaskRunnable that executeIfEnabled wraps it in.
 */
package com.peldavik.maintenance;

import com.peldavik.foundation.pbrpc.client.RpcControl;

class GuardedRpcRunnable implements Runnable {

    final GuardedRpcCallback owner;
    final RpcControl control;

    GuardedRpcRunnable(GuardedRpcCallback owner, RpcControl control) {
        this.owner = owner;
        this.control = control;
    }

    @Override
    public void run() {
        owner.delegate.onResponse(control);
    }
}
