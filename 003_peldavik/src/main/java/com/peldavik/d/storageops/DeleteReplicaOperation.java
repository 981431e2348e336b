/*
 * Storage-device operation that sends a DeleteReplica request for one storage file. It is keyed by
 * the file id in decimal and parses replies as DeleteReplicaResponse.
 */
package com.peldavik.d.storageops;

import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.foundation.pbrpc.client.RpcCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT$DeleteReplicaRequest;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT$DeleteReplicaResponse;
import com.peldavik.proto.STORAGESERVICEMANAGEMENTServiceClient;

public class DeleteReplicaOperation extends BaseStorageOperation {
    private final STORAGESERVICEMANAGEMENT$DeleteReplicaRequest request;
    private final STORAGESERVICEMANAGEMENTServiceClient client;

    public DeleteReplicaOperation(
            String serviceId,
            long id,
            int maxAttempts,
            DeviceInfo deviceSource,
            STORAGESERVICEMANAGEMENT$DeleteReplicaRequest request,
            STORAGESERVICEMANAGEMENTServiceClient client, TaskExecutor executor,
            LocalRegistry localRegistry, RpcCallback callback,
            Operation options) {
        // Keeps the BaseStorageOperation retry options: errors in the default retryable set other
        // than device I/O errors and full devices are retried infinitely. Unlike in
        // DeleteFileOperation, unavailable devices stay retryable.
        super(serviceId, id, maxAttempts, deviceSource, Long.toString(request.getStorageFileId()), executor, callback,
                STORAGESERVICEMANAGEMENT$DeleteReplicaResponse.getDefaultInstance(),
                localRegistry, options);
        this.request = request;
        this.client = client;
    }

    @Override
    protected void sendRequest(RpcControl control) {
        client.deleteReplica(request, control);
    }
}
