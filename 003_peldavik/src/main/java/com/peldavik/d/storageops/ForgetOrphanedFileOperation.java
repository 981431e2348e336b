/*
 * Throttled request that sends ForgetOrphanedFile through the management client to an explicit
 * MaintenanceEndpoint, with no device info. It is keyed by the file or directory id in decimal.
 */
package com.peldavik.d.storageops;

import com.peldavik.common.common.MaintenanceEndpoint;
import com.peldavik.foundation.pbrpc.client.RpcCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LimitedRequest;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.proto.MRCMANAGEMENT$ForgetOrphanedFileRequest;
import com.peldavik.proto.MRCMANAGEMENT$ForgetOrphanedFileResponse;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;

public class ForgetOrphanedFileOperation extends LimitedRequest {
    private final MRCMANAGEMENT$ForgetOrphanedFileRequest request;
    private final MRCMANAGEMENTServiceClient client;

    public ForgetOrphanedFileOperation(
            String serviceId,
            long id,
            int maxAttempts,
            MaintenanceEndpoint target,
            MRCMANAGEMENT$ForgetOrphanedFileRequest request,
            MRCMANAGEMENTServiceClient client, TaskExecutor executor,
            LocalRegistry localRegistry, RpcCallback callback,
            Operation options) {
        // Because this class extends LimitedRequest directly, it uses that class's retry options
        // rather than the storage-device set. Replies are parsed as ForgetOrphanedFileResponse.
        super(serviceId, id, maxAttempts, target, null, Long.toString(request.getFileOrDirectoryId()), executor, callback,
                MRCMANAGEMENT$ForgetOrphanedFileResponse.getDefaultInstance(), localRegistry, options);
        this.request = request;
        this.client = client;
    }

    @Override
    protected void sendRequest(RpcControl control) {
        client.forgetOrphanedFile(request, control);
    }
}
