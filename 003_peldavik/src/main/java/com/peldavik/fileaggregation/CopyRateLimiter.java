package com.peldavik.fileaggregation;

import com.peldavik.common.capability.CapabilityIssuer;
import com.peldavik.common.clients.StorageClientFactory;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.d.storageops.DeleteFileOperation;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.pbrpc.client.RpcCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.maintenance.progress.IdSource;
import com.peldavik.placement.enforce.ReplicaStripe;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.FILEDATAMODEL$Segment;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.STORAGESERVICE$StorageServiceRequest;
import com.peldavik.proto.STORAGESERVICE$StorageServiceRequest$Builder;
import com.peldavik.proto.STORAGESERVICE$StorageServiceResponse;
import com.peldavik.proto.STORAGESERVICE$SyncFileRequest;
import com.peldavik.proto.STORAGESERVICEServiceClient;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.task.throttle.LimitedRequest;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.task.throttle.RequestLimiter;
import com.peldavik.task.operation.Operation;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The storage client of one task: requests on every replica of a file, sent through the task's
 * request limiter. Each call completes its handler once with a {@link BatchResult} of the
 * replicas; devices that are unknown or unavailable count as failed with
 * {@link #TARGET_UNAVAILABLE_ERROR}.
 */
public class CopyRateLimiter {
    public static final IOException TARGET_UNAVAILABLE_ERROR = new IOException("Target device is not available.");

    private final String taskId;
    private final int maxAttempts;
    private final IdSource idSource;
    private final StorageClientFactory clientFactory;
    private final DeviceRegistry devices;
    private final CapabilityIssuer capabilityIssuer;
    private final RequestLimiter limiter;
    private final TaskExecutor executor;

    public CopyRateLimiter(String taskId, int maxAttempts, IdSource idSource, StorageClientFactory clientFactory,
            DeviceRegistry devices, CapabilityIssuer capabilityIssuer, RequestLimiter limiter, TaskExecutor executor) {
        this.taskId = taskId;
        this.maxAttempts = maxAttempts;
        this.idSource = idSource;
        this.clientFactory = clientFactory;
        this.devices = devices;
        this.capabilityIssuer = capabilityIssuer;
        this.limiter = limiter;
        this.executor = executor;
    }

    /**
     * Deletes the data of the file on all its replicas.
     *
     * @param skipUnavailable if set, replicas on unavailable devices are not asked and count as
     *                        failed; otherwise the request waits for them
     */
    public void deleteFileData(FILEDATAMODEL$FileStorageDescriptor file, LocalRegistry registry,
            boolean skipUnavailable, ResultHandler callback) {
        send(file, replicaDevices(file), registry, skipUnavailable, false, callback);
    }

    /**
     * Brings every replica named in the descriptor in line with the file: each replica syncs its
     * data from the others.
     *
     * @param skipDrainDevices if set, replicas on devices being drained are left alone
     */
    public void copy(FILEDATAMODEL$FileStorageDescriptor file, LocalRegistry registry, boolean skipDrainDevices,
            ResultHandler callback) {
        send(file, replicaDevices(file), registry, skipDrainDevices, true, callback);
    }

    /**
     * Has the replicas of a stripe placed before its replica set changes: every device that keeps
     * its replica syncs the stripe's data from the others. The handler gets the BatchResult once
     * all are in sync, or an IO_ERROR naming the first replica that could not be synced.
     */
    public void placeReplica(FILEDATAMODEL$FileStorageDescriptor file, ReplicaStripe stripe,
            FILEDATAMODEL$ReplicaSet replicaSet, Collection<Long> keepDeviceIds, LocalRegistry registry,
            ResultHandler callback) {
        Set<Long> deviceIds = new LinkedHashSet<>(keepDeviceIds);
        deviceIds.retainAll(replicaSet.getDeviceIdList());
        send(file, deviceIds, registry, true, true, new ResultHandler<BatchResult, Object>() {
            @Override
            public void onSuccess(BatchResult result) {
                if (result.getFailureCount() == 0) {
                    callback.succeed(result);
                } else {
                    callback.fail(RpcChecks.getErrorResponse(RPC$ErrorType.IO_ERROR,
                            "Could not place replica of stripe %d of %s:%d on %s: %s", stripe.getStripeId(),
                            stripe.getVolumeId(), stripe.getFileId(), result.getFailedItems().get(0),
                            result.getErrors().get(0).getMessage()));
                }
            }

            @Override
            public void onFailure(Object error) {
                callback.fail(error);
            }

            @Override
            public void cancel() {
                callback.cancel();
            }
        });
    }

    private void send(FILEDATAMODEL$FileStorageDescriptor file, Set<Long> deviceIds, LocalRegistry registry,
            boolean skip, boolean sync, ResultHandler callback) {
        if (!executor.isEnabled(taskId)) {
            callback.cancel();
            return;
        }
        RequestBatch batch = new RequestBatch(deviceIds.size(), callback);
        String gfid = file.getAccessCapability().getGlobalFileId();
        for (long deviceId : deviceIds) {
            ConfigHelper ref = new ConfigHelper(deviceId, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE);
            DeviceInfo device = devices.getDevice(deviceId);
            if (device == null || device.getEndpoint().isEmpty() || device.isDecommissioned()
                    || (skip && (sync ? device.isLeaving() : !device.isAvailable()))) {
                batch.recordFailure(ref);
                continue;
            }
            STORAGESERVICE$StorageServiceRequest$Builder request = STORAGESERVICE$StorageServiceRequest.newBuilder()
                    .setStorageFileId(gfid)
                    .setDeviceId(deviceId)
                    .setAccessCapability(file.getAccessCapability());
            STORAGESERVICEServiceClient client =
                    clientFactory.createStorageServiceClientFor(device.getEndpoint(), RetryOptions$RetryBehavior.INFINITELY);
            if (sync) {
                request.setSyncFileRequest(STORAGESERVICE$SyncFileRequest.getDefaultInstance());
                limiter.admit(new SyncFileOperation(taskId, limiter.nextRequestId(), maxAttempts, device,
                        request.build(), client, executor, registry,
                        control -> batch.handleResponse(ref, control),
                        idSource.create("SYNC_FILE", gfid, device.getEndpoint().toString())));
            } else {
                limiter.admit(new DeleteFileOperation(taskId, limiter.nextRequestId(), maxAttempts, device,
                        request.build(), client, executor, registry, control -> batch.handleResponse(ref, control),
                        idSource.create("DELETE_FILE", gfid, device.getEndpoint().toString())));
            }
        }
    }

    private static Set<Long> replicaDevices(FILEDATAMODEL$FileStorageDescriptor file) {
        Set<Long> ids = new LinkedHashSet<>();
        for (FILEDATAMODEL$Segment segment : file.getFileLayout().getSegmentList()) {
            for (FILEDATAMODEL$ReplicaSet stripe : segment.getStripeList()) {
                ids.addAll(stripe.getDeviceIdList());
            }
        }
        return ids;
    }

    @Override
    public String toString() {
        return "storage requests of " + taskId + ": " + limiter;
    }

    /** Asks one replica to sync its data of the file from the other replicas. */
    private static final class SyncFileOperation extends LimitedRequest {
        private final STORAGESERVICE$StorageServiceRequest request;
        private final STORAGESERVICEServiceClient client;

        SyncFileOperation(String taskId, long id, int maxAttempts, DeviceInfo device,
                STORAGESERVICE$StorageServiceRequest request, STORAGESERVICEServiceClient client,
                TaskExecutor executor, LocalRegistry registry, RpcCallback callback, Operation op) {
            super(taskId, id, maxAttempts, null, device, request.getStorageFileId(), executor,
                    callback, STORAGESERVICE$StorageServiceResponse.getDefaultInstance(), registry, op);
            this.request = request;
            this.client = client;
        }

        @Override
        protected void sendRequest(RpcControl control) {
            client.execute(request, control);
        }
    }
}
