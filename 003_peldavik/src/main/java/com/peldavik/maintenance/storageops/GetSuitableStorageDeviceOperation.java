package com.peldavik.maintenance.storageops;

import com.peldavik.common.common.MaintenanceEndpoint;
import com.peldavik.foundation.pbrpc.client.RpcCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.proto.MRCMANAGEMENT$GetSuitableStorageDeviceRequest;
import com.peldavik.proto.MRCMANAGEMENT$GetSuitableStorageDeviceResponse;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LimitedRequest;
import com.peldavik.task.throttle.LocalRegistry;

/**
 * Asks the metadata service of a volume for a device to move a replica to. Like AddReplicaOperation
 * it goes to a metadata endpoint and is keyed by the request's global file id.
 */
public class GetSuitableStorageDeviceOperation extends LimitedRequest {
    private final MRCMANAGEMENT$GetSuitableStorageDeviceRequest request;
    private final MRCMANAGEMENTServiceClient client;

    public GetSuitableStorageDeviceOperation(String serviceId, long id, int maxAttempts, MaintenanceEndpoint target,
            MRCMANAGEMENT$GetSuitableStorageDeviceRequest request, MRCMANAGEMENTServiceClient client,
            TaskExecutor executor, LocalRegistry localRegistry, RpcCallback callback, Operation options) {
        super(serviceId, id, maxAttempts, target, null, request.getGlobalFileId(), executor, callback,
                MRCMANAGEMENT$GetSuitableStorageDeviceResponse.getDefaultInstance(), localRegistry, options);
        this.request = request;
        this.client = client;
    }

    @Override
    protected void sendRequest(RpcControl control) {
        client.getSuitableStorageDevice(request, control);
    }
}
