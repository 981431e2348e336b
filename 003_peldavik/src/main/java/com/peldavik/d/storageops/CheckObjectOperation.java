/*
 * Storage-device operation that sends a CheckObject request for one storage file, keyed by the
 * file id in decimal. It uses the storage retry options of BaseStorageOperation, so device I/O
 * errors and full devices are not retried.
 */
package com.peldavik.d.storageops;

import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.foundation.pbrpc.client.RpcCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT$CheckObjectRequest;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT$CheckObjectResponse;
import com.peldavik.proto.STORAGESERVICEMANAGEMENTServiceClient;

public class CheckObjectOperation extends BaseStorageOperation {
    private final STORAGESERVICEMANAGEMENT$CheckObjectRequest request;
    private final STORAGESERVICEMANAGEMENTServiceClient client;

    public CheckObjectOperation(String serviceId,
                                 long id,
                                 int maxAttempts,
                                 DeviceInfo deviceInfo,
                                 STORAGESERVICEMANAGEMENT$CheckObjectRequest request,
                                 STORAGESERVICEMANAGEMENTServiceClient client, TaskExecutor executor,
                                 LocalRegistry localRegistry, RpcCallback callback,
                                 Operation options) {
        // Replies are parsed against the CheckObjectResponse default instance.
        super(serviceId, id, maxAttempts, deviceInfo, Long.toString(request.getStorageFileId()), executor, callback,
                STORAGESERVICEMANAGEMENT$CheckObjectResponse.getDefaultInstance(), localRegistry, options);
        this.request = request;
        this.client = client;
    }

    @Override
    protected void sendRequest(RpcControl control) {
        client.checkObject(request, control);
    }

    /**
     * Replaces the inherited priority with a fixed -4 for every CheckObject request. How that
     * value ranks against other requests is decided in LimitedRequest.
     */
    @Override
    protected Integer priority() {
        return -4;
    }
}
