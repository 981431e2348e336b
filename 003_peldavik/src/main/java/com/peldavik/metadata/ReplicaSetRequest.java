package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.common.common.MaintenanceEndpoint;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.progress.IdSource;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType;
import com.peldavik.proto.MRCMANAGEMENT$Condition;
import com.peldavik.task.throttle.LocalRequestScheduler;
import com.peldavik.task.throttle.TaskSubmitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Task submitter that checks the placement of a volume's files in file id order, batch by batch,
 * and delivers the files whose condition is accepted (as placement files). An empty batch ends
 * the scan.
 */
class ReplicaSetRequest implements TaskSubmitter {
    private static final String OPERATION = "VERIFY_REPLICA_SETS";

    private final LocalRequestScheduler dispatcher;
    private final FileSystemContext backend;
    private final String serviceName;
    private final int servicePort;
    private final ByteString volumeUuid;
    /** Devices being emptied: segments with a replica on one of them are to be corrected. */
    private final Set<Long> devices;
    private final boolean failureDomainCheck;
    private final boolean clearPendingSetId;
    private final boolean strictCheck;
    /** Most files checked in all (-1: no limit). */
    private final long fileLimit;
    /** Last file id to check (-1: to the end of the volume). */
    private final long lastFileId;
    private final GLOBALCONFIGURATION$FailureDomainType failureDomainType;
    private final IdSource operationKeyFactory;
    private final Set<MRCMANAGEMENT$Condition> acceptedConditions;
    /** The file id after which the next batch starts; -1 once the scan is done. */
    private volatile long position;
    private volatile long checked;

    ReplicaSetRequest(LocalRequestScheduler dispatcher, FileSystemContext backend, String serviceName, int servicePort,
            ByteString volumeUuid, Set<Long> devices, long firstFileId, boolean failureDomainCheck, boolean unused,
            boolean clearPendingSetId, boolean strictCheck, long fileLimit, long lastFileId,
            GLOBALCONFIGURATION$FailureDomainType failureDomainType, IdSource operationKeyFactory,
            Set<MRCMANAGEMENT$Condition> acceptedConditions) {
        this.dispatcher = dispatcher;
        this.backend = backend;
        this.serviceName = serviceName;
        this.servicePort = servicePort;
        this.volumeUuid = volumeUuid;
        this.devices = devices;
        this.failureDomainCheck = failureDomainCheck;
        this.clearPendingSetId = clearPendingSetId;
        this.strictCheck = strictCheck;
        this.fileLimit = fileLimit;
        this.lastFileId = lastFileId;
        this.failureDomainType = failureDomainType;
        this.operationKeyFactory = operationKeyFactory;
        this.acceptedConditions = acceptedConditions;
        this.position = Math.max(0, firstFileId - 1);
    }

    @Override
    public void submit(int tasks, ResultHandler handler) {
        if (position < 0 || (fileLimit >= 0 && checked >= fileLimit)) {
            handler.succeed(new ArrayList<>());
            return;
        }
        int max = fileLimit >= 0 ? (int) Math.min(tasks, fileLimit - checked) : tasks;
        dispatcher.submit(new BackendRequest(serviceName, servicePort,
                operationKeyFactory.create(OPERATION, position, MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
                () -> {
                    List<SetQueryResponse> files = new ArrayList<>();
                    // Batches whose files are all left out are skipped, so that an empty batch
                    // only ever means the end of the scan.
                    while (files.isEmpty() && position >= 0 && (fileLimit < 0 || checked < fileLimit)) {
                        int batch = fileLimit >= 0 ? (int) Math.min(max, fileLimit - checked) : max;
                        long last = backend.checkPlacements(volumeUuid, position, lastFileId, batch, devices,
                                failureDomainCheck ? failureDomainType : null, acceptedConditions, files);
                        checked += batch;
                        position = last;
                    }
                    return files;
                }), handler);
    }

    @Override
    public String toString() {
        return OPERATION + " of volume " + volumeUuid.toStringUtf8() + " after file " + position
                + (strictCheck ? " (strict)" : "") + (clearPendingSetId ? " (clearing pending sets)" : "");
    }
}
