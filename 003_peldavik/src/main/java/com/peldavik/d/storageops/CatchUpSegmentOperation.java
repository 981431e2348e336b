/*
 * Sends a CatchUpSegment request for one file to a set of targets through MultiTargetOperation.
 * The operation is keyed by the file id as a decimal string.
 */
package com.peldavik.d.storageops;

import com.peldavik.common.clients.RemoteEcmClientFactory;
import com.peldavik.foundation.pbrpc.client.RpcCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.proto.REMOTEECMAINTENANCE$CatchUpSegmentRequest;
import com.peldavik.proto.REMOTEECMAINTENANCE$CatchUpSegmentResponse;

import java.util.List;

public class CatchUpSegmentOperation extends MultiTargetOperation {
    private final REMOTEECMAINTENANCE$CatchUpSegmentRequest request;

    public CatchUpSegmentOperation(
            String serviceId,
            long id,
            int maxAttempts,
            List targets,
            REMOTEECMAINTENANCE$CatchUpSegmentRequest request,
            RemoteEcmClientFactory clientFactory, TaskExecutor executor, LocalRegistry localRegistry,
            RpcCallback callback, Operation options) {
        // The response is parsed against the CatchUpSegmentResponse default instance.
        super(serviceId, id, maxAttempts, targets, Long.toString(request.getFileId()),
                clientFactory,
                executor, callback, REMOTEECMAINTENANCE$CatchUpSegmentResponse.getDefaultInstance(), localRegistry,
                options);
        this.request = request;
    }

    @Override
    protected void sendRequest(RpcControl control) {
        // A client is looked up on every send, so each send goes to whatever target
        // currentTarget() returns at that moment.
        clientFactory.clientFor(currentTarget()).catchUpSegment(request, control);
    }
}
