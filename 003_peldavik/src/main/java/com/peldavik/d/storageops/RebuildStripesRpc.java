/*
 * Carries one RebuildStripes request for a file segment and sends it to one of the services able
 * to handle it. Construction passes the targets, key and response type up to MultiTargetOperation.
 * Each send asks the base class for the current target and its client.
 */
package com.peldavik.d.storageops;

import com.peldavik.common.clients.RemoteEcmClientFactory;
import com.peldavik.foundation.pbrpc.client.RpcCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.proto.REMOTEECMAINTENANCE$RebuildStripesRequest;
import com.peldavik.proto.REMOTEECMAINTENANCE$RebuildStripesResponse;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LocalRegistry;

import java.util.List;

/**
 * Sends RebuildStripes through the RemoteEcmClientFactory to whichever of the targets
 * MultiTargetOperation reports as current. The file id, as a decimal string, is the object key.
 */
public class RebuildStripesRpc extends MultiTargetOperation {
    /**
     * This message is fixed at construction and resent unchanged when an attempt is repeated on
     * another target.
     */
    private final REMOTEECMAINTENANCE$RebuildStripesRequest request;

    public RebuildStripesRpc(
            String serviceId,
            long id,
            int maxAttempts,
            List targets,
            REMOTEECMAINTENANCE$RebuildStripesRequest request,
            RemoteEcmClientFactory clientFactory, TaskExecutor executor, LocalRegistry localRegistry,
            RpcCallback callback, Operation options) {
        // The superclass copies the targets and rejects an empty list with
        // IllegalArgumentException before this constructor stores the request.
        super(serviceId, id, maxAttempts, targets, Long.toString(request.getFileId()),
                clientFactory,
                executor, callback, REMOTEECMAINTENANCE$RebuildStripesResponse.getDefaultInstance(), localRegistry,
                options);
        this.request = request;
    }

    @Override
    protected void sendRequest(RpcControl control) {
        // currentTarget rotates on every call: with three targets, sends one to four reach the
        // first, second, third and first again. Clients come from a per-target map filled on first
        // use.
        clientFactory.clientFor(currentTarget()).rebuildStripes(request, control);
    }
}
