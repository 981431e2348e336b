/*
 * Throttled registry request that lists storage devices. DeviceRegistryClient.getDataDevices
 * issues it with a DATA_DEVICE filter.
 */
package com.peldavik.d.storageops;

import com.peldavik.foundation.pbrpc.client.RpcCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LimitedRequest;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.proto.DIRREGISTRY$GetStorageDevicesRequest;
import com.peldavik.proto.DIRREGISTRY$GetStorageDevicesResponse;
import com.peldavik.proto.DIRREGISTRYServiceClient;

public class GetStorageDevicesOperation extends LimitedRequest {
    private final DIRREGISTRY$GetStorageDevicesRequest request;
    private final DIRREGISTRYServiceClient client;

    public GetStorageDevicesOperation(
            String serviceId,
            long id,
            int maxAttempts,
            DIRREGISTRY$GetStorageDevicesRequest request,
            DIRREGISTRYServiceClient client, TaskExecutor executor,
            LocalRegistry localRegistry, RpcCallback callback,
            Operation options) {
        // Target, device info and object id are all null because the query is not bound to one
        // endpoint, device or file. Only the registry client it is sent through decides where it
        // goes.
        super(serviceId, id, maxAttempts, null, null, null, executor, callback,
                DIRREGISTRY$GetStorageDevicesResponse.getDefaultInstance(), localRegistry, options);
        this.request = request;
        this.client = client;
    }

    @Override
    protected void sendRequest(RpcControl control) {
        client.getStorageDevices(request, control);
    }
}
