package com.peldavik.maintenance.storageops;

import com.peldavik.foundation.pbrpc.client.RpcCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.proto.DIRVOLUMES$GetVolumesRequest;
import com.peldavik.proto.DIRVOLUMES$GetVolumesResponse;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LimitedRequest;
import com.peldavik.task.throttle.LocalRegistry;

/**
 * Looks volumes up in the registry for a maintenance task. Like GetStorageDevicesOperation it has
 * no target, device or object key; the given client decides which registry is asked.
 */
public class GetVolumesOperation extends LimitedRequest {
    private final DIRVOLUMES$GetVolumesRequest request;
    private final DIRVOLUMESServiceClient client;

    public GetVolumesOperation(String serviceId, long id, int maxAttempts, DIRVOLUMES$GetVolumesRequest request,
            DIRVOLUMESServiceClient client, TaskExecutor executor, LocalRegistry localRegistry,
            RpcCallback callback, Operation options) {
        super(serviceId, id, maxAttempts, null, null, null, executor, callback,
                DIRVOLUMES$GetVolumesResponse.getDefaultInstance(), localRegistry, options);
        this.request = request;
        this.client = client;
    }

    @Override
    protected void sendRequest(RpcControl control) {
        client.getVolumes(request, control);
    }
}
