/*
 * Serves the management RPC interface of the metadata service, covering volumes, mirrors,
 * snapshots, replicas, accounting and per-file metadata lookups. Each handler first checks the
 * caller (service-only, tenant-scoped or global permission) and the request fields, then does one
 * of two things. It either works on a volume through a MetadataSession opened from the
 * VolumeManager and replies itself, or it hands the work to the FileSystemContext,
 * AccountingPublisher or a session callback, which replies later. Synchronous replies go through
 * sendBuilderResponse and sendResponse. Many handlers time themselves with one shared static
 * latency metric and stop the timer in a finally block, so requests that throw are timed as well.
 */
package com.peldavik.metadata;

import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.FilePath;
import com.peldavik.common.GlobalFileIdBytes;
import com.peldavik.common.access.Permission;
import com.peldavik.common.access.RpcAccessControl;
import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.common.license.FeatureConstants;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.concurrent.NullSink;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeLayout;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.metadata.store.keyvalue.accounting.SnapshotDeleter;
import com.peldavik.metadata.accounting.AccountingPublisher;
import com.peldavik.metadata.accounting.UsageCollector;
import com.peldavik.metadata.changestream.KafkaChangeStream;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.metadata.layout.FilePlacementEngine;
import com.peldavik.metadata.layout.PlacementContext2;
import com.peldavik.metadata.utils.FileResolver;
import com.peldavik.proto.MRCDATAMODEL$DynamicFileMetadata;
import com.peldavik.proto.MRCDATAMODEL$FileLayout;
import com.peldavik.proto.MRCMANAGEMENT$AddReplicaRequest;
import com.peldavik.proto.MRCMANAGEMENT$CreateMirroredVolumeRequest;
import com.peldavik.proto.MRCMANAGEMENT$CreateMirroredVolumeResponse;
import com.peldavik.proto.MRCMANAGEMENT$CreateMirroredVolumeResponse$Builder;
import com.peldavik.proto.MRCMANAGEMENT$CreateSnapshotRequest;
import com.peldavik.proto.MRCMANAGEMENT$CreateVolumeRequest;
import com.peldavik.proto.MRCMANAGEMENT$CreateVolumeResponse;
import com.peldavik.proto.MRCMANAGEMENT$DeleteSnapshotRequest;
import com.peldavik.proto.MRCMANAGEMENT$DeleteSnapshotResponse;
import com.peldavik.proto.MRCMANAGEMENT$DeleteVolumeRequest;
import com.peldavik.proto.MRCMANAGEMENT$DeleteVolumeResponse;
import com.peldavik.proto.MRCMANAGEMENT$DisconnectMirroredVolumeRequest;
import com.peldavik.proto.MRCMANAGEMENT$DisconnectMirroredVolumeResponse;
import com.peldavik.proto.MRCMANAGEMENT$FileMetadataDump;
import com.peldavik.proto.MRCMANAGEMENT$FileMetadataDump$Builder;
import com.peldavik.proto.MRCMANAGEMENT$ForgetOrphanedFileRequest;
import com.peldavik.proto.MRCMANAGEMENT$GetAccountingRequest;
import com.peldavik.proto.MRCMANAGEMENT$GetAccountingResponse;
import com.peldavik.proto.MRCMANAGEMENT$GetEffectiveVolumeConfigurationRequest;
import com.peldavik.proto.MRCMANAGEMENT$GetEffectiveVolumeConfigurationResponse;
import com.peldavik.proto.MRCMANAGEMENT$GetFileMetadataDumpRequest;
import com.peldavik.proto.MRCMANAGEMENT$GetFileMetadataDumpResponse;
import com.peldavik.proto.MRCMANAGEMENT$GetFileMetadataDumpResponse$Builder;
import com.peldavik.proto.MRCMANAGEMENT$GetSuitableStorageDeviceRequest;
import com.peldavik.proto.MRCMANAGEMENT$GetSuitableStorageDeviceResponse;
import com.peldavik.proto.MRCMANAGEMENT$GetSuitableStorageDeviceResponse$Builder;
import com.peldavik.proto.MRCMANAGEMENT$GetVolumeModeRequest;
import com.peldavik.proto.MRCMANAGEMENT$GetVolumeModeResponse;
import com.peldavik.proto.MRCMANAGEMENT$ListSnapshotsRequest;
import com.peldavik.proto.MRCMANAGEMENT$ListSnapshotsResponse;
import com.peldavik.proto.MRCMANAGEMENT$ListSnapshotsResponse$Builder;
import com.peldavik.proto.MRCMANAGEMENT$RemoveReplicaRequest;
import com.peldavik.proto.MRCMANAGEMENT$ReplaceStripesRequest;
import com.peldavik.proto.MRCMANAGEMENT$ResetAccountingRequest;
import com.peldavik.proto.MRCMANAGEMENT$ResolveFilePathRequest;
import com.peldavik.proto.MRCMANAGEMENT$ResolveFilePathResponse;
import com.peldavik.proto.MRCMANAGEMENT$ResolveFilePathResponse$Builder;
import com.peldavik.proto.MRCMANAGEMENT$SetVolumeModeRequest;
import com.peldavik.proto.MRCMANAGEMENT$SetVolumeModeResponse;
import com.peldavik.proto.MRCMANAGEMENT$StreamAccountingRequest;
import com.peldavik.proto.MRCMANAGEMENT$TriggerVolumeCheckpointRequest;
import com.peldavik.proto.MRCMANAGEMENT$TriggerVolumeCheckpointResponse;
import com.peldavik.proto.MRCMANAGEMENT$TriggerVolumeCheckpointResponse$Builder;
import com.peldavik.proto.MRCMANAGEMENT$VerifyPlacementRequest;
import com.peldavik.proto.MRCMANAGEMENT$Volume;
import com.peldavik.proto.MRCMANAGEMENT$VolumeSnapshot;
import com.peldavik.proto.MRCMANAGEMENT$VolumeSnapshot$Builder;
import com.peldavik.proto.MRCMANAGEMENTServiceSkeleton;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.util.ByteStringUtil;
import lombok.SneakyThrows;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Provides methods to manage the metadata device, for example to add or remove
 * volumes.
 */
public class ManagementRequestHandler extends MRCMANAGEMENTServiceSkeleton {
    /**
     * Opens metadata sessions and creates, flushes, removes, mirrors or marks volumes deleted. It
     * also maps a volume id to its tenant domain for tenant-scoped permission checks.
     */
    private final VolumeManager volumeDatabases;
    /**
     * Used only by getSuitableStorageDevice, to build the placement context for a segment.
     */
    private final FileLayoutFactory fileOperations;
    /**
     * Used only by getSuitableStorageDevice, to pick the device that replaces an existing one.
     */
    private final FilePlacementEngine namespaceOperations;
    private final VolumeCache volumeRegistry;
    /**
     * Runs the asynchronous replica, stripe and orphan operations, each of which answers through a
     * callback. It also serves placement verification, checkpoints and storage descriptors.
     */
    private final FileSystemContext replicaService;
    /**
     * Supplies the usage entries returned by getAccounting.
     */
    private final UsageCollector accountingService;
    /**
     * Takes over streaming calls; streamAccounting passes it the RpcCall and does not reply
     * itself.
     */
    private final AccountingPublisher accountingStreamService;
    /**
     * Decides between the management-access path (tenant or global permission checks) and the
     * service-only path, depending on how the call was made.
     */
    private final RpcAccessControl accessAuditor;
    /**
     * Receives create and delete volume events, but only while isEnabled() is true.
     */
    private final KafkaChangeStream metadataChangeLog;

    /**
     * Static, so every instance of this handler records into the same latency histogram with the
     * default buckets.
     */
    private static final LatencyMetric latencyMetric = new LatencyMetric("/metadata/request_latency_management",
            "Latency of metadata operations on management interface", LatencyMetric.DEFAULT_BUCKETS);

    /**
     * Stores the collaborators as given; nothing is opened, started or validated here.
     */
    public ManagementRequestHandler(FileSystemContext replicaService,
            VolumeManager volumeDatabases,
            FileLayoutFactory fileOperations,
            FilePlacementEngine namespaceOperations,
            VolumeCache volumeRegistry,
            UsageCollector accountingService,
            AccountingPublisher accountingStreamService,
            RpcAccessControl accessAuditor,
            KafkaChangeStream metadataChangeLog) {
        super();
        this.replicaService = replicaService;
        this.volumeDatabases = volumeDatabases;
        this.fileOperations = fileOperations;
        this.namespaceOperations = namespaceOperations;
        this.volumeRegistry = volumeRegistry;
        this.accountingService = accountingService;
        this.accountingStreamService = accountingStreamService;
        this.metadataChangeLog = metadataChangeLog;
        this.accessAuditor = accessAuditor;
    }

    @Override
    public void createVolume(MRCMANAGEMENT$CreateVolumeRequest req, RpcCall call) {
        // The timer covers validation too, so rejected create requests are also timed; the finally
        // block stops it on every path.
        LatencyTimer t = latencyMetric.startTimer();
        try {
            MRCMANAGEMENT$Volume volume = req.getVolume();

            // Both ids are checked before the permission check, because the tenant id from the
            // request is the scope the permission is checked against.
            RpcChecks.checkArgument(!volume.getId().isEmpty(), "Volume UUID not set");
            RpcChecks.checkArgument(!volume.getTenantId().isEmpty(), "Tenant id not set");

            accessAuditor.resolveAccessScope(call)
                    .checkTenantPermission(Permission.VOLUME_CREATE, volume.getTenantIdBytes());
            // Sets.newHashSet collapses duplicate replica device ids; for example, [4, 4, 7]
            // becomes {4, 7} before the volume is created.
            volumeDatabases.createVolume(
                    volume.getIdBytes(),
                    volume.getOwnerUserIdBytes(),
                    volume.getOwnerGroupIdBytes(),
                    volume.getTenantIdBytes(),
                    volume.getMode(),
                    volume.getRootAcl(),
                    Sets.newHashSet(volume.getReplicaDeviceIdsList()));
            Logging.logMessage(Logging.LEVEL_INFO, this, "Created volume database %s", req.getVolume().getId());

            // The event is published only after createVolume has returned, so a failed creation
            // produces neither an event nor a response.
            if (metadataChangeLog.isEnabled()) {
                metadataChangeLog.publish(new com.peldavik.metadata.changestream.CreateVolumeEvent(volume.getIdBytes()));
            }
            sendBuilderResponse(call, MRCMANAGEMENT$CreateVolumeResponse.newBuilder());
        } finally {
            t.stop();
        }
    }

    @Override
    public void deleteVolume(MRCMANAGEMENT$DeleteVolumeRequest req, RpcCall call) {
        LatencyTimer t = latencyMetric.startTimer();
        try {
            RpcChecks.checkArgument(!req.getVolumeId().isEmpty(), "Volume UUID not set");

            // The tenant is read from the stored volume, not taken from the request, so the delete
            // permission is checked against the volume's real owner.
            ByteString tenantDomain = volumeDatabases.getTenantDomain(req.getVolumeIdBytes());
            // Callers with management access need VOLUME_DELETE on that tenant; any other caller
            // must be a service.
            if (accessAuditor.hasManagementAccess(call)) {
                accessAuditor.resolveAccessScope(call)
                        .checkTenantPermission(Permission.VOLUME_DELETE, tenantDomain);
            } else {
                ServiceAccessControl.allowOnlyServices(call);
            }
            // The volume is flushed before it is removed; both steps use the volume id from the
            // request.
            volumeDatabases.flushVolume(req.getVolumeIdBytes());
            volumeDatabases.removeVolume(req.getVolumeIdBytes());
            Logging.logMessage(Logging.LEVEL_INFO, this, "Deleted volume database %s", req.getVolumeId());

            // The delete event is sent only after removal succeeded, which mirrors the ordering in
            // createVolume.
            if (metadataChangeLog.isEnabled()) {
                metadataChangeLog.publish(new com.peldavik.metadata.changestream.DeleteVolumeEvent(req.getVolumeIdBytes()));
            }
            sendBuilderResponse(call, MRCMANAGEMENT$DeleteVolumeResponse.newBuilder());
        } finally {
            t.stop();
        }
    }

    @Override
    @SneakyThrows
    public void addReplica(final MRCMANAGEMENT$AddReplicaRequest request, final RpcCall call) {

        // Only services may add replicas. @SneakyThrows lets the checked ErrorResponseException
        // below escape without a throws clause.
        ServiceAccessControl.allowOnlyServices(call);
        if (request.getGlobalFileIdBytes().isEmpty()) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                "request is missing a file id");
        }
        // Zero and negative device ids are both rejected, so 0 cannot be used as a "no device"
        // marker here.
        if (request.getDeviceId() <= 0) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                "request is missing a valid device id");
        }
        // The has-check tells an unset offset apart from offset 0, so the first segment (offset 0)
        // is still accepted.
        if (!request.hasSegmentOffset()) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                "request is missing a segment offset");
        }
        if (!request.hasStripeNumber()) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                "request is missing a stripe #");
        }

        // The global file id carries both the volume UUID and the volume-local file id; the two
        // are split here for the replica service.
        GlobalFileIdBytes gfid = new GlobalFileIdBytes(request.getGlobalFileIdBytes());
        // No reply is sent here; AddReplicaCallback answers the call once the asynchronous
        // operation completes. The expected replica set version is passed along unchanged.
        replicaService.addReplica(gfid.getVolumeUuidBytes(), gfid.getLocalFileId(),
                        request.getSegmentOffset(), request.getStripeNumber(),
                        request.getExpectedReplicaSetVersion(), request.getDeviceId(),
                new AddReplicaCallback(this, call));
    }

    @Override
    @SneakyThrows
    public void removeReplica(final MRCMANAGEMENT$RemoveReplicaRequest request, final RpcCall call) {

        // Same checks as addReplica, in a different order and with errors built through
        // RpcChecks.invalidArgument. The device id is checked last, so a request missing several
        // fields reports the earlier failure.
        ServiceAccessControl.allowOnlyServices(call);
        if (request.getGlobalFileIdBytes().isEmpty()) {
            throw new ErrorResponseException(RpcChecks.invalidArgument("request is missing a file id"));
        }
        if (!request.hasSegmentOffset()) {
            throw new ErrorResponseException(RpcChecks.invalidArgument("request is missing a segment offset"));
        }
        if (!request.hasStripeNumber()) {
            throw new ErrorResponseException(RpcChecks.invalidArgument("request is missing a stripe #"));
        }
        if (request.getDeviceId() <= 0) {
            throw new ErrorResponseException(RpcChecks.invalidArgument("request is missing a valid device id"));
        }

        GlobalFileIdBytes gfid = new GlobalFileIdBytes(request.getGlobalFileIdBytes());
        // Also forwards the remove-catch-up flag. The reply comes from RemoveReplicaCallback
        // rather than from this method.
        replicaService
                .removeReplica(gfid.getVolumeUuidBytes(), gfid.getLocalFileId(),
                        request.getSegmentOffset(), request.getStripeNumber(),
                        request.getExpectedReplicaSetVersion(),
                        request.getDeviceId(), request.getRemoveCatchUpRequired(),
                        new RemoveReplicaCallback(this, call));
    }

    @Override
    @SneakyThrows
    public void getSuitableStorageDevice(final MRCMANAGEMENT$GetSuitableStorageDeviceRequest request,
                                         final RpcCall call) {
        ServiceAccessControl.allowOnlyServices(call);

        RpcChecks.checkArgument(!request.getGlobalFileIdBytes().isEmpty(), "request is missing a file id");
        RpcChecks.checkArgument(request.hasSegmentOffset(), "request is missing a segment offset");
        RpcChecks.checkArgument(request.hasStripeNumber(), "request is missing a stripe #");
        // A request needs either a free-space fraction or a preselected device list. For example,
        // fraction 0.8 passes; fraction 0 with devices [3, 5] passes; fraction 0 with no devices
        // fails here; fraction 1.0 fails at the next check.
        RpcChecks.checkArgument(request.getFreeSpaceUpperBoundaryFraction() > 0 ||
                    request.getOBSOLETEPreselectedDeviceIdsCount() > 0, "request is missing preselected devices");
        RpcChecks.checkArgument(request.getFreeSpaceUpperBoundaryFraction() < 1.0,
                "invalid free space limit %s", request.getFreeSpaceUpperBoundaryFraction());
        RpcChecks.checkArgument(request.getDeviceToBeReplaced() > 0, "request is missing the device to replace");

        // The device being replaced may not also be offered as a candidate; devices [3, 5] with
        // device 5 to replace is rejected.
        RpcChecks.checkArgument(!request.getOBSOLETEPreselectedDeviceIdsList().
                contains(request.getDeviceToBeReplaced()),
                "The device to replace may not be part of the preselected device list.");

        // The timer starts only after the argument checks, so rejected requests are not counted in
        // this handler's latency.
        LatencyTimer t = latencyMetric.startTimer();
        try {
            MRCMANAGEMENT$GetSuitableStorageDeviceResponse$Builder response = MRCMANAGEMENT$GetSuitableStorageDeviceResponse.newBuilder();
            GlobalFileIdBytes gfid = new GlobalFileIdBytes(request.getGlobalFileIdBytes());
            // A non-isolated session is enough here, since the file is only read;
            // try-with-resources closes it before the reply is sent.
            try (MetadataSession session = volumeDatabases.openVolume(
                    gfid.getVolumeUuidBytes(),
                    IsolationMode.NON_ISOLATED)) {
                // check that the file exists
                FileMetadataRecord fr = session.getFileById(gfid.getLocalFileId());
                // A missing file record is reported as POSIX ENOENT, not as an invalid argument.
                if (fr == null) {
                    throw new ErrorResponseException(RpcChecks.posixError(
                            RPC$POSIXErrno.POSIX_ERROR_ENOENT, "file '" + request.getGlobalFileId() + "' does not exist"));
                }
                // Only regular files have stripes to place; directories and symlinks are rejected,
                // and the message includes their mode.
                RpcChecks.checkArgument(fr.getFileType() == FileType.FILE,
                        "file '" + request.getGlobalFileId() + "' does not point to a file, but a symlink or directory (mode " +
                                fr.getMode() + ")");
                FileEntry fe = session.getFileAttributes(gfid.getLocalFileId());
                // A file without a stored layout is reported as ENOENT as well, just like a
                // missing file.
                if (fe.getFileLayout() == null) {
                    throw new ErrorResponseException(RpcChecks.posixError(
                            RPC$POSIXErrno.POSIX_ERROR_ENOENT, "file '" + request.getGlobalFileId() + "' does not exist"));
                }
                MRCDATAMODEL$FileLayout fileLayout = fe.getFileLayout();

                // The arguments are: whether this is the first segment (offset 0), the length of
                // segment 0, and segment 1 when the layout has more than one segment, otherwise
                // null.
                PlacementContext2 pc = fileOperations.createSegmentLayout(session.getStore(), fr,
                        null,
                        request.getSegmentOffset() == 0,
                        fileLayout.getSegment(0).getLength(),
                        fileLayout.getSegmentCount() > 1 ? fileLayout.getSegment(1) : null);

                DeviceInfo newDevice;
                // A positive fraction selects the free-space overload; otherwise the preselected
                // device list is used. The stripe number is narrowed to int in both calls.
                if (request.getFreeSpaceUpperBoundaryFraction() > 0) {
                    newDevice = namespaceOperations
                            .chooseReplacementDevice(pc, fr,
                                    fe.getSegmentLayout(),
                                    request.getSegmentOffset(),
                                    (int) request.getStripeNumber(),
                                    request.getDeviceToBeReplaced(),
                                    (float) request.getFreeSpaceUpperBoundaryFraction(),
                                    request.getPhysicalSize());
                } else {
                    newDevice = namespaceOperations.chooseReplacementDevice(pc, fr,
                            fe.getSegmentLayout(),
                            request.getSegmentOffset(),
                            (int) request.getStripeNumber(),
                            request.getDeviceToBeReplaced(),
                            request.getOBSOLETEPreselectedDeviceIdsList(),
                            request.getPhysicalSize());
                }

                // When no device qualifies, the response is still sent, but without a device id or
                // storage descriptor.
                if (newDevice != null) {
                    long id = newDevice.getDeviceRef().getDeviceId();
                    response.setDeviceId(id);

                    // The descriptor is built from the file's current devices plus the chosen one;
                    // for example, {2, 9} with new device 4 gives {2, 4, 9}.
                    Set<Long> updatedDevices = fe.getDeviceIds();
                    updatedDevices.add(id);

                    response.setFileStorageDescriptor(
                            replicaService.buildFileStorageDescriptor(fr, fe.getFileLayout(), updatedDevices));
                }
            }
            sendBuilderResponse(call, response);
        } finally {
            t.stop();
        }
    }

    @Override
    public void verifyPlacement(MRCMANAGEMENT$VerifyPlacementRequest request,
                                RpcCall call) {
        LatencyTimer t = latencyMetric.startTimer();
        try {

            // The message returned by the replica service is sent unchanged, through the
            // unbuilt-message variant of the reply helper.
            sendResponse(call,
                    replicaService.verifyPlacement(request.getVolumeUuidBytes(),
                            request.getStorageFileList(), request.getDeviceId()));
        } finally {
            t.stop();
        }
    }

    @Override
    public void triggerVolumeCheckpoint(MRCMANAGEMENT$TriggerVolumeCheckpointRequest request, RpcCall call) throws
            ErrorResponseException {
        LatencyTimer t = latencyMetric.startTimer();
        try {
            MRCMANAGEMENT$TriggerVolumeCheckpointResponse$Builder response =
                    MRCMANAGEMENT$TriggerVolumeCheckpointResponse.newBuilder();
            // The empty-UUID check runs inside the try block, so this rejection is timed too.
            if (request.getVolumeUuid().isEmpty()) {
                throw new ErrorResponseException(RpcChecks.invalidArgument("missing volume UUID"));
            }

            // The reply is sent as soon as triggerCheckpoint returns. The result sink handed to it
            // is NullSink, so no checkpoint result reaches the caller.
            replicaService.triggerCheckpoint(request.getVolumeUuidBytes(),
                    NullSink.getInstance());

            sendBuilderResponse(call, response);
        } finally {
            t.stop();
        }
    }

    @Override
    public void resetAccounting(final MRCMANAGEMENT$ResetAccountingRequest request,
            final RpcCall call) throws ErrorResponseException {
        // Every call fails with NOT_IMPLEMENTED; the message points callers to ReaccountTask.
        throw new ErrorResponseException(RPC$ErrorType.NOT_IMPLEMENTED, "Not supported anymore. Run ReaccountTask instead.");
    }

    @Override
    public void getAccounting(MRCMANAGEMENT$GetAccountingRequest req, RpcCall call) {
        // Only services may read accounting. The check runs before the timer, so rejected calls
        // are not timed.
        ServiceAccessControl.allowOnlyServices(call);
        LatencyTimer t = latencyMetric.startTimer();
        try {
            // The usage entries are whatever collectUsage returns when given an empty list.
            sendBuilderResponse(call,
                    MRCMANAGEMENT$GetAccountingResponse.newBuilder()
                            .addAllUsage(accountingService.collectUsage(Collections.emptyList())));
        } finally {
            t.stop();
        }
    }

    @Override
    public void replaceStripes(final MRCMANAGEMENT$ReplaceStripesRequest request,
            final RpcCall call) {
        // Service-only, with no field checks in this handler; ReplaceStripesCallback sends the
        // reply.
        ServiceAccessControl.allowOnlyServices(call);
        replicaService.replaceStripes(request.getVolumeUuidBytes(), request.getFileId(), request.getSegmentOffset(),
                request.getStripeToReplaceList(), new ReplaceStripesCallback(this, call));
    }

    /**
     * Creates a snapshot of a volume. Volumes with metadata in the legacy 2.x format
     * must be converted before new snapshots can be created.
     */
    @Override
    @SneakyThrows
    public void createSnapshot(final MRCMANAGEMENT$CreateSnapshotRequest request,
            final RpcCall call) {

        // Checks run in this order: volume id, name, caller access, license, then the '/' rule. A
        // request failing several checks reports the first one.
        ByteString volumeId = request.getVolumeUuidBytes();
        RpcChecks.checkArgument(!ByteStringUtil.isNullOrEmpty(volumeId), "volumeUuid required");
        RpcChecks.checkArgument(!ByteStringUtil.isNullOrEmpty(request.getNameBytes()), "snapshot name can not be empty");

        if (accessAuditor.hasManagementAccess(call)) {
            accessAuditor.resolveAccessScope(call)
                    .checkTenantPermission(Permission.VOLUME_SNAPSHOT_CREATE, volumeDatabases.getTenantDomain(volumeId));
        } else {
            ServiceAccessControl.allowOnlyServices(call);
        }

        // Even a permitted caller is refused when the license lacks the snapshot feature; this is
        // reported as ACCESS_DENIED.
        if (!FeatureConstants.FEATURE_SNAPSHOTS.isEnabled()) {
            throw new ErrorResponseException(RPC$ErrorType.ACCESS_DENIED, "Metadata snapshots are not enabled for the configured license");
        }

        // Names such as "daily/1" are rejected.
        RpcChecks.checkArgument(!request.getName().contains("/"), "'/' not allowed in snapshot name");

        // The builder is shared with CreateSnapshotCallback, which sends the reply. This method
        // therefore never replies itself, even on success.
        final MRCMANAGEMENT$VolumeSnapshot$Builder snBuilder = MRCMANAGEMENT$VolumeSnapshot.newBuilder();

        // the callback sends the response once the volume has been opened isolated
        try (MetadataSession session = volumeDatabases.openVolumeWithCallback(volumeId,
            IsolationMode.ISOLATED,
            new CreateSnapshotCallback(this, snBuilder, request, call))) {

            // A session reporting isAccessible() is treated as a mirrored volume and refused.
            if (session.isAccessible()) {
                throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                                                 "Cannot create snapshot on mirrored volumes");
            }

            // check if already exists!
            if (session.getSnapshot(request.getNameBytes()) != null) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_EXISTS_ALREADY, "Snapshot " + request.getName() + " already exists");
            }

            if (!session.isStable()) {
                throw new ErrorResponseException(RPC$ErrorType.ACCESS_DENIED,
                        "Metadata of volume " + request.getVolumeUuid() + " has a legacy 2.x format and must be converted before new snapshots can be created.");
            }

            // The timestamp is in microseconds from TimeSync. The comment field is set only when
            // non-empty, so an empty comment stays unset rather than set to "".
            snBuilder.setNameBytes(request.getNameBytes()).setVolumeUuidBytes(request.getVolumeUuidBytes())
                    .setPinned(request.getPinned()).setTimestamp(TimeSync.getMicros());
            if (!request.getCommentBytes().isEmpty()) {
                snBuilder.setCommentBytes(request.getCommentBytes());
            }
            // The snapshot is written and then committed. If anything above throws, the session is
            // closed without a commit.
            session.createSnapshot(snBuilder);
            session.commit();
        }
    }

    /**
     * Deletes a snapshot. Snapshots in the legacy format can not be deleted on mirrored volumes.
     */
    @Override
    public synchronized void deleteSnapshot(final MRCMANAGEMENT$DeleteSnapshotRequest request, final RpcCall call)
            throws TransactionAbortException, ErrorResponseException {

        // Unlike createSnapshot, neither field is checked for emptiness here; a missing snapshot
        // is caught by checkSnapshotExists inside the session.
        ByteString volumeUuid = request.getVolumeUuidBytes();
        ByteString snapshotName = request.getNameBytes();

        // Callers with management access need VOLUME_SNAPSHOT_DELETE on the volume's tenant; any
        // other caller must be a service.
        if (accessAuditor.hasManagementAccess(call)) {
            accessAuditor.resolveAccessScope(call)
                    .checkTenantPermission(Permission.VOLUME_SNAPSHOT_DELETE, volumeDatabases.getTenantDomain(volumeUuid));
        } else {
            ServiceAccessControl.allowOnlyServices(call);
        }

        try (MetadataSession session = volumeDatabases.openVolume(volumeUuid, IsolationMode.ISOLATED)) {
            // checks if it exists
            session.checkSnapshotExists(snapshotName);

            // remove legacy references if necessary
            switch (session.getFormatVersion()) {
                // Checkpoint-based volumes need no extra cleanup before the snapshot entry is
                // deleted.
                case CHECKPOINT_BASED:
                    break;
                case LEGACY: {
                    // Legacy snapshots cannot be removed from a volume that reports
                    // isAccessible(); that case is refused before any cleanup runs.
                    if (session.isAccessible()) {
                         throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "Cannot delete legacy snapshot on mirrored volume");
                    }
                    // The deleter is drained step by step until isFinished() returns true.
                    // Try-with-resources closes it even if deleteNext throws part-way.
                    try (SnapshotDeleter deleter = session.createLegacyFileHandle(null)) {
                        while (!deleter.isFinished()) {
                            deleter.deleteNext();
                        }
                    }
                    break;
                }
                // Any other format version is refused as an internal error, and the snapshot entry
                // is left in place.
                default:
                    throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR, "Unknown snapshot type: " + session.getFormatVersion());
            }

            // The snapshot entry is removed only after any legacy cleanup has completed, and both
            // are committed together.
            session.deleteSnapshot(snapshotName);
            session.commit();
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Deleting snapshot " + request.getName() + " failed: " + e.getErrorResponse().getErrorMessage());
            throw e;
        } catch (TransactionAbortException conflict) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Deleting snapshot " + request.getName() + " failed due to concurrent database access.");
            throw conflict;
        }
        // The reply is sent only after the commit succeeded and the session has closed.
        sendBuilderResponse(call, MRCMANAGEMENT$DeleteSnapshotResponse.newBuilder());
    }

    @Override
    public void listSnapshots(MRCMANAGEMENT$ListSnapshotsRequest request, RpcCall call) {
        ByteString volumeUuid = request.getVolumeUuidBytes();
        if (accessAuditor.hasManagementAccess(call)) {
            accessAuditor.resolveAccessScope(call)
                    .checkTenantPermission(Permission.VOLUME_SNAPSHOT_LIST, volumeDatabases.getTenantDomain(volumeUuid));
        } else {
            ServiceAccessControl.allowOnlyServices(call);
        }

        // An empty snapshot list gives an empty but successful response.
        MRCMANAGEMENT$ListSnapshotsResponse$Builder response =
            MRCMANAGEMENT$ListSnapshotsResponse.newBuilder();
        try (MetadataSession session = volumeDatabases
                .openVolume(volumeUuid, IsolationMode.NON_ISOLATED)) {
            // getSnapshots() is cast to a snapshot collection, and its entries are copied into the
            // response in iteration order.
            for (MRCMANAGEMENT$VolumeSnapshot snapshot : (Collection<MRCMANAGEMENT$VolumeSnapshot>) session.getSnapshots()) {
                response.addSnapshot(snapshot);
            }
        }
        sendBuilderResponse(call, response);
    }

    /**
     * Retrieves the current volume configuration for a given volume.
     */
    @Override
    public void getEffectiveVolumeConfiguration(MRCMANAGEMENT$GetEffectiveVolumeConfigurationRequest request,
                                                RpcCall call) {
        // The configuration comes from the metadata-device registry rather than from a session, so
        // no volume is opened.
        VOLUMECONFIGURATION$VolumeConfiguration config = volumeDatabases.getMetadataDevices()
                .getVolume(request.getVolumeUuidBytes())
                .getVolumeConfiguration();
        sendBuilderResponse(call,
                MRCMANAGEMENT$GetEffectiveVolumeConfigurationResponse.newBuilder().setConfiguration(config));
    }

    @Override
    @SneakyThrows
    public void createMirroredVolume(MRCMANAGEMENT$CreateMirroredVolumeRequest request, RpcCall call) {
        // The license is checked before any permission check, so an unlicensed cluster refuses
        // every caller the same way.
        if (!FeatureConstants.FEATURE_ASYNC_REPLICATION.isEnabled()) {
            throw new ErrorResponseException(RPC$ErrorType.ACCESS_DENIED,
                    "Asynchronous replication / mirroring is not enabled for the configured license");
        }

        accessAuditor.resolveAccessScope(call).checkPermission(Permission.VOLUME_MIRROR_CREATE);

        MRCMANAGEMENT$CreateMirroredVolumeResponse$Builder response = MRCMANAGEMENT$CreateMirroredVolumeResponse.newBuilder();
        try {
            // volumes are named by their uuid here; the mirror learns the source's devices itself
            volumeDatabases.createMirrorVolume(request.getVolumeUuidBytes(),
                                              request.getVolumeUuidBytes(),
                                              Sets.newHashSet(request.getReplicaDeviceIdList()),
                                              request.getRemoteClusterUuid(),
                                              Collections.<Long>emptyList(),
                                              request.getRemoteVolumeUuid());
        } catch (Exception e) {
            // Any failure is logged at WARN and rethrown as is; @SneakyThrows lets the checked
            // Exception escape.
            Logging.logMessage(Logging.LEVEL_WARN, this, "Could not create mirrored volume: %s", e.getMessage());
            throw e;
        }
        sendBuilderResponse(call, response);
    }

    @Override
    public void disconnectMirroredVolume(MRCMANAGEMENT$DisconnectMirroredVolumeRequest request, RpcCall call) {
        accessAuditor.resolveAccessScope(call).checkPermission(Permission.VOLUME_MIRROR_DISCONNECT);

        // Marks the volume deleted instead of removing it. The reply goes straight to
        // call.sendResponse, so a failed send is not caught by the local helper.
        volumeDatabases.markDeleted(request.getVolumeUuidBytes());
        call.sendResponse(MRCMANAGEMENT$DisconnectMirroredVolumeResponse.getDefaultInstance(), null);
    }

    /**
     * Forgets an orphaned file or directory of a volume.
     */
    @Override
    public void forgetOrphanedFile(MRCMANAGEMENT$ForgetOrphanedFileRequest request, RpcCall call) {
        ServiceAccessControl.allowOnlyServices(call);
        RpcChecks.checkArgument(!request.getVolumeUuidBytes().isEmpty(), "invalid volume id");
        // File and directory ids must be positive; the reply comes from
        // ForgetOrphanedFileCallback.
        RpcChecks.checkArgument(request.getFileOrDirectoryId() > 0, "invalid file or directory id");
        replicaService.forgetOrphanedFile(request.getVolumeUuidBytes(),
                request.getFileOrDirectoryId(),
                new ForgetOrphanedFileCallback(this, call));
    }

    @Override
    public void setVolumeMode(MRCMANAGEMENT$SetVolumeModeRequest request, RpcCall call) {
        // The permission check comes first, so an unauthorised caller is refused before the fields
        // are inspected.
        accessAuditor.resolveAccessScope(call).checkPermission(Permission.VOLUME_MODE_SET);

        RpcChecks.checkArgument(!request.getVolumeUuidBytes().isEmpty(), "invalid volume uuid");
        RpcChecks.checkArgument(request.hasMode(), "no mode");

        // An isolated session is used to change the mode. The mode is applied with the flag set to
        // true and the default layout, then committed before the session closes.
        try (MetadataSession session = volumeDatabases.openVolume(request.getVolumeUuidBytes(), IsolationMode.ISOLATED)) {
            session.setVolumeMode(request.getMode(), true, VolumeLayout.getDefault());
            session.commit();
        }
        // The log line and the reply come only after the session has closed, so a failed commit
        // produces neither.
        Logging.logMessage(Logging.LEVEL_INFO, this, "Setting volume %s to %s", request.getVolumeUuid(), request.getMode());
        call.sendResponse(MRCMANAGEMENT$SetVolumeModeResponse.getDefaultInstance(), null);
    }

    @Override
    public void getVolumeMode(MRCMANAGEMENT$GetVolumeModeRequest request, RpcCall call) {
        accessAuditor.resolveAccessScope(call).checkPermission(Permission.VOLUME_MODE_GET);

        // The UUID must be both present and non-empty.
        RpcChecks.checkArgument(request.hasVolumeUuid() && !request.getVolumeUuidBytes().isEmpty(), "invalid volume uuid");
        try (MetadataSession session = volumeDatabases.openVolume(request.getVolumeUuidBytes(), IsolationMode.NON_ISOLATED)) {
            // The reply is sent while the session is still open, so a failed send surfaces before
            // the session closes.
            call.sendResponse(MRCMANAGEMENT$GetVolumeModeResponse.newBuilder().setMode(session.getVolumeMode()).build(), null);
        }
    }

    @Override
    public void streamAccounting(MRCMANAGEMENT$StreamAccountingRequest request, RpcCall call) {
        ServiceAccessControl.allowOnlyServices(call);
        // The publisher takes ownership of the call, keyed by the request's stream id. This
        // handler sends nothing.
        accountingStreamService.submit(request.getStreamId(), call);
    }

    @Override
    @SneakyThrows
    public void getFileMetadataDump(MRCMANAGEMENT$GetFileMetadataDumpRequest request, RpcCall call) {
        accessAuditor.resolveAccessScope(call).checkPermission(Permission.FILE_METADATA_GET);

        RpcChecks.checkArgument(!request.getVolumeUuidBytes().isEmpty(), "request is missing volume UUID");
        // Either a path or a positive file id is required; when both are given, the id wins and
        // the path is ignored.
        RpcChecks.checkArgument(!request.getFilePathBytes().isEmpty() || request.getFileId() > 0, "request is missing file ID or path");

        MRCMANAGEMENT$GetFileMetadataDumpResponse$Builder response = MRCMANAGEMENT$GetFileMetadataDumpResponse.newBuilder();

        ByteString volId = request.getVolumeUuidBytes();
        try (MetadataSession session = volumeDatabases.openVolume(volId, IsolationMode.NON_ISOLATED)) {
            long fileId = request.getFileId();
            // With an id of 0, the path is resolved instead; for example, path "/a/b" becomes the
            // id of the resolved target.
            if (fileId <= 0) {
                // translate the path to the file ID
                try {
                    FileResolver resolver = new FileResolver(session, new FilePath(volId, request.getFilePathBytes()), null);
                    resolver.resolve();
                    fileId = resolver.getTarget().getId();
                } catch (ErrorResponseException e) {
                    // Resolution failures are expected to be ENOENT, though the assertion only
                    // checks this when assertions are enabled. Any resolver error is reported as
                    // ENTITY_NOT_FOUND.
                    assert e.getPosixErrno() == RPC$POSIXErrno.POSIX_ERROR_ENOENT : "Unexpected exception " + e;
                    throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                            "File %s not found in volume %s", request.getFilePath(), volId.toStringUtf8());
                }
            }

            // get the file meta data
            FileMetadataRecord metadata = session.getFileById(fileId);
            // An id with no record gives a successful but empty response, not an error.
            if (metadata != null) {
                // The static metadata is returned as protobuf text format, and the path is rebuilt
                // from the record.
                MRCMANAGEMENT$FileMetadataDump$Builder fileMetadataDump = MRCMANAGEMENT$FileMetadataDump.newBuilder()
                        .setFileId(fileId)
                        .setVolumeUuidBytes(volId)
                        .setFilePathBytes(session.getPathName(metadata))
                        .setFileMetadata(TextFormat.printToString(metadata.toFileMetadata()));

                MRCDATAMODEL$DynamicFileMetadata dynamicMetadata = session.getFileAttributes(fileId).getMetadata();
                // The dynamic metadata is returned twice: once as a message and once in text form
                // in the obsolete field.
                fileMetadataDump.setDynamicFileMetadata(dynamicMetadata);
                // in older version we returned this field instead
                fileMetadataDump.setOBSOLETEDynamicFileMetadata(TextFormat.printToString(dynamicMetadata));

                response.setFileMetadataDump(fileMetadataDump);
            }
        }

        sendBuilderResponse(call, response);
    }

    /**
     * Builds the message and hands it to sendResponse, so builder-based replies get the same
     * failure handling.
     */
    private void sendBuilderResponse(RpcCall call, final Message.Builder resp) {
        sendResponse(call, resp.build());
    }

    private void sendResponse(RpcCall call, final Message resp) {
        try {
            // No listener is registered with the reply. Any Throwable, including Errors, is caught
            // here and does not reach the handler's caller.
            call.sendResponse(resp, null);
        } catch (Throwable ex) {
            // a failure to send the response is only logged
            Logging.logError(Logging.LEVEL_ERROR, this, ex);
        }
    }

    /**
     * Resolves a file ID to its file path.
     */
    @Override
    public void resolveFilePath(MRCMANAGEMENT$ResolveFilePathRequest request, RpcCall call) {
        // Callers with management access need the global FILE_RESOLVE_PATH permission; any other
        // caller must be a service.
        if (accessAuditor.hasManagementAccess(call)) {
            accessAuditor.resolveAccessScope(call).checkPermission(Permission.FILE_RESOLVE_PATH);
        } else {
            ServiceAccessControl.allowOnlyServices(call);
        }

        MRCMANAGEMENT$ResolveFilePathResponse$Builder response = MRCMANAGEMENT$ResolveFilePathResponse.newBuilder();
        // The path is read in a non-isolated session and set as raw bytes. The reply is sent after
        // the session closes.
        try (MetadataSession session = volumeDatabases.openVolume(request.getVolumeUuidBytes(), IsolationMode.NON_ISOLATED)) {
            response.setFileBytes(session.getFilePath(request.getFileId()));
        }
        sendBuilderResponse(call, response);
    }

}
