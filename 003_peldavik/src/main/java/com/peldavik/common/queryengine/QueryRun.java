package com.peldavik.common.queryengine;

import com.peldavik.common.common.MaintenanceEndpoint;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRVOLUMES$GetVolumeMappingInfosRequest;
import com.peldavik.proto.DIRVOLUMES$VolumeMappingInfo;
import com.peldavik.proto.DIRVOLUMES$VolumeNameMapping;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.MRCQUERYRUNNER$QueryProgress;
import com.peldavik.proto.MRCQUERYRUNNER$QueryRequest$Builder;
import com.peldavik.proto.MRCQUERYRUNNER$QueryResponse;
import com.peldavik.proto.MRCQUERYRUNNERServiceClient;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions$RetryBehavior;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * One run of a query over all volumes it targets: each targeted volume is queried batch by batch
 * (a {@link VolumeQueryTask}) through the {@link QueryQueue}; progress and the first error are
 * collected. The query runs as the user who started it.
 */
public abstract class QueryRun {
    static final IntegerConstant INITIAL_BATCH_SIZE = new IntegerConstant("queryEngine.initialBatchSize", 1000);
    /** The batch size is adjusted so that a batch takes about this long on the metadata service. */
    static final TimeConstant BATCH_TARGET_TIME = new TimeConstant("queryEngine.batchTargetTime", 1, TimeUnit.SECONDS);

    final RPC$UserCredentials userCredentials;
    private final ChannelFactory channelFactory;
    private final QueryQueue queue;
    private final Map<String, VolumeQueryTask> volumes = new HashMap<>();
    private final Map<String, Long> itemsTotalByVolume = new HashMap<>();
    private long itemsProcessed;
    private int volumesDone;
    private boolean finished;
    private volatile boolean cancelled;
    private volatile RPC$RPCHeader$ErrorResponse anyError;

    protected QueryRun(ChannelFactory channelFactory, QueryQueue queue) {
        this.channelFactory = channelFactory;
        this.queue = queue;
        this.userCredentials = RpcControl.getDelegationForThread();
    }

    /** Sets processor, index and filter of a request to the volume. */
    protected abstract void customizeQueryRequest(MRCQUERYRUNNER$QueryRequest$Builder request, String volumeUuid,
            String tenantUuid);

    /** Takes the rows of a batch; done is run once the next batch may be requested. */
    protected abstract void absorbBatchResponse(MRCQUERYRUNNER$QueryResponse response, Runnable done)
            throws ErrorResponseException;

    /** Whether the volume has to be queried at all. */
    protected abstract boolean isQueryTarget(String volumeUuid, String tenantUuid);

    /** All volumes are done (or the query was cancelled). */
    protected void notifyIsFinished() {
    }

    /** Lists the volumes (as the query's user) and starts the query on each targeted one. */
    public void runQuery() {
        DIRVOLUMESServiceClient registry = new DIRVOLUMESServiceClient(
                channelFactory.createChannel(ChannelFactory.REGISTRY_RPC_TARGET, RetryOptions$RetryBehavior.INTERACTIVE));
        java.util.List<VolumeQueryTask> tasks = new java.util.ArrayList<>();
        try (com.peldavik.foundation.pbrpc.client.RpcControl$Scope scope = RpcControl.withDelegation(userCredentials)) {
            for (DIRVOLUMES$VolumeMappingInfo info : registry.getVolumeMappingInfos(
                    DIRVOLUMES$GetVolumeMappingInfosRequest.getDefaultInstance()).getVolumeMappingInfoList()) {
                if (!isQueryTarget(info.getUuid(), info.getTenantId())) {
                    continue;
                }
                DIRVOLUMES$VolumeNameMapping mapping = DIRVOLUMES$VolumeNameMapping.newBuilder().setUuid(info.getUuid())
                        .setName(info.getName()).setTenantId(info.getTenantId()).build();
                tasks.add(new VolumeQueryTask(this, mapping, new MRCQUERYRUNNERServiceClient(channelFactory.createChannel(
                        Collections.singletonList(MaintenanceEndpoint.forVolume(info.getUuid())),
                        RetryOptions$RetryBehavior.INFINITELY))));
            }
        }
        synchronized (this) {
            for (VolumeQueryTask task : tasks) {
                volumes.put(task.getVolumeUuid(), task);
            }
        }
        if (tasks.isEmpty()) {
            finish();
        }
        for (VolumeQueryTask task : tasks) {
            queue.submit(task, null);
        }
    }

    synchronized void reportProgress(String volumeUuid, MRCQUERYRUNNER$QueryProgress progress) {
        itemsTotalByVolume.put(volumeUuid, progress.getTotalItemsEstimate());
        itemsProcessed += progress.getBatchItemsVisited();
    }

    /** A batch is done and the volume has more: its next batch goes through the queue again. */
    void notifyRequestFinished(VolumeQueryTask task, String serviceUuid) {
        queue.finished();
        if (cancelled) {
            notifyVolumeCompleted(task.getVolumeUuid(), null, null, null, false);
        } else {
            queue.submit(task, serviceUuid);
        }
    }

    /** The volume is done: all batches read, or failed with error. */
    void notifyVolumeCompleted(String volumeUuid, RPC$RPCHeader$ErrorResponse error, String serviceUuid,
            String responseServiceUuid) {
        notifyVolumeCompleted(volumeUuid, error, serviceUuid, responseServiceUuid, true);
    }

    private void notifyVolumeCompleted(String volumeUuid, RPC$RPCHeader$ErrorResponse error, String serviceUuid,
            String responseServiceUuid, boolean requestRan) {
        if (requestRan) {
            queue.finished();
        }
        boolean allDone;
        synchronized (this) {
            if (error != null && !cancelled && anyError == null) {
                anyError = error;
                Logging.logMessage(Logging.LEVEL_WARN, this, "Query of volume %s on %s failed: %s", volumeUuid, responseServiceUuid,
                        error.getErrorMessage());
            }
            volumesDone++;
            allDone = volumesDone >= volumes.size();
        }
        if (allDone) {
            finish();
        }
    }

    private void finish() {
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = true;
        }
        notifyIsFinished();
    }

    /** Stops the query: waiting volumes are dropped, running requests cancelled. */
    public void cancel() {
        cancelled = true;
        java.util.List<VolumeQueryTask> tasks;
        synchronized (this) {
            tasks = new java.util.ArrayList<>(volumes.values());
        }
        for (VolumeQueryTask task : tasks) {
            if (queue.remove(task)) {
                notifyVolumeCompleted(task.getVolumeUuid(), null, null, null, false);
            } else {
                task.cancel();
            }
        }
    }

    /** The first error a volume reported, null if none. */
    public RPC$RPCHeader$ErrorResponse getAnyError() {
        return anyError;
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Estimated number of items (files) of all targeted volumes. */
    public synchronized long getItemsTotal() {
        long total = 0;
        for (long items : itemsTotalByVolume.values()) {
            total += items;
        }
        return total;
    }

    public synchronized long getItemsProcessed() {
        return itemsProcessed;
    }

    public synchronized int getVolumesTotal() {
        return volumes.size();
    }

    public synchronized int getVolumesDone() {
        return volumesDone;
    }
}
