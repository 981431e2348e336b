/*
 * Storage-device operation that sends a DeleteFile request through the storage service client,
 * keyed by the request's storage file id, which is already a string. It narrows
 * BaseStorageOperation's retry set once more. As a result, device I/O errors, full devices and
 * unavailable devices all end the operation without a retry.
 */
package com.peldavik.d.storageops;

import com.google.common.collect.Sets;
import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.foundation.pbrpc.client.RpcCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.STORAGESERVICE$StorageServiceRequest;
import com.peldavik.proto.STORAGESERVICE$StorageServiceResponse;
import com.peldavik.proto.STORAGESERVICEServiceClient;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RetryOptions$RetryBehavior;

import java.util.EnumSet;
import java.util.Set;

public class DeleteFileOperation extends BaseStorageOperation {
    private final STORAGESERVICE$StorageServiceRequest request;
    private final STORAGESERVICEServiceClient client;

    public DeleteFileOperation(
            String serviceId,
            long id,
            int maxAttempts,
            DeviceInfo deviceSource,
            STORAGESERVICE$StorageServiceRequest request,
            STORAGESERVICEServiceClient client, TaskExecutor executor,
            LocalRegistry localRegistry, RpcCallback callback,
            Operation options) {
        super(serviceId, id, maxAttempts,
                deviceSource, request.getStorageFileId(), executor, callback,
                STORAGESERVICE$StorageServiceResponse.getDefaultInstance(),
                localRegistry, options);
        this.request = request;
        this.client = client;
    }

    /**
     * Shared by every DeleteFileOperation. It is built once at class initialization, after
     * BaseStorageOperation's statics, so retryableErrors is already set.
     */
    private final static RetryOptions retryOptions;
    static {
        final Set<RPC$ErrorType> retriedErrors = Sets.difference(retryableErrors,
                EnumSet.of(RPC$ErrorType.DEVICE_NOT_AVAILABLE));
        retryOptions = new RetryOptions(retriedErrors, null, null, RetryOptions$RetryBehavior.INFINITELY);

        // Confirms that DEVICE_NOT_AVAILABLE was retryable and not marked non-retryable, so the
        // subtraction above really turns its retry off. This is checked only with assertions
        // enabled.
        assert retryableErrors.contains(RPC$ErrorType.DEVICE_NOT_AVAILABLE);
        assert !nonRetryableErrors.contains(RPC$ErrorType.DEVICE_NOT_AVAILABLE);
    }

    /*
     * Switch off retries for unavailable devices.
     */
    @Override
    protected RetryOptions retryOptions() {
        return retryOptions;
    }

    @Override
    protected void sendRequest(RpcControl control) {
        client.deleteFile(request, control);
    }
}
