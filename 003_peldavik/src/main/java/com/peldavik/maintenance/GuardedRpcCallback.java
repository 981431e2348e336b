/*
 * Wraps an RPC listener so a response reaches the delegate, through GuardedRpcRunnable on the
 * owning executor, only while the task id is enabled; otherwise, or on rejection, it is dropped
 * silently.
 */
package com.peldavik.maintenance;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcListener;

class GuardedRpcCallback implements RpcListener {

    final TaskExecutor owner;
    final String taskId;
    final RpcListener delegate;

    GuardedRpcCallback(TaskExecutor owner, String taskId, RpcListener delegate) {
        this.owner = owner;
        this.taskId = taskId;
        this.delegate = delegate;
    }

    @Override
    public void onResponse(RpcControl control) {
        owner.executeIfEnabled(taskId, new GuardedRpcRunnable(this, control));
    }
}
