package com.peldavik.fileaggregation;

import com.peldavik.common.GlobalFileIdBytes;
import com.peldavik.common.capability.CapabilityIssuer;
import com.peldavik.common.clients.StorageClientFactory;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.common.placement.ConfigurationDefaults;
import com.peldavik.d.storageops.DeleteFileOperation;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.pbrpc.client.RpcCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.RemoteEcRequestDispatcher;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.maintenance.progress.IdSource;
import com.peldavik.placement.enforce.ReplicaStripe;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat$Extensions;
import com.peldavik.proto.FILEDATAMODEL$PersistentFormat;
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
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The storage client of one task: requests on every replica of a file, sent through the task's
 * request limiter. Each call completes its handler once with a {@link BatchResult} of the
 * replicas; devices that are unknown or unavailable count as failed with
 * {@link #TARGET_UNAVAILABLE_ERROR}. A request names a segment's data on a device: its storage id
 * {@code <global file id>#<segment offset>}, the segment's on-disk format and its stripe's replica set.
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
    /** Fills the replicas of a stripe from the others (the data service's catch-up of a segment). */
    private final RemoteEcRequestDispatcher fillDispatcher;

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
        this.fillDispatcher = new RemoteEcRequestDispatcher(taskId, maxAttempts, idSource, clientFactory, devices,
                limiter, executor);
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

    /** Deletes the data of the file on those of its replicas that are on the given devices. */
    public void deleteFileData(FILEDATAMODEL$FileStorageDescriptor file, Collection<Long> deviceIds,
            LocalRegistry registry, boolean skipUnavailable, ResultHandler callback) {
        send(file, new LinkedHashSet<>(deviceIds), registry, skipUnavailable, false, callback);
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

    /** As {@link #copy}, on those of the file's replicas that are on the given devices. */
    public void copy(FILEDATAMODEL$FileStorageDescriptor file, Collection<Long> deviceIds, LocalRegistry registry,
            boolean skipDrainDevices, ResultHandler callback) {
        send(file, new LinkedHashSet<>(deviceIds), registry, skipDrainDevices, true, callback);
    }

    /**
     * Fills the replicas of a stripe that lack data (a replica just added) from the stripe's other
     * replicas: a data service of the segment resets each lagging replica to the objects it misses,
     * which the replica loads from the others. The handler gets the response once every replica of
     * the stripe holds the data, or the error.
     */
    public void fill(FILEDATAMODEL$FileStorageDescriptor file, long segmentOffset, long stripeId,
            LocalRegistry registry, ResultHandler callback) {
        GlobalFileIdBytes fileId = new GlobalFileIdBytes(file.getAccessCapability().getGlobalFileIdBytes());
        fillDispatcher.dispatchRebuildStripes(fileId.getVolumeUuidBytes(), fileId.getLocalFileId(), segmentOffset,
                Collections.singletonList(stripeId), file.getFileLayout(), registry, callback);
    }

    /**
     * Has the replicas of a stripe placed before its replica set changes: the stripe's replicas are
     * filled from each other (see {@link #fill}), then every device that keeps its replica syncs the
     * stripe's data. The handler gets the BatchResult once all are in sync, or the error of the fill,
     * or an IO_ERROR naming the first replica that could not be synced.
     */
    public void placeReplica(FILEDATAMODEL$FileStorageDescriptor file, ReplicaStripe stripe,
            FILEDATAMODEL$ReplicaSet replicaSet, Collection<Long> keepDeviceIds, LocalRegistry registry,
            ResultHandler callback) {
        fill(file, stripe.getSegmentOffset(), stripe.getStripeId(), registry, new ResultHandler<Object, Object>() {
            @Override
            public void onSuccess(Object filled) {
                syncReplicas(file, stripe, replicaSet, keepDeviceIds, registry, callback);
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

    private void syncReplicas(FILEDATAMODEL$FileStorageDescriptor file, ReplicaStripe stripe,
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
        // One request a device of each stripe that the given devices hold.
        int count = 0;
        for (FILEDATAMODEL$Segment segment : file.getFileLayout().getSegmentList()) {
            for (FILEDATAMODEL$ReplicaSet stripe : segment.getStripeList()) {
                for (long deviceId : stripe.getDeviceIdList()) {
                    count += deviceIds.contains(deviceId) ? 1 : 0;
                }
            }
        }
        RequestBatch batch = new RequestBatch(count, callback);
        String gfid = file.getAccessCapability().getGlobalFileId();
        for (FILEDATAMODEL$Segment segment : file.getFileLayout().getSegmentList()) {
            String storageFileId = gfid + "#" + segment.getStartOffset();
            for (FILEDATAMODEL$ReplicaSet stripe : segment.getStripeList()) {
                for (long deviceId : stripe.getDeviceIdList()) {
                    if (!deviceIds.contains(deviceId)) {
                        continue;
                    }
                    ConfigHelper ref = new ConfigHelper(deviceId, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE);
                    DeviceInfo device = devices.getDevice(deviceId);
                    if (device == null || device.getEndpoint().isEmpty() || device.isDecommissioned()
                            || (skip && (sync ? device.isLeaving() : !device.isAvailable()))) {
                        batch.recordFailure(ref);
                        continue;
                    }
                    STORAGESERVICE$StorageServiceRequest$Builder request = STORAGESERVICE$StorageServiceRequest.newBuilder()
                            .setStorageFileId(storageFileId)
                            .setDeviceId(deviceId)
                            .setAccessCapability(file.getAccessCapability())
                            .setOnDiskFormat(onDiskFormat(file, segment))
                            .setReplicaSet(stripe);
                    STORAGESERVICEServiceClient client =
                            clientFactory.createStorageServiceClientFor(device.getEndpoint(), RetryOptions$RetryBehavior.INFINITELY);
                    if (sync) {
                        request.setSyncFileRequest(STORAGESERVICE$SyncFileRequest.getDefaultInstance());
                        limiter.admit(new SyncFileOperation(taskId, limiter.nextRequestId(), maxAttempts, device,
                                request.build(), client, executor, registry,
                                control -> batch.handleResponse(ref, control),
                                idSource.create("SYNC_FILE", storageFileId, device.getEndpoint().toString())));
                    } else {
                        limiter.admit(new DeleteFileOperation(taskId, limiter.nextRequestId(), maxAttempts, device,
                                request.build(), client, executor, registry, control -> batch.handleResponse(ref, control),
                                idSource.create("DELETE_FILE", storageFileId, device.getEndpoint().toString())));
                    }
                }
            }
        }
    }

    /**
     * The on-disk format a segment's data is kept in: the file's (else the default file structure's),
     * with EC commit ids for an erasure-coded segment (more than one stripe).
     */
    private static FILEDATAMODEL$OnDiskFormat onDiskFormat(FILEDATAMODEL$FileStorageDescriptor file,
            FILEDATAMODEL$Segment segment) {
        ConfigurationDefaults.FileStructure structure = ConfigurationDefaults.defaultConfiguration.getFileStructure();
        FILEDATAMODEL$OnDiskFormat format = file.hasOnDiskFormat() ? file.getOnDiskFormat()
                : FILEDATAMODEL$OnDiskFormat.newBuilder().setBlockSizeBytes(structure.getBlockSizeBytes())
                        .setObjectSizeBytes(structure.getObjectSizeBytes())
                        .setPersistentFormat(FILEDATAMODEL$PersistentFormat.V3_METADATA_HEADER_4K_BLOCK_LENGTH).build();
        return segment.getStripeCount() > 1
                ? format.toBuilder().setExtensions(FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS).build() : format;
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
