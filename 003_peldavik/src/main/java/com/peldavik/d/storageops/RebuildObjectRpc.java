/*
 * Wraps one RebuildObject request so that the base class can send it and send it again to the
 * services of a segment's devices. The constructor hands MultiTargetOperation the target list, the
 * file id key and a default response instance. sendRequest then routes each attempt through a
 * cached client.
 */
package com.peldavik.d.storageops;

import com.peldavik.common.clients.RemoteEcmClientFactory;
import com.peldavik.foundation.pbrpc.client.RpcCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.proto.REMOTEECMAINTENANCE$RebuildObjectRequest;
import com.peldavik.proto.REMOTEECMAINTENANCE$RebuildObjectResponse;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LocalRegistry;

import java.util.List;

/**
 * Sends RebuildObject through the RemoteEcmClientFactory to whichever of the targets
 * MultiTargetOperation reports as current. The file id, as a decimal string, is the object key.
 */
public class RebuildObjectRpc extends MultiTargetOperation {
    /**
     * The same request message goes out on every attempt, whichever target receives it.
     */
    private final REMOTEECMAINTENANCE$RebuildObjectRequest request;

    public RebuildObjectRpc(
            String serviceId,
            long id,
            int maxAttempts,
            List targets,
            REMOTEECMAINTENANCE$RebuildObjectRequest request,
            RemoteEcmClientFactory clientFactory, TaskExecutor executor, LocalRegistry localRegistry,
            RpcCallback callback, Operation options) {
        // An empty targets list makes the superclass throw IllegalArgumentException, so every
        // instance has at least one target.
        super(serviceId, id, maxAttempts, targets, Long.toString(request.getFileId()),
                clientFactory,
                executor, callback, REMOTEECMAINTENANCE$RebuildObjectResponse.getDefaultInstance(), localRegistry,
                options);
        this.request = request;
    }

    @Override
    protected void sendRequest(RpcControl control) {
        // Each call moves to the next target, so with targets A and B the first send goes to A, a
        // resend to B and a third to A. Each target's client is created once and reused.
        clientFactory.clientFor(currentTarget()).rebuildObject(request, control);
    }
}
