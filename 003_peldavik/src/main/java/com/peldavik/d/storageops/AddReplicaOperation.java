/*
 * Sends an AddReplica request through the management client as a throttled LimitedRequest. The
 * request goes to an explicit MaintenanceEndpoint rather than a storage device, so the device slot
 * is null. The operation is keyed by the request's global file id.
 */
package com.peldavik.d.storageops;

import com.peldavik.common.common.MaintenanceEndpoint;
import com.peldavik.foundation.pbrpc.client.RpcCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LimitedRequest;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.proto.MRCMANAGEMENT$AddReplicaRequest;
import com.peldavik.proto.MRCMANAGEMENT$AddReplicaResponse;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;

public class AddReplicaOperation extends LimitedRequest {
    private final MRCMANAGEMENT$AddReplicaRequest request;
    private final MRCMANAGEMENTServiceClient client;

    public AddReplicaOperation(
            String serviceId,
            long id,
            int maxAttempts,
            MaintenanceEndpoint target,
            MRCMANAGEMENT$AddReplicaRequest request,
            MRCMANAGEMENTServiceClient client,
            TaskExecutor executor,
            LocalRegistry localRegistry,
            RpcCallback callback, Operation options) {
        // The response is parsed against the AddReplicaResponse default instance. Retry options
        // are whatever LimitedRequest provides, since this class does not extend
        // BaseStorageOperation.
        super(serviceId, id, maxAttempts, target, null, request.getGlobalFileId(), executor, callback,
                MRCMANAGEMENT$AddReplicaResponse.getDefaultInstance(), localRegistry, options);
        this.request = request;
        this.client = client;
    }

    @Override
    protected void sendRequest(RpcControl control) {
        client.addReplica(request, control);
    }
}
