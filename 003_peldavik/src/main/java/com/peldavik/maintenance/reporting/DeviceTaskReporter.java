/*
 * Builds the metadata requests a data device task sends for one stripe of a file: find a suitable
 * device, add a replica, remove a replica. Each method first checks that the task is still enabled
 * and cancels the callback if it is not. Otherwise it builds the request, wraps it in an operation
 * bound to the management client of the file's volume, and hands it to the shared request limiter
 * with a fresh request id. Replies come back through RpcCallback implementations that turn the
 * response into a success on the caller's ResultHandler. An exception raised while reading the
 * reply becomes an error response instead.
 */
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
import com.peldavik.d.storageops.AddReplicaOperation;
import com.peldavik.maintenance.storageops.GetSuitableStorageDeviceOperation;
import com.peldavik.proto.MRCMANAGEMENT$AddReplicaRequest;
import com.peldavik.proto.MRCMANAGEMENT$GetSuitableStorageDeviceRequest;
import com.peldavik.proto.MRCMANAGEMENT$GetSuitableStorageDeviceResponse;
import com.peldavik.proto.MRCMANAGEMENT$RemoveReplicaRequest;
import com.peldavik.proto.MRCMANAGEMENT$RemoveReplicaResponse;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LimitedRequest;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.task.throttle.RequestLimiter;

import java.util.Collection;

/**
 * The metadata requests of a data device task (cleanup, rebalance), sent to the metadata service of
 * each file's volume through the task's request limiter.
 */
public class DeviceTaskReporter implements UsageTracker {
    private final String taskId;
    /**
     * Passed to every operation as its limit on attempts.
     */
    private final int maxAttempts;
    /**
     * Labels each operation with its request kind, the global file id and the volume address.
     */
    private final IdSource idSource;
    private final MetadataClientFactory metadataClients;
    private final DeviceRegistryClient registryClient;
    private final RequestLimiter limiter;
    /**
     * Checked before any request is built to see if the task is still enabled, and passed on to
     * each operation.
     */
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
            // The callback is canceled, not failed, and nothing is sent to the limiter.
            callback.cancel();
            return;
        }
        // The candidate ids go into the field marked obsolete, alongside the device to replace and
        // the free-space bound.
        MRCMANAGEMENT$GetSuitableStorageDeviceRequest request = MRCMANAGEMENT$GetSuitableStorageDeviceRequest.newBuilder()
                .setGlobalFileId(globalFileId)
                .setSegmentOffset(segmentOffset)
                .setStripeNumber(stripeId)
                .setDeviceToBeReplaced(deviceToReplace)
                .addAllOBSOLETEPreselectedDeviceIds(candidateDeviceIds)
                .setPhysicalSize(fileSize)
                .setFreeSpaceUpperBoundaryFraction(freeSpaceUpperBoundaryFraction)
                .build();
        // The volume id becomes the endpoint, so the client, the operation and its id label all
        // target that volume's metadata service.
        MaintenanceEndpoint volume = new MaintenanceEndpoint(volumeId);
        // Each call builds a new client for the volume and takes a new request id from the
        // limiter; the operation runs once the limiter admits it.
        limiter.admit(new GetSuitableStorageDeviceOperation(taskId, limiter.nextRequestId(), maxAttempts, volume,
                request, metadataClients.createManagementClient(volume, RetryOptions$RetryBehavior.ONCE_PER_TARGET),
                executor, statusLog, new RpcCallback<MRCMANAGEMENT$GetSuitableStorageDeviceResponse>() {
                    @Override
                    public void onResponse(RpcControl<MRCMANAGEMENT$GetSuitableStorageDeviceResponse> control) {
                        try {
                            // The response is wrapped in a CorrectionResult with a null second
                            // argument; control.get() throws if the call failed.
                            callback.succeed(new CorrectionResult(control.get(), null));
                        } catch (Exception e) {
                            // This catch also covers an exception thrown by callback.succeed,
                            // which then reaches the same handler as a failure.
                            callback.fail(RpcChecks.toErrorResponse(e));
                        }
                    }
                }, idSource.create("GET_SUITABLE_STORAGE_DEVICE", globalFileId, volume.getAddress())));
    }

    @Override
    public void addReplica(String volumeId, String globalFileId, long segmentOffset, long stripeId, long deviceId,
            long expectedReplicaSetVersion, LocalRegistry statusLog, ResultHandler callback) {
        if (!executor.isEnabled(taskId)) {
            callback.cancel();
            return;
        }
        MRCMANAGEMENT$AddReplicaRequest request = MRCMANAGEMENT$AddReplicaRequest.newBuilder()
                .setGlobalFileId(globalFileId)
                .setSegmentOffset(segmentOffset)
                .setStripeNumber(stripeId)
                .setDeviceId(deviceId)
                .setExpectedReplicaSetVersion(expectedReplicaSetVersion)
                .build();
        MaintenanceEndpoint volume = new MaintenanceEndpoint(volumeId);
        // Unlike findSuitableDevice, this forwards the raw response through ResponseForwarder and
        // does not wrap it.
        limiter.admit(new AddReplicaOperation(taskId, limiter.nextRequestId(), maxAttempts, volume, request,
                metadataClients.createManagementClient(volume, RetryOptions$RetryBehavior.ONCE_PER_TARGET),
                executor, statusLog, new ResponseForwarder(callback),
                idSource.create("ADD_REPLICA", globalFileId, volume.getAddress())));
    }

    @Override
    public void updateReplicaSet(String volumeId, String globalFileId, long segmentOffset, long stripeId,
            long expectedReplicaSetVersion, long deviceId, LocalRegistry statusLog, ResultHandler callback) {
        if (!executor.isEnabled(taskId)) {
            callback.cancel();
            return;
        }
        // This always builds a remove-replica request, and it always asks for catch-up on removal.
        MRCMANAGEMENT$RemoveReplicaRequest request = MRCMANAGEMENT$RemoveReplicaRequest.newBuilder()
                .setGlobalFileId(globalFileId)
                .setSegmentOffset(segmentOffset)
                .setStripeNumber(stripeId)
                .setDeviceId(deviceId)
                .setExpectedReplicaSetVersion(expectedReplicaSetVersion)
                .setRemoveCatchUpRequired(true)
                .build();
        MaintenanceEndpoint volume = new MaintenanceEndpoint(volumeId);
        // RemoveReplicaOperation is the nested class below; its id label uses REMOVE_REPLICA.
        limiter.admit(new RemoveReplicaOperation(taskId, limiter.nextRequestId(), maxAttempts, volume, request,
                metadataClients.createManagementClient(volume, RetryOptions$RetryBehavior.ONCE_PER_TARGET),
                executor, statusLog, new ResponseForwarder(callback),
                idSource.create("REMOVE_REPLICA", globalFileId, volume.getAddress())));
    }

    /** Hands the response, or the error the request ended with, to the callback. */
    private static final class ResponseForwarder implements RpcCallback {
        private final ResultHandler callback;

        /**
         * Each request gets its own forwarder, which holds the caller's handler until the reply
         * arrives.
         */
        ResponseForwarder(ResultHandler callback) {
            this.callback = callback;
        }

        @Override
        public void onResponse(RpcControl control) {
            // The handler gets succeed with the response; if get or succeed throws, it gets fail
            // with the converted error.
            try {
                callback.succeed(control.get());
            } catch (Exception e) {
                callback.fail(RpcChecks.toErrorResponse(e));
            }
        }
    }

    /** Takes a device out of the replica set of a stripe, at the volume's metadata service. */
    private static final class RemoveReplicaOperation extends LimitedRequest {
        private final MRCMANAGEMENT$RemoveReplicaRequest request;
        private final MRCMANAGEMENTServiceClient client;

        RemoveReplicaOperation(String taskId, long id, int maxAttempts, MaintenanceEndpoint target,
                MRCMANAGEMENT$RemoveReplicaRequest request, MRCMANAGEMENTServiceClient client, TaskExecutor executor,
                LocalRegistry registry, RpcCallback callback, Operation op) {
            // The base receives null in its fifth argument, the request's file id, and the default
            // RemoveReplicaResponse instance.
            super(taskId, id, maxAttempts, target, null, request.getGlobalFileId(), executor, callback,
                    MRCMANAGEMENT$RemoveReplicaResponse.getDefaultInstance(), registry, op);
            this.request = request;
            this.client = client;
        }

        @Override
        protected void sendRequest(RpcControl control) {
            // Sends the prepared request through the volume's client on the control that the base
            // class supplies.
            client.removeReplica(request, control);
        }
    }
}
