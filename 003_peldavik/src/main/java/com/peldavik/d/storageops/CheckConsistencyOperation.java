/*
 * Multi-target operation that sends a CheckConsistency request for one file. It is keyed by the
 * file id in decimal and parses replies as CheckConsistencyResponse.
 */
package com.peldavik.d.storageops;

import com.peldavik.common.clients.RemoteEcmClientFactory;
import com.peldavik.foundation.pbrpc.client.RpcCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.proto.REMOTEECMAINTENANCE$CheckConsistencyRequest;
import com.peldavik.proto.REMOTEECMAINTENANCE$CheckConsistencyResponse;

import java.util.List;

public class CheckConsistencyOperation extends MultiTargetOperation  {
    private final REMOTEECMAINTENANCE$CheckConsistencyRequest request;

    public CheckConsistencyOperation(
            String serviceId,
            long id,
            int maxAttempts,
            List targets,
            REMOTEECMAINTENANCE$CheckConsistencyRequest request,
            RemoteEcmClientFactory clientFactory,
            TaskExecutor executor,
            LocalRegistry localRegistry,
            RpcCallback callback, Operation options) {
        // The targets, client factory, executor and local registry are handed to the base class;
        // only the request is kept here.
        super(serviceId, id, maxAttempts, targets, Long.toString(request.getFileId()),
                clientFactory,
                executor, callback,
                REMOTEECMAINTENANCE$CheckConsistencyResponse.getDefaultInstance(), localRegistry,
                options);
        this.request = request;
    }

    @Override
    protected void sendRequest(RpcControl control) {
        // The client comes from clientFactory for currentTarget() at send time rather than from a
        // fixed field, so the request follows the target selection of MultiTargetOperation.
        clientFactory.clientFor(currentTarget()).checkConsistency(request, control);
    }
}
