package com.peldavik.metadata.asyncreplication;

import com.peldavik.common.common.ServiceUuid;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcResponseListener;
import com.peldavik.proto.COPYWORKER$StartCopyResponse;

/**
 * Handles the copyworker's answer to a copy job start: a result that came with the answer is
 * applied at once (later progress is polled); a failed start is retried after a backoff.
 */
class StartCopyCallback implements RpcResponseListener {

    final AsyncDispatcher owner;
    final CopyTask task;
    final ServiceUuid worker;

    StartCopyCallback(AsyncDispatcher owner, CopyTask task, ServiceUuid worker) {
        this.owner = owner;
        this.task = task;
        this.worker = worker;
    }

    @Override
    public void onResponse(RpcControl control) {
        try {
            COPYWORKER$StartCopyResponse response = (COPYWORKER$StartCopyResponse) control.get();
            if (response.hasCopyResult()) {
                owner.onCopyJobResult(task, response.getCopyResult(), worker);
            }
        } catch (Exception e) {
            Logging.logMessage(Logging.LEVEL_WARN, owner, "Could not start copy job %s on copyworker %s: %s; will retry",
                    task.copyId, worker, e);
            owner.requeue(task);
        }
    }
}
