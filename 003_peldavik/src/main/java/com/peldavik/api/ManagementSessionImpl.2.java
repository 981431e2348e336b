package com.peldavik.api;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.peldavik.client.VolumeNotFoundException;
import com.peldavik.client.bucket.BucketAlreadyExistsException;
import com.peldavik.client.bucket.BucketManager;
import com.peldavik.common.clients.VolumeService;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.constants.LongConstant;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState$Content;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.DIRVOLUMES$GetVolumeMappingInfosRequest;
import com.peldavik.proto.DIRVOLUMES$GetVolumeMappingInfosResponse;
import com.peldavik.proto.DIRVOLUMES$GetVolumesRequest;
import com.peldavik.proto.DIRVOLUMES$GetVolumesResponse;
import com.peldavik.proto.DIRVOLUMES$RegisteredVolume;
import com.peldavik.proto.DIRVOLUMES$RenameVolumeRequest;
import com.peldavik.proto.DIRVOLUMES$ResolveVolumeNameRequest;
import com.peldavik.proto.DIRVOLUMES$ResolveVolumeNameRequest$Builder;
import com.peldavik.proto.DIRVOLUMES$ResolveVolumeNameResponse;
import com.peldavik.proto.DIRVOLUMES$VolumeMappingInfo;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.MAINTENANCEAPI$GetTaskListRequest;
import com.peldavik.proto.MAINTENANCEAPI$GetTaskListResponse;
import com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest;
import com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest$Builder;
import com.peldavik.proto.MAINTENANCEAPI$StartTaskResponse;
import com.peldavik.proto.MAINTENANCEAPI$StopTaskRequest;
import com.peldavik.proto.MAINTENANCEAPI$TaskInfo;
import com.peldavik.proto.MAINTENANCEAPIServiceClient;
import com.peldavik.proto.MGMTAPI$CatchUpSettings;
import com.peldavik.proto.MGMTAPI$CopyFilesSettings;
import com.peldavik.proto.MGMTAPI$CreateMirroredVolumeRequest;
import com.peldavik.proto.MGMTAPI$CreateVolumeRequest;
import com.peldavik.proto.MGMTAPI$DeleteFilesSettings;
import com.peldavik.proto.MGMTAPI$Device;
import com.peldavik.proto.MGMTAPI$DeviceContent$ContentType;
import com.peldavik.proto.MGMTAPI$DeviceNetworkEndpoint;
import com.peldavik.proto.MGMTAPI$GetDeviceListRequest;
import com.peldavik.proto.MGMTAPI$GetTaskListRequest;
import com.peldavik.proto.MGMTAPI$GetVolumeListRequest;
import com.peldavik.proto.MGMTAPI$GetVolumeMappingInfosRequest;
import com.peldavik.proto.MGMTAPI$ListSnapshotsResponse;
import com.peldavik.proto.MGMTAPI$ListSnapshotsResponse$Builder;
import com.peldavik.proto.MGMTAPI$MakeDeviceSettings;
import com.peldavik.proto.MGMTAPI$RebalanceSettings;
import com.peldavik.proto.MGMTAPI$ScrubSettings;
import com.peldavik.proto.MGMTAPI$Task;
import com.peldavik.proto.MGMTAPI$TaskPriority;
import com.peldavik.proto.MGMTAPI$TaskType;
import com.peldavik.proto.MGMTAPI$TriggerVolumeCheckpointResponse;
import com.peldavik.proto.MGMTAPI$UpdateVolumeRequest;
import com.peldavik.proto.MGMTAPI$Volume;
import com.peldavik.proto.MGMTAPI$Volume$Builder;
import com.peldavik.proto.MGMTAPI$VolumeMappingInfo;
import com.peldavik.proto.MGMTAPI$VolumeSnapshot;
import com.peldavik.proto.MGMTAPI$VolumeSnapshot$Builder;
import com.peldavik.proto.MRCMANAGEMENT$VolumeSnapshot;
import com.peldavik.proto.MetricsDataSourceServiceClient;
import com.peldavik.proto.QUOTA$GetQuotaResourceUsageRequest;
import com.peldavik.proto.QUOTA$GetQuotaResourceUsageResponse;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity$Type;
import com.peldavik.proto.QUOTADATAMODEL$QuotaResourceUsage;
import com.peldavik.proto.QUOTADATAMODEL$Resource$Unit;
import com.peldavik.proto.QUOTAServiceClient;
import com.peldavik.proto.REGISTRYRESOLVERServiceClient;
import com.peldavik.proto.RESOLVER$NetworkEndpoint;
import com.peldavik.proto.RESOLVER$ResolveTargetRequest;
import com.peldavik.proto.RESOLVER$ResolveTargetResponse;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.client.RegistryClientFactory;
import com.peldavik.rpc.RequestContext;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import lombok.SneakyThrows;

/**
 * Management API on top of the registry, volume, maintenance and quota service clients. It
 * translates between MGMTAPI messages and each service's own messages through ProtoConverter.
 */
class ManagementSessionImpl implements ManagementSession {
    /**
     * The default limit is 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    private static final LongConstant segmentDumpSizeLimit = new LongConstant("api.fileMetadataDump.segmentDumpSizeLimit",
                                                                              10 * 1024 * 1024);

    private final MAINTENANCEAPIServiceClient maintenanceApiClient;
    private final DIRREGISTRYServiceClient registryClient;
    private final DIRVOLUMESServiceClient dirVolumesClient;
    private final REGISTRYRESOLVERServiceClient registryResolverClient;
    private final MetricsDataSourceServiceClient metricsClient;
    private final VolumeService dirVolumesCache;
    private final BucketManager bucketService;
    private final QUOTAServiceClient quotaClient;

    private final RequestContext requestContext;

    /**
     * An empty type filter matches every device. Otherwise a device matches if any listed type
     * fits its content, with REGISTRY corresponding to DIR_DEVICE.
     */
    private boolean matchesDeviceType(MGMTAPI$GetDeviceListRequest request, DIRREGISTRY$StorageDeviceState$Content content) {
        if (request.getDeviceTypeCount() > 0) {
            for (MGMTAPI$DeviceContent$ContentType ct : request.getDeviceTypeList()) {
                if ((ct == MGMTAPI$DeviceContent$ContentType.DATA &&
                        content.getContentType() == DIRTYPES$ServiceOrDeviceType.DATA_DEVICE) ||
                        (ct == MGMTAPI$DeviceContent$ContentType.REGISTRY &&
                                content.getContentType() == DIRTYPES$ServiceOrDeviceType.DIR_DEVICE) ||
                        (ct == MGMTAPI$DeviceContent$ContentType.METADATA &&
                                content.getContentType() == DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE)) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    @Override
    public java.util.List getDeviceNetworkEndpoints(long deviceId) {
        List<MGMTAPI$DeviceNetworkEndpoint> endpoints = Lists.newArrayList();

        // A positive device id resolves just that device. Zero or a negative id resolves every
        // device in the device list. Each device is resolved as a data, metadata and registry
        // device, since one id may serve several roles. Roles that do not resolve are skipped.
        if (deviceId > 0) {
            addNetworkEndpoints(new ConfigHelper(deviceId, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE), endpoints);
            addNetworkEndpoints(new ConfigHelper(deviceId, DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE), endpoints);
            addNetworkEndpoints(new ConfigHelper(deviceId, DIRTYPES$ServiceOrDeviceType.DIR_DEVICE), endpoints);
        } else {
            for (MGMTAPI$Device device : getDeviceList(MGMTAPI$GetDeviceListRequest.getDefaultInstance()).getDevicesList()) {
                addNetworkEndpoints(new ConfigHelper(device.getDeviceId(), DIRTYPES$ServiceOrDeviceType.DATA_DEVICE),
                                    endpoints);
                addNetworkEndpoints(new ConfigHelper(device.getDeviceId(), DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE),
                                    endpoints);
                addNetworkEndpoints(new ConfigHelper(device.getDeviceId(), DIRTYPES$ServiceOrDeviceType.DIR_DEVICE),
                                    endpoints);
            }
        }

        // distinct relies on protobuf value equality. The same host, port and type reported twice
        // appears once, while one address listed under two device types stays as two entries.
        return endpoints.stream().distinct().collect(Collectors.toList());
    }

    private void addNetworkEndpoints(ConfigHelper config, List<MGMTAPI$DeviceNetworkEndpoint> endpoints) {
        // Only DispatcherException is swallowed, so an unresolvable target adds nothing. Any other
        // failure propagates and aborts the whole listing.
        try {
            RESOLVER$ResolveTargetResponse resolveResponse = registryResolverClient.resolveTarget(RESOLVER$ResolveTargetRequest
                                                                                                          .newBuilder()
                                                                                                          .setTarget(config.toTarget())
                                                                                                          .build());

            for (RESOLVER$NetworkEndpoint endpoint : resolveResponse.getAddressList()) {
                MGMTAPI$DeviceNetworkEndpoint mgmtDeviceNetworkEndpoint = MGMTAPI$DeviceNetworkEndpoint.newBuilder()
                        .setHostname(endpoint.getIp())
                        .setPort(endpoint.getPort())
                        .setDeviceType(ProtoConverter.toApiDeviceType(config.getType()))
                        .build();
                endpoints.add(mgmtDeviceNetworkEndpoint);
            }
        } catch (DispatcherException e) {
            // targets that cannot be resolved are skipped
        }
    }

    @Override
    public java.util.List getServices(List serviceTypeCategories,
                                String stageName) {
        // A new supplier is built for every call.
        ServiceListSupplier serviceListSupplier = new ServiceListSupplier(registryClient, metricsClient);
        return serviceListSupplier.getServicesFromRegistry(serviceTypeCategories, stageName);
    }

    @Override
    public void disconnectMirroredVolume(String localVolumeUuid) {
        // A null or empty UUID fails with IllegalArgumentException before the volume service is
        // called.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(localVolumeUuid), "No volume UUID given");

        dirVolumesCache.disconnectMirroredVolume(localVolumeUuid);
    }

    @Override
    public String createMirroredVolume(MGMTAPI$CreateMirroredVolumeRequest request) {
        return dirVolumesCache.createMirroredVolume(request.getLocalVolumeName(),
                                 request.getLocalConfigurationName(),
                                 request.getLocalTenantId(),
                                 request.getRemoteVolumeUuid(),
                                 request.getOBSOLETERemoteRegistryTargetList());
    }

    /**
     * Any failure, checked or not, is wrapped in IOException and thrown undeclared through
     * SneakyThrows.
     */
    @Override
    @SneakyThrows
    public java.util.List getRemoteVolumeMappingInfo(List registryTargets) {
        List<MGMTAPI$VolumeMappingInfo> infos = Lists.newArrayList();

        try {
            // This client is built for the given registry targets rather than the session's own,
            // and it shadows the field of the same name.
            DIRVOLUMESServiceClient dirVolumesClient = new RegistryClientFactory(requestContext.forRegistryTargets(registryTargets))
                    .newDirVolumesClient(RetryOptions$RetryBehavior.INTERACTIVE);

            // Mirrored volumes are left out of the remote mapping.
            DIRVOLUMES$GetVolumeMappingInfosResponse response = dirVolumesClient.getVolumeMappingInfos(
                    DIRVOLUMES$GetVolumeMappingInfosRequest.newBuilder()
                            .setIncludeMirrored(false)
                            .build());
            for (DIRVOLUMES$VolumeMappingInfo info : response.getVolumeMappingInfoList()) {
                infos.add(ProtoConverter.convertToApi(info));
            }
            return infos;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public java.util.List getVolumeList(MGMTAPI$GetVolumeListRequest request) {
        DIRVOLUMES$GetVolumesRequest dirvRequest = ProtoConverter.toGetVolumesRequest(request);
        DIRVOLUMES$GetVolumesResponse dirvResponse = dirVolumesClient.getVolumes(dirvRequest);

        // Volumes are keyed by their quota consuming entity (type VOLUME, UUID bytes, tenant
        // domain bytes) so usage rows can be matched back to their volume. Two registry entries
        // with the same UUID and tenant collapse into one.
        Map<QUOTADATAMODEL$ConsumingEntity, MGMTAPI$Volume$Builder> consumingEntityToVolumeBuilder = Maps.newHashMap();
        for (DIRVOLUMES$RegisteredVolume rv : dirvResponse.getVolumeList()) {
            // The registry is expected to list no deleted volumes. This is only checked when
            // assertions are enabled.
            assert !rv.hasDeleted() || !rv.getDeleted();
            MGMTAPI$Volume$Builder vb = ProtoConverter.toApiVolumeBuilder(rv);
            QUOTADATAMODEL$ConsumingEntity consumingEntity = QUOTADATAMODEL$ConsumingEntity.newBuilder()
                    .setType(QUOTADATAMODEL$ConsumingEntity$Type.VOLUME)
                    .setIdentifierBytes(rv.getUuidBytes())
                    .setTenantIdBytes(rv.getTenantDomainBytes())
                    .build();
            consumingEntityToVolumeBuilder.put(consumingEntity, vb);
        }

        List<MGMTAPI$Volume> result = Lists.newArrayList();
        // The quota service is only asked when there is at least one volume to match.
        if (!consumingEntityToVolumeBuilder.isEmpty()) {
            QUOTA$GetQuotaResourceUsageRequest quotaRequest;
            quotaRequest = QUOTA$GetQuotaResourceUsageRequest.newBuilder()
                    .addOnlyResourceUnit(QUOTADATAMODEL$Resource$Unit.PHYSICAL_DISK_SPACE)
                    .addAllOnlyEntity(consumingEntityToVolumeBuilder.keySet())
                    .build();
            QUOTA$GetQuotaResourceUsageResponse quotaResponse = quotaClient.getQuotaResourceUsage(quotaRequest);

            for (QUOTADATAMODEL$QuotaResourceUsage ru : quotaResponse.getQuotaResourceUsageList()) {
                // remove hands out each builder only once, so an entity repeated in the quota
                // response cannot add the same volume twice. Usage entries for entities not in the
                // map are dropped.
                MGMTAPI$Volume$Builder vb = consumingEntityToVolumeBuilder.remove(ru.getConsumingEntity());
                if (vb != null) {
                    result.add(vb.setQuotaDiskSpaceBytes(ru.getLimit().getValue()).build());
                }
            }
        }
        // Volumes with no usage entry are returned without a quota value. Matched volumes come
        // first, in quota response order, and the rest follow in hash map order, so the result
        // does not keep the registry's order.
        for (MGMTAPI$Volume$Builder vb : consumingEntityToVolumeBuilder.values()) {
            result.add(vb.build());
        }
        return result;
    }

    @Override
    public java.util.List getVolumeMappingInfos(MGMTAPI$GetVolumeMappingInfosRequest request) {
        DIRVOLUMES$GetVolumeMappingInfosRequest dirvRequest = ProtoConverter.convertFromApi(request);
        DIRVOLUMES$GetVolumeMappingInfosResponse dirvResponse = dirVolumesClient.getVolumeMappingInfos(dirvRequest);
        List<MGMTAPI$VolumeMappingInfo> ret = Lists.newArrayList();

        for (DIRVOLUMES$VolumeMappingInfo info : dirvResponse.getVolumeMappingInfoList()) {
            ret.add(ProtoConverter.convertToApi(info));
        }

        return ret;
    }

    @Override
    public String createVolume(MGMTAPI$CreateVolumeRequest request) {
        // The access mode arrives as decimal digits that are read as octal: 755 becomes the string
        // "755" and then 0755, which is 493. A digit 8 or 9 makes parseInt throw
        // NumberFormatException. Without a mode the root gets 0770 (504), and without an ACL null
        // is passed. The labels go through Collections2.transform, a lazy view that converts each
        // label when it is read.
        return dirVolumesCache.createVolume(request.getName(),
                                 ProtoConverter.toVolumeConfiguration(request),
                                 request.getRootUserId(),
                                 request.getRootGroupId(),
                                 request.hasAccessMode()
                                         ? Integer.parseInt(Integer.toString(request.getAccessMode()), 8)
                                         : 0770,
                                 request.hasRootAcl()
                                         ? ProtoConverter.convertFromApi(request.getRootAcl())
                                         : null,
                                 request.getReplicaDeviceIdsList(),
                                 Collections2.transform(request.getLabelList(), new ApiLabelConverter(this)));
    }

    @Override
    public void updateVolume(MGMTAPI$UpdateVolumeRequest request) {
        // The steps below are separate calls run in order, so a failure midway leaves the earlier
        // changes applied.
        Preconditions.checkArgument(request.hasVolumeUuid());
        Preconditions.checkArgument(!Strings.isNullOrEmpty(request.getVolumeUuid()));

        // Adding and removing a replica are mutually exclusive in one request. A request with both
        // fails with IllegalArgumentException before anything is changed.
        if (request.hasAddReplicaDeviceId()) {
            Preconditions.checkArgument(!request.hasRemoveReplicaDeviceId());
            dirVolumesCache.addReplicaDevice(request.getVolumeUuid(), request.getAddReplicaDeviceId());
        }
        if (request.hasRemoveReplicaDeviceId()) {
            Preconditions.checkArgument(!request.hasAddReplicaDeviceId());
            dirVolumesCache.removeReplicaDevice(request.getVolumeUuid(), request.getRemoveReplicaDeviceId());
        }
        // Removing the preferred primary takes precedence, and a preferred id in the same request
        // is then ignored.
        if (request.getRemovePreferredPrimaryReplicaDevice()) {
            dirVolumesCache.removePreferredPrimaryReplicaDevice(request.getVolumeUuid());
        } else if (request.hasPreferredPrimaryReplicaDeviceId()) {
            dirVolumesCache.setPreferredPrimaryReplicaDevice(request.getVolumeUuid(), request.getPreferredPrimaryReplicaDeviceId());
        }
        // An empty bucket name publishes nothing.
        if (!request.getOBSOLETEBucketNameBytes().isEmpty()) {
            bucketService.publishBucket(request.getVolumeUuid(), request.getOBSOLETEBucketName());
        }
        if (request.hasName()) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(request.getName()));

            dirVolumesClient.renameVolume(DIRVOLUMES$RenameVolumeRequest.newBuilder()
                                                  .setUuid(request.getVolumeUuid())
                                                  .setNewName(request.getName())
                                                  .build()
            );
        }
        // Only a non-empty target list is applied, so this path cannot clear the remote registry
        // targets.
        if (request.getOBSOLETERemoteRegistryTargetCount() > 0) {
            dirVolumesCache.setRemoteRegistryTargets(request.getVolumeUuid(), request.getOBSOLETERemoteRegistryTargetList());
        }
    }

    @Override
    public void eraseVolume(String localVolumeUuid, boolean force) {
        dirVolumesCache.eraseVolume(localVolumeUuid, force);
    }

    @Override
    public void cancelVolumeErasure(String localVolumeUuid) {
        dirVolumesCache.cancelVolumeErasure(localVolumeUuid);
    }

    @Override
    public void deleteVolume(String localVolumeUuid) {
        dirVolumesCache.deleteVolume(localVolumeUuid);
    }

    @Override
    public long createSnapshot(String volumeUuid, String name, String comment, boolean pinned) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeUuid));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name));

        return dirVolumesCache.createSnapshot(volumeUuid, name, comment, pinned);
    }

    @Override
    public void deleteSnapshot(String localVolumeUuid, String snapshotName) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(localVolumeUuid), "No volume UUID given.");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(snapshotName), "No snapshot name given.");

        dirVolumesCache.deleteSnapshot(localVolumeUuid, snapshotName);
    }

    @Override
    public void eraseSnapshot(String localVolumeUuid,
                              String snapshotName) {
        // The snapshot is deleted before the erase task starts, so a failed delete starts no task.
        // The task id is not returned to the caller.
        deleteSnapshot(localVolumeUuid, snapshotName);

        MAINTENANCEAPI$StartTaskRequest$Builder request = MAINTENANCEAPI$StartTaskRequest.newBuilder()
                .setTaskType(ProtoConverter.toMaintenanceTaskType(MGMTAPI$TaskType.ERASE_SNAPSHOTS))
                .addTargetVolume(localVolumeUuid)
                .setAuditComment("Triggered by " + RpcControl.getDelegationForThread().getUsername() + " for snapshot: " + snapshotName);

        maintenanceApiClient.startTask(request.build()).getTaskId();
    }

    @Override
    public MGMTAPI$ListSnapshotsResponse listSnapshots(String volumeUuid) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeUuid));

        List<MRCMANAGEMENT$VolumeSnapshot> snapshots = dirVolumesCache.listSnapshots(volumeUuid);
        MGMTAPI$ListSnapshotsResponse$Builder response = MGMTAPI$ListSnapshotsResponse.newBuilder();
        // Only the fields set below are copied, and the snapshots keep the order of the volume
        // service's list.
        for (int i = 0; i < snapshots.size(); i++) {
            MRCMANAGEMENT$VolumeSnapshot s = snapshots.get(i);

            MGMTAPI$VolumeSnapshot$Builder snapshot = MGMTAPI$VolumeSnapshot.newBuilder();
            snapshot.setVolumeUuid(s.getVolumeUuid());
            snapshot.setVersion(s.getVersion());
            snapshot.setTimestamp(s.getTimestamp());
            snapshot.setComment(s.getComment());
            snapshot.setName(s.getName());
            snapshot.setPinned(s.getPinned());

            response.addSnapshot(snapshot);
        }

        return response.build();
    }

    @Override
    public MGMTAPI$TriggerVolumeCheckpointResponse triggerVolumeCheckpoint(String volumeUuid) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeUuid));

        dirVolumesCache.triggerVolumeCheckpoint(volumeUuid);

        // The response carries no fields. Success is signalled by not throwing.
        MGMTAPI$TriggerVolumeCheckpointResponse response = MGMTAPI$TriggerVolumeCheckpointResponse.newBuilder().build();
        return response;
    }

    @Override
    public void publishBucketVolume(String volumeUuid,
                                    String bucketName) throws ErrorResponseException {
        // Error mapping: an existing bucket and a denied access become IllegalArgumentException,
        // the latter keeping its message. A missing volume becomes ENTITY_NOT_FOUND.
        try {
            bucketService.publishBucket(volumeUuid, bucketName);
        } catch (BucketAlreadyExistsException e) {
            throw new IllegalArgumentException("Bucket already exists.");
        } catch (VolumeNotFoundException e) {
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "Volume not found.");
        } catch (AccessDeniedException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Override
    public void unpublishBucketVolume(String bucketName) throws ErrorResponseException {
        // A missing volume behind the bucket is reported as a missing bucket.
        try {
            bucketService.unpublishBucket(bucketName);
        } catch (VolumeNotFoundException e) {
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "Bucket does not exist.");
        } catch (AccessDeniedException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Override
    public String resolveVolume(String volumeNameOrUuid, String tenantDomain) {
        DIRVOLUMES$ResolveVolumeNameRequest$Builder request = DIRVOLUMES$ResolveVolumeNameRequest.newBuilder()
                .setName(volumeNameOrUuid);

        // Null and empty tenant domains are treated alike and leave the field unset.
        if (!Strings.isNullOrEmpty(tenantDomain)) {
            request.setTenantDomain(tenantDomain);
        }

        DIRVOLUMES$ResolveVolumeNameResponse response = dirVolumesClient.resolveVolumeName(request.build());
        if (response.hasVolumeUuid()) {
            return response.getVolumeUuid();
        }

        List<String> volUuids = Lists.newArrayList();
        for (DIRVOLUMES$RegisteredVolume vi : response.getOBSOLETEVolumeList()) {
            volUuids.add(vi.getUuid());
        }

        // This is the fallback for responses that carry only the obsolete volume list. The first
        // entry wins and the rest are ignored. An empty list makes get(0) throw
        // IndexOutOfBoundsException.
        return volUuids.get(0);
    }

    @Override
    public String createTask(MGMTAPI$TaskType type,
                             MGMTAPI$RebalanceSettings rebalanceSettings,
                             MGMTAPI$ScrubSettings scrubSettings,
                             MGMTAPI$CatchUpSettings catchUpSettings,
                             MGMTAPI$MakeDeviceSettings makeDeviceSettings,
                             MGMTAPI$CopyFilesSettings copyFilesSettings,
                             MGMTAPI$DeleteFilesSettings deleteFilesSettings,
                             Collection targetDevices,
                             Collection targetVolumes,
                             String cause,
                             MGMTAPI$TaskPriority priority) {

        // Each null settings object, an empty cause and a null priority leave the matching field
        // unset in the request.
        MAINTENANCEAPI$StartTaskRequest$Builder startTaskRequest = MAINTENANCEAPI$StartTaskRequest.newBuilder()
                .setTaskType(ProtoConverter.toMaintenanceTaskType(type))
                .addAllTargetDevice(targetDevices)
                .addAllTargetVolume(targetVolumes);

        if (rebalanceSettings != null) {
            startTaskRequest.setRebalanceSettings(ProtoConverter.toMaintenanceRebalanceSettings(rebalanceSettings));
        }

        if (scrubSettings != null) {
            startTaskRequest.setScrubSettings(ProtoConverter.toMaintenanceScrubSettings(scrubSettings));
        }

        if (catchUpSettings != null) {
            startTaskRequest.setCatchUpSettings(ProtoConverter.toMaintenanceCatchUpSettings(catchUpSettings));
        }

        if (makeDeviceSettings != null) {
            startTaskRequest.setMakeDeviceSettings(ProtoConverter.toMaintenanceMakeDeviceSettings(makeDeviceSettings));
        }

        if (copyFilesSettings != null) {
            startTaskRequest.setCopyFilesSettings(ProtoConverter.toMaintenanceCopyFilesSettings(copyFilesSettings));
        }

        if (deleteFilesSettings != null) {
            startTaskRequest.setDeleteFilesSettings(ProtoConverter.convertFromApi(deleteFilesSettings));
        }

        if (!Strings.isNullOrEmpty(cause)) {
            startTaskRequest.setAuditComment(cause);
        }

        if (priority != null) {
            startTaskRequest.setTaskPriority(ProtoConverter.toMaintenanceTaskPriority(priority));
        }

        MAINTENANCEAPI$StartTaskResponse response = maintenanceApiClient.startTask(startTaskRequest.build());
        return response.getTaskId();
    }

    @Override
    public java.util.List getTasks(MGMTAPI$GetTaskListRequest request) {
        MAINTENANCEAPI$GetTaskListRequest taskListRequest = ProtoConverter.toMaintenanceGetTaskListRequest(request);
        MAINTENANCEAPI$GetTaskListResponse taskListResponse = maintenanceApiClient.getTasks(taskListRequest);
        List<MGMTAPI$Task> tasks = Lists.newArrayList();
        for (MAINTENANCEAPI$TaskInfo t : taskListResponse.getTaskList()) {
            // Every task from the maintenance service is expected to carry an id. This is checked
            // only with assertions.
            assert (!Strings.isNullOrEmpty(t.getTaskId()));
            tasks.add(ProtoConverter.toApiTask(t));
        }

        return tasks;
    }

    /**
     * SneakyThrows lets the checked IOException leave a method whose signature does not declare
     * it.
     */
    @Override
    @SneakyThrows
    public void cancelTask(Collection taskIds,
                           boolean force,
                           boolean delete) {
        try {
            maintenanceApiClient.stopTask(MAINTENANCEAPI$StopTaskRequest.newBuilder()
                                                  .addAllTaskId(taskIds)
                                                  .setForce(force)
                                                  .setDelete(delete)
                                                  .build());
        } catch (IOException ex) {
            // INVALID_ARGUMENTS rejections are passed on without logging, and every other failure
            // is logged at level 4. Both are rethrown.
            if (!(ex instanceof PBRPCException) ||
                    ((PBRPCException) ex).getErrorType() != RPC$ErrorType.INVALID_ARGUMENTS) {
                Logging.logMessage(4, this, "cancel task failed at the registry service %s", ex);
            }

            throw ex;
        }
    }

}
