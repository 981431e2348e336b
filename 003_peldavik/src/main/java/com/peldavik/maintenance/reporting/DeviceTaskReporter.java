package com.peldavik.maintenance.reporting;

import com.peldavik.common.clients.MetadataClientFactory;
import com.peldavik.common.common.MaintenanceEndpoint;
import com.peldavik.d.registry.DeviceRegistryClient;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.pbrpc.client.RpcCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.maintenance.mrc.CorrectionResult;
import com.peldavik.maintenance.mrc.UsageTracker;
import com.peldavik.maintenance.progress.IdSource;
import com.peldavik.maintenance.storageops.GetSuitableStorageDeviceOperation;
import com.peldavik.proto.MRCMANAGEMENT$GetSuitableStorageDeviceRequest;
import com.peldavik.proto.MRCMANAGEMENT$GetSuitableStorageDeviceResponse;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.task.throttle.RequestLimiter;

import java.util.Collection;

/**
 * The metadata requests of a data device task (cleanup, rebalance), sent to the metadata service of
 * each file's volume through the task's request limiter.
 */
public class DeviceTaskReporter implements UsageTracker {
    private final String taskId;
    private final int maxAttempts;
    private final IdSource idSource;
    private final MetadataClientFactory metadataClients;
    private final DeviceRegistryClient registryClient;
    private final RequestLimiter limiter;
    private final TaskExecutor executor;

    public DeviceTaskReporter(String taskId, int maxAttempts, IdSource idSource, MetadataClientFactory metadataClients,
            DeviceRegistryClient registryClient, RequestLimiter limiter, TaskExecutor executor) {
        this.taskId = taskId;
        this.maxAttempts = maxAttempts;
        this.idSource = idSource;
        this.metadataClients = metadataClients;
        this.registryClient = registryClient;
        this.limiter = limiter;
        this.executor = executor;
    }

    @Override
    public void findSuitableDevice(String volumeId, String globalFileId, long segmentOffset, long stripeId,
            long fileSize, long deviceToReplace, double freeSpaceUpperBoundaryFraction,
            Collection<Long> candidateDeviceIds, LocalRegistry statusLog, final ResultHandler callback) {
        // A stopped task sends nothing.
        if (!executor.isEnabled(taskId)) {
            callback.cancel();
            return;
        }
        MRCMANAGEMENT$GetSuitableStorageDeviceRequest request = MRCMANAGEMENT$GetSuitableStorageDeviceRequest.newBuilder()
                .setGlobalFileId(globalFileId)
                .setSegmentOffset(segmentOffset)
                .setStripeNumber(stripeId)
                .setDeviceToBeReplaced(deviceToReplace)
                .addAllOBSOLETEPreselectedDeviceIds(candidateDeviceIds)
                .setPhysicalSize(fileSize)
                .setFreeSpaceUpperBoundaryFraction(freeSpaceUpperBoundaryFraction)
                .build();
        MaintenanceEndpoint volume = new MaintenanceEndpoint(volumeId);
        limiter.admit(new GetSuitableStorageDeviceOperation(taskId, limiter.nextRequestId(), maxAttempts, volume,
                request, metadataClients.createManagementClient(volume, RetryOptions$RetryBehavior.ONCE_PER_TARGET),
                executor, statusLog, new RpcCallback<MRCMANAGEMENT$GetSuitableStorageDeviceResponse>() {
                    @Override
                    public void onResponse(RpcControl<MRCMANAGEMENT$GetSuitableStorageDeviceResponse> control) {
                        try {
                            callback.succeed(new CorrectionResult(control.get(), null));
                        } catch (Exception e) {
                            callback.fail(RpcChecks.fromException(e));
                        }
                    }
                }, idSource.create("GET_SUITABLE_STORAGE_DEVICE", globalFileId, volume.getRpcTarget())));
    }
}
