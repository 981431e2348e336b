/*
 * Serves the registry's volume RPCs: creating, renaming, deleting and erasing volumes, listing and
 * counting them, updating replica sets and mirroring state, reporting filesystem statistics, and
 * opening or ending volume streams. Most handlers that change data open a snapshot transaction
 * from SystemStateProvider, look up a mutable volume, apply the change, commit, and only then send
 * the reply. Most read handlers walk the volumes of the current SystemState through a Predicate
 * built from the caller's access. Callers with management access are checked through an
 * AccessContext and its permissions; other callers usually must be services. statVolume combines
 * free space taken from two registered device gauges with quota usage loaded per tenant and per
 * volume.
 */
package com.peldavik.registry.service;

import static com.peldavik.rpc.RpcChecks.checkArgument;
import static com.peldavik.rpc.RpcChecks.checkState;
import static com.peldavik.rpc.RpcChecks.require;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.peldavik.authorization.ActingPrincipal;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.access.AccessContext;
import com.peldavik.common.access.AccessFilterFactory;
import com.peldavik.common.access.AccessPredicates;
import com.peldavik.common.access.Permission;
import com.peldavik.common.access.RpcAccessControl;
import com.peldavik.common.clients.ClientFactory;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.maintenance.healthmanager.HealthManager;
import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.d.model.MutableVolume;
import com.peldavik.d.model.SystemState;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.d.model.Volume;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.instrumentation.gauge.MetricGauge;
import com.peldavik.instrumentation.expression.BooleanOp;
import com.peldavik.instrumentation.query.DynamicValue;
import com.peldavik.instrumentation.expression.KeyedJoin;
import com.peldavik.instrumentation.expression.MetricValue;
import com.peldavik.instrumentation.expression.StatusMatch;
import com.peldavik.instrumentation.metric.MetricSource;
import com.peldavik.network.AddressParser;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$SubjectType;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolumeReplica;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRDATAMODEL$AsyncReplicationSource;
import com.peldavik.proto.DIRDATAMODEL$AsyncReplicationSource$Builder;
import com.peldavik.proto.DIRDATAMODEL$AsyncReplicationState;
import com.peldavik.proto.DIRDATAMODEL$AsyncReplicationState$Builder;
import com.peldavik.proto.DIRDATAMODEL$AsyncReplicationState$PreprocessingState;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.DIRDATAMODEL$S3Metadata$Bucket;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel$Builder;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel$EntityType;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel$Namespace;
import com.peldavik.proto.DIRREGISTRY$DeviceState;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.DIRVOLUMES$CancelVolumeErasureRequest;
import com.peldavik.proto.DIRVOLUMES$CancelVolumeErasureResponse;
import com.peldavik.proto.DIRVOLUMES$CheckVolumeReplicasRequest;
import com.peldavik.proto.DIRVOLUMES$CheckVolumeReplicasResponse;
import com.peldavik.proto.DIRVOLUMES$ConfigureVolumeRequest;
import com.peldavik.proto.DIRVOLUMES$ConfigureVolumeResponse;
import com.peldavik.proto.DIRVOLUMES$CreateVolumeRequest;
import com.peldavik.proto.DIRVOLUMES$CreateVolumeResponse;
import com.peldavik.proto.DIRVOLUMES$DeleteVolumeRequest;
import com.peldavik.proto.DIRVOLUMES$DeleteVolumeResponse;
import com.peldavik.proto.DIRVOLUMES$EraseVolumeRequest;
import com.peldavik.proto.DIRVOLUMES$EraseVolumeResponse;
import com.peldavik.proto.DIRVOLUMES$GetEffectiveVolumeConfigurationRequest;
import com.peldavik.proto.DIRVOLUMES$GetVolumeListRequest;
import com.peldavik.proto.DIRVOLUMES$GetVolumeListResponse;
import com.peldavik.proto.DIRVOLUMES$GetVolumeMappingInfosRequest;
import com.peldavik.proto.DIRVOLUMES$GetVolumeMappingInfosResponse;
import com.peldavik.proto.DIRVOLUMES$GetVolumeTenantRequest;
import com.peldavik.proto.DIRVOLUMES$GetVolumeTenantResponse;
import com.peldavik.proto.DIRVOLUMES$GetVolumesRequest;
import com.peldavik.proto.DIRVOLUMES$GetVolumesResponse;
import com.peldavik.proto.DIRVOLUMES$HandleMirroredVolumeDisconnectRequest;
import com.peldavik.proto.DIRVOLUMES$HandleMirroredVolumeDisconnectResponse;
import com.peldavik.proto.DIRVOLUMES$RenameVolumeRequest;
import com.peldavik.proto.DIRVOLUMES$RenameVolumeResponse;
import com.peldavik.proto.DIRVOLUMES$ResetTombstonesRequest;
import com.peldavik.proto.DIRVOLUMES$ResetTombstonesResponse;
import com.peldavik.proto.DIRVOLUMES$ResolveVolumeNameRequest;
import com.peldavik.proto.DIRVOLUMES$ResolveVolumeNameResponse;
import com.peldavik.proto.DIRVOLUMES$SetMirroredVolumeSourceRequest;
import com.peldavik.proto.DIRVOLUMES$SetMirroredVolumeSourceResponse;
import com.peldavik.proto.DIRVOLUMES$SetPreferredPrimaryReplicaRequest;
import com.peldavik.proto.DIRVOLUMES$SetPreferredPrimaryReplicaResponse;
import com.peldavik.proto.DIRVOLUMES$StatVolumeRequest;
import com.peldavik.proto.DIRVOLUMES$StatVolumeResponse;
import com.peldavik.proto.DIRVOLUMES$StreamVolumeInfoRequest;
import com.peldavik.proto.DIRVOLUMES$StreamVolumeMappingsRequest;
import com.peldavik.proto.DIRVOLUMES$TerminateStreamVolumeMappingsRequest;
import com.peldavik.proto.DIRVOLUMES$TerminateStreamVolumeMappingsResponse;
import com.peldavik.proto.DIRVOLUMES$UpdateAsyncReplicationStateResponse;
import com.peldavik.proto.DIRVOLUMES$UpdateReplicaSetRequest;
import com.peldavik.proto.DIRVOLUMES$UpdateReplicaSetResponse;
import com.peldavik.proto.DIRVOLUMES$VolumeMappingInfo;
import com.peldavik.proto.DIRVOLUMES$VolumeMetadata;
import com.peldavik.proto.DIRVOLUMES$VolumeNameMapping;
import com.peldavik.proto.DIRVOLUMES$AsyncReplicationSource;
import com.peldavik.proto.DIRVOLUMES$AsyncReplicationSource$Builder;
import com.peldavik.proto.DIRVOLUMES$AsyncReplicationState;
import com.peldavik.proto.DIRVOLUMES$AsyncReplicationState$Builder;
import com.peldavik.proto.DIRVOLUMES$AsyncReplicationState$PreprocessingState;
import com.peldavik.proto.DIRVOLUMES$GetVolumeCountRequest;
import com.peldavik.proto.DIRVOLUMES$GetVolumeCountResponse;
import com.peldavik.proto.DIRVOLUMES$GetVolumeListResponse$Builder;
import com.peldavik.proto.DIRVOLUMES$GetVolumeMappingInfosResponse$Builder;
import com.peldavik.proto.DIRVOLUMES$GetVolumesResponse$Builder;
import com.peldavik.proto.DIRVOLUMES$RegisteredVolume;
import com.peldavik.proto.DIRVOLUMES$RegisteredVolume$Builder;
import com.peldavik.proto.DIRVOLUMES$ResolveVolumeNameResponse$Builder;
import com.peldavik.proto.DIRVOLUMES$StatVolumeResponse$Builder;
import com.peldavik.proto.DIRVOLUMES$StatVolumeResponse$StatRecord;
import com.peldavik.proto.DIRVOLUMES$UpdateAsyncReplicationStateRequest;
import com.peldavik.proto.DIRVOLUMESServiceSkeleton;
import com.peldavik.proto.LABEL;
import com.peldavik.proto.LABEL$Label;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.MRCMANAGEMENT$DeleteVolumeRequest;
import com.peldavik.proto.MRCMANAGEMENT$DeleteVolumeResponse;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity$Type;
import com.peldavik.proto.QUOTADATAMODEL$QuotaResourceUsage;
import com.peldavik.proto.QUOTADATAMODEL$Resource;
import com.peldavik.proto.QUOTADATAMODEL$Resource$Unit;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.registry.database.dao.LabelStore;
import com.peldavik.registry.database.dao.TenantManager;
import com.peldavik.registry.database.dao.VolumePredicateBuilder;
import com.peldavik.registry.database.dao.VolumeStore;
import com.peldavik.registry.placement.PlacementService;
import com.peldavik.registry.streaming.VolumeInfoStream;
import com.peldavik.registry.streaming.VolumeLookup;
import com.peldavik.registry.streaming.VolumeMappingService;
import com.peldavik.registry.volume.VolumeCreator;
import com.peldavik.registry.volume.VolumeRenamer;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.util.ByteStringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import lombok.SneakyThrows;

/**
 * Handlers reply through the RpcCall they receive. Argument and permission checks throw before any
 * reply is sent, so a rejected call never gets a partial response.
 */
public class VolumeServiceImpl extends DIRVOLUMESServiceSkeleton {
    /**
     * Used here only to check that streaming is ready before a volume-info or volume-mapping
     * stream is opened or ended.
     */
    private final RegistryDatabase streamCoordinator;
    final VolumeStore volumeDatabase;
    final TenantManager tenantDatabase;
    /**
     * Supplies the dynamic info and the last-access metric that toRegisteredVolume copies into
     * each RegisteredVolume.
     */
    private final DynamicVolumeInfoSource volumeStats;
    private final DeviceRegistryService deviceRegistry;
    /**
     * Loads quota usage for consuming entities; statVolume uses it to bound the space it reports.
     */
    private final QuotaManager quotaChecker;
    /**
     * Asked by toRegisteredVolume whether a volume uuid counts as high load.
     */
    private final LabelStore highLoadChecker;
    private final VolumeInfoStream volumeInfoStreamer;
    private final VolumeMappingService volumeMappingStreamer;

    /**
     * Gauge over device capacity, joined on the device-id key with a content-type match;
     * statVolume reads its value as total capacity.
     */
    private final MetricGauge capacityUsage;
    /**
     * Gauge over device usage, built the same way as capacityUsage, so capacity minus usage gives
     * the physical free space in statVolume.
     */
    private final MetricGauge consumedUsage;
    /**
     * Caches parsed network restrictions by filter string. Because it is a concurrent map,
     * computeIfAbsent stores nothing when the parser throws, so a filter that fails to parse is
     * parsed again on its next use.
     */
    private final Map<String, AddressParser> networkRestrictionCache;
    /**
     * Creates the management client that deleteVolume uses to reach the metadata service hosting a
     * volume.
     */
    private final ClientFactory metadataClientFactory;

    private final VolumeCreator volumeCreator;
    private final VolumeRenamer volumeRenamer;
    private final RpcAccessControl authorizer;
    private final AccessFilterFactory accessFilterFactory;

    public VolumeServiceImpl(RegistryDatabase streamCoordinator, VolumeStore volumeDatabase, TenantManager tenantDatabase,
                             DynamicVolumeInfoSource volumeStats, PlacementService placementRules, DeviceRegistryService deviceRegistry,
                             QuotaManager quotaChecker, MetricSource statSource, LabelStore highLoadChecker,
                             VolumeInfoStream volumeInfoStreamer, VolumeMappingService volumeMappingStreamer,
                             ClientFactory metadataClientFactory, VolumeCreator volumeCreator, VolumeRenamer volumeRenamer,
                             RpcAccessControl authorizer, AccessFilterFactory accessFilterFactory) {

        this.volumeDatabase = volumeDatabase;
        this.tenantDatabase = tenantDatabase;
        this.volumeStats = volumeStats;
        this.deviceRegistry = deviceRegistry;
        this.quotaChecker = quotaChecker;
        this.streamCoordinator = streamCoordinator;
        this.highLoadChecker = highLoadChecker;
        this.volumeInfoStreamer = volumeInfoStreamer;
        this.volumeMappingStreamer = volumeMappingStreamer;
        this.metadataClientFactory = metadataClientFactory;
        this.authorizer = authorizer;
        this.accessFilterFactory = accessFilterFactory;
        this.volumeCreator = volumeCreator;
        this.volumeRenamer = volumeRenamer;

        // init stats
        {
            // deviceIdKey is a compile-time constant String, so it is inlined here even though its
            // declaration comes later in the class.
            MetricValue deviceType = statSource.metric("/registry/device/content_type", deviceIdKey);
            MetricValue diskCapacity = statSource.metric("/device/capacity", deviceIdKey);
            // The KeyedJoin pairs each device's capacity with a content-type match on the same
            // device-id key, combined with AND. Devices whose content type is not the listed value
            // are therefore left out of the gauge.
            capacityUsage = new MetricGauge(
                new DynamicValue(
                    new KeyedJoin(
                        diskCapacity,
                        StatusMatch.of(deviceType, new String[]{"D"}),
                        deviceIdKey,
                        BooleanOp.AND
                    )
                )
            );
            // Registering the gauge with the metric source is what feeds it values; statVolume
            // reads it with a default of 0.0 for when nothing has arrived yet.
            statSource.register(capacityUsage);
        }

        // init stats
        {
            MetricValue deviceType = statSource.metric("/registry/device/content_type", deviceIdKey);
            MetricValue diskUsage = statSource.metric("/device/usage", deviceIdKey);
            // Same join as capacityUsage, but over the usage metric, so both gauges cover the same
            // set of devices and their difference stays meaningful.
            consumedUsage = new MetricGauge(
                new DynamicValue(
                    new KeyedJoin(
                        diskUsage,
                        StatusMatch.of(deviceType, new String[]{"D"}),
                        deviceIdKey,
                        BooleanOp.AND
                    )
                )
            );
            statSource.register(consumedUsage);
        }

        // Built empty; parseNetworkRestriction fills it lazily, one entry per distinct filter
        // string.
        this.networkRestrictionCache = Maps.newConcurrentMap();
        // The block size is read once at construction. A later change to the constant does not
        // affect a running instance; the constant defaults to 4096.
        this.blockSize = statvfsBlockSizeConstant.get();
    }

    /**
     * How long a non-forced erase waits before data erasure. It defaults to one hour and is read
     * through getInMs when the erase is scheduled.
     */
    private static final TimeConstant eraseGracePeriod = new TimeConstant("healthManager.eraseVolume.gracePeriod", 1, TimeUnit.HOURS);
    /**
     * Shared by every instance. parseNetworkRestriction passes it to computeIfAbsent to turn a
     * filter string into an AddressParser.
     */
    static final Function networkRestrictionParser = new VolumeIdParser();
    /**
     * Instance field initializers run before the constructor body, so this is ready even though it
     * is declared after the constructor. getVolumeList uses it to map a tenant id to its name.
     */
    private final Function tenantNameLookup = new TenantNameFunction(this);

    @Override
    @SneakyThrows
    public void createVolume(DIRVOLUMES$CreateVolumeRequest request, RpcCall rpcCallContext)
    {
        // The tenant is resolved before any permission check, because the VOLUME_CREATE check
        // needs a concrete tenant id. See resolveTenantId for how a missing request tenant is
        // filled in.
        AccessContext accessContext = authorizer.resolveAccessScope(rpcCallContext);
        ByteString tenantId = resolveTenantId(accessContext, request.getTenantIdBytes());

        checkArgument(!tenantId.isEmpty(), "Target tenant id missing");
        accessContext.requirePermission(Permission.VOLUME_CREATE, tenantId);
        // The request id is stored on the new volume and compared on a later call with the same
        // name, so a zero id would make retries impossible to tell apart from a fresh create.
        checkArgument(rpcCallContext.getRequestId() != 0, "Invalid RPC request id");
        Volume createdVolume;

        try (final DatabaseTransaction txn = SystemStateProvider.getSnapshot()) {
            Volume maybeVolume = txn.findVolumeByName(request.getName(), tenantId.toStringUtf8());
            // Creating the same name twice is idempotent only for the same RPC request id. A
            // resent request gets back the volume it already created, while a different request
            // with the same name fails with ENTITY_EXISTS_ALREADY. For example, a volume created
            // by request 42 is returned to a retry of 42 but rejected for request 43.
            if (maybeVolume != null) {
                if (maybeVolume.getCreatedByRpcRequestId() != rpcCallContext.getRequestId()) {
                    throw new ErrorResponseException(RPC$ErrorType.ENTITY_EXISTS_ALREADY, "Volume name %s already exists in tenant"
                            + " %s with as %s", request.getName(),
                            tenantId.toStringUtf8(),
                            maybeVolume.getUuid());
                }
                // On this retry path nothing is written or committed; the existing volume's uuid,
                // replicas and tenant are returned as they are.
                createdVolume = maybeVolume;
            } else {
                // An empty uuid in the request becomes null, and an absent async replication
                // source becomes null, so VolumeCreator receives null for anything the caller did
                // not supply. The client address, user name and request id are passed through for
                // the creator to record.
                createdVolume = volumeCreator.createVolume(txn, tenantId, request.getName(),
                        request.getUuidBytes().isEmpty() ? null : request.getUuid(),
                        request.getReplicaSetList(), request.hasAsyncReplicationSource() ? request.getAsyncReplicationSource() : null,
                        rpcCallContext.getClientIdentity().getClientAddress().getAddress(),
                        accessContext.getUserNameBytes(),
                        null,
                        rpcCallContext.getRequestId());

                // Labels are written in the same transaction as the volume, so one commit stores
                // both. The template fixes the namespace to SYSTEM and the entity type to VOLUME;
                // each label overrides the entity id, name and value.
                for (LABEL$Label label : request.getLabelList()) {
                    txn.addLabel(volumeLabelTemplate.setEntityId(createdVolume.getUuid())
                            .setNameBytes(label.getNameBytes())
                            .setValueBytes(label.getValueBytes())
                            .build());
                }
                txn.commit();

                Logging.logMessage(Logging.LEVEL_INFO, this, "Created volume %s (%s) in tenant %s", createdVolume.getName(), createdVolume.getUuid(), createdVolume.getTenantId());
            }
        }

        // Both the create path and the retry path reach this reply, which reports the stored uuid,
        // the replica device ids and the tenant.
        rpcCallContext.sendResponse(DIRVOLUMES$CreateVolumeResponse.newBuilder()
                .setUuid(createdVolume.getUuid())
                .addAllReplicaSet(createdVolume.getReplicaDeviceIds())
                .setTenantIdBytes(createdVolume.getTenantIdBytes())
                .build(), null);
    }

    @Override
    public void renameVolume(DIRVOLUMES$RenameVolumeRequest request, RpcCall rpcCallContext) throws ErrorResponseException {
        // Both arguments are checked before the access scope is resolved, so a malformed request
        // fails without an authorization lookup.
        checkArgument(!request.getUuid().isEmpty(), "Missing volume uuid");
        checkArgument(!request.getNewName().isEmpty(), "Missing new volume name");

        AccessContext accessContext = authorizer.resolveAccessScope(rpcCallContext);
        try (final DatabaseTransaction txn = SystemStateProvider.getSnapshot()) {
            // Checks and the rename itself are left to VolumeRenamer, which receives the access
            // context; the rename is stored only if it returns normally so the commit is reached.
            volumeRenamer.renameVolume(txn, request.getUuid(), request.getNewName(), accessContext);
            txn.commit();
        }
        Logging.logMessage(Logging.LEVEL_INFO, this, "Renamed volume %s to %s.", request.getUuid(), request.getNewName());
        rpcCallContext.sendResponse(DIRVOLUMES$RenameVolumeResponse.getDefaultInstance(), null);
    }

    /**
     * Marks a volume deleted with the health manager's name as the acting principal, without any
     * access check or reply. A uuid that is not found is ignored silently.
     */
    public void purgeVolume(ByteString uuidBytes) {
        String uuid = uuidBytes.toStringUtf8();
        try (final DatabaseTransaction txn = SystemStateProvider.getSnapshot()){
            MutableVolume volume = txn.findMutableVolume(uuid);
            if (volume == null) {
                return;
            }
            txn.markVolumeDeleted(HealthManager.healthManagerName, volume);
            txn.commit();
        }
    }

    @Override
    public void deleteVolume(DIRVOLUMES$DeleteVolumeRequest request, RpcCall rpcCallContext) {
        // The check is on the raw bytes, so only an empty uuid field is rejected here.
        checkArgument(!request.getUuidBytes().isEmpty(), "No target volume uuid given.");
        String volumeUuid = request.getUuid();

        try (final DatabaseTransaction txn = SystemStateProvider.getSnapshot()) {
            MutableVolume volume = txn.findMutableVolume(volumeUuid);
            // Deleting an unknown volume succeeds with an empty response, so repeated deletes of
            // the same uuid do not fail.
            if (volume == null) {
                rpcCallContext.sendResponse(DIRVOLUMES$DeleteVolumeResponse.getDefaultInstance(), null);
                return;
            }

            final ActingPrincipal caller;
            // Management callers need VOLUME_DELETE on the volume's own tenant. Any other caller
            // must be a service and is then recorded by its client identity. Either way the
            // caller's short principal name is stored with the deletion mark.
            if (authorizer.hasManagementAccess(rpcCallContext)) {
                AccessContext ctx = authorizer.resolveAccessScope(rpcCallContext);
                ctx.requirePermission(Permission.VOLUME_DELETE, volume.getTenantIdBytes());
                caller = ctx;
            } else {
                // Without management access only services may delete volumes
                ServiceAccessControl.allowOnlyServices(rpcCallContext);
                caller = rpcCallContext.getClientIdentity();
            }

            txn.markVolumeDeleted(caller.getShortPrincipalName(), volume);

            // With only-delete-in-registry set, the mark is committed and the metadata service is
            // never contacted.
            if (request.getOnlyDeleteInRegistry()) {
                txn.commit();
                rpcCallContext.sendResponse(DIRVOLUMES$DeleteVolumeResponse.getDefaultInstance(), null);
                return;
            }

            // The client is addressed by the volume uuid and tries each target once.
            MRCMANAGEMENTServiceClient mrcClient =
                metadataClientFactory.createManagementClientAt("volume:" + volumeUuid, RetryOptions$RetryBehavior.ONCE_PER_TARGET);

            // Pending changes are flushed before the remote call, and the transaction is handed to
            // the callback rather than committed on this path.
            txn.flushPending();

            // The callback finishes the deletion once the metadata service answers
            RpcControl rpcControl = new RpcControl(MRCMANAGEMENT$DeleteVolumeResponse.getDefaultInstance());
            // No response is sent on this path. DeleteVolumeCallback receives the request, the
            // transaction, the caller's RpcCall and the uuid, so the result of the metadata-side
            // delete decides how the call ends.
            rpcControl.setListener(new DeleteVolumeCallback(this, request, rpcControl, txn, rpcCallContext, volumeUuid));
            mrcClient.deleteVolume(MRCMANAGEMENT$DeleteVolumeRequest.newBuilder().setVolumeId(request.getUuid()).build(),
                    rpcControl);
        }
    }

    @Override
    public void eraseVolume(DIRVOLUMES$EraseVolumeRequest request, RpcCall rpcCall) throws ErrorResponseException {
        // The scope is resolved first, but the VOLUME_ERASE check waits until the volume is found,
        // because it needs the volume's tenant.
        AccessContext ctx = authorizer.resolveAccessScope(rpcCall);
        String volumeUuid = request.getUuid();

        try (final DatabaseTransaction txn = SystemStateProvider.getSnapshot()) {
            MutableVolume volume = txn.findMutableVolume(volumeUuid);
            // Erasing an unknown volume returns an empty success, just as deleteVolume does.
            if (volume == null) {
                rpcCall.sendResponse(DIRVOLUMES$EraseVolumeResponse.getDefaultInstance(), null);
                return;
            }
            ctx.requirePermission(Permission.VOLUME_ERASE, volume.getTenantIdBytes());

            // A volume that still has S3 buckets is refused with ENTITY_IN_USE, before force is
            // even looked at.
            if (!volume.getS3BucketNames().isEmpty()) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_IN_USE, "Volume %s is still published via the S3 "
                    + "interface - delete all buckets first.", volumeUuid);
            }

            // Force sets the erasure timestamp to zero, which takes the place of any grace period.
            // A forced request is honored even when the volume was already scheduled.
            if (request.getForce()) {
                volume.setErasureRequestTimestampMs(0);

                String msg = "Requested deletion of volume " + volumeUuid
                    + " immediately.";
                Logging.logMessage(Logging.LEVEL_INFO, this, "Requested deletion of volume %s immediately.", volumeUuid);
                txn.addAuditEvent(ctx.getShortPrincipalName(), msg, DIRDATAMODEL$AuditEvent$SubjectType.VOLUME, volumeUuid, null);
            } else {
                // A non-forced erase on a volume that is already scheduled returns at once and
                // leaves the earlier timestamp in place, so repeating the request does not push
                // the erasure back.
                if (volume.isScheduledForErasure()) {
                    rpcCall.sendResponse(DIRVOLUMES$EraseVolumeResponse.getDefaultInstance(), null);
                    return;
                }
                // The scheduled time is the value from TimeSync.getMicros plus the grace period in
                // milliseconds. It is stored on the volume and also shown in the log and audit
                // message as a Date.
                long scheduledTs = TimeSync.getMicros() + eraseGracePeriod.getInMs();
                volume.setErasureRequestTimestampMs(scheduledTs);
                Date scheduledDate = new Date(scheduledTs);

                String msg = "Requested deletion of volume " + volumeUuid
                    + " with data erasure at " + scheduledDate + ".";
                Logging.logMessage(Logging.LEVEL_INFO, this, "Requested deletion of volume %s with data erasure at %s.", volumeUuid,
                    scheduledDate, scheduledTs);
                txn.addAuditEvent(ctx.getShortPrincipalName(), msg, DIRDATAMODEL$AuditEvent$SubjectType.VOLUME, volumeUuid, null);
            }
            // Both branches reach this single commit, so the timestamp and its audit event are
            // stored together.
            txn.commit();
        }
        rpcCall.sendResponse(DIRVOLUMES$EraseVolumeResponse.getDefaultInstance(), null);
    }

    @Override
    public void cancelVolumeErasure(DIRVOLUMES$CancelVolumeErasureRequest request, RpcCall rpcCall) throws ErrorResponseException {
        // Unlike the other handlers, this one uses require for the uuid check.
        require(!request.getVolumeUuid().isEmpty(), "Volume uuid target is missing");

        AccessContext ctx = authorizer.resolveAccessScope(rpcCall);
        String volumeUuid = request.getVolumeUuid();

        try (final DatabaseTransaction txn = SystemStateProvider.getSnapshot()) {
            MutableVolume volume = txn.findMutableVolume(volumeUuid);
            // A missing volume fails through require here, while eraseVolume quietly succeeds for
            // one.
            require(volume, "Volume not found %s", volumeUuid);
            ctx.requirePermission(Permission.VOLUME_ERASE_CANCEL, volume.getTenantIdBytes());

            // Cancelling when no erasure is scheduled fails with CANCELLED instead of succeeding
            // silently.
            if (!volume.isScheduledForErasure()) {
                throw new ErrorResponseException(RPC$ErrorType.CANCELLED,
                    "Volume has not been scheduled for erasure: %s", volumeUuid);
            }
            // Clearing the timestamp, rather than setting it to zero, removes the schedule; a
            // forced erase stores zero instead.
            volume.clearErasureRequestTimestampMs();

            String msg = "Cancelled erasure of volume " + volumeUuid + ".";
            txn.addAuditEvent(ctx.getShortPrincipalName(), msg, DIRDATAMODEL$AuditEvent$SubjectType.VOLUME, volumeUuid, null);
            txn.commit();
        }

        Logging.logMessage(Logging.LEVEL_INFO, this, "Cancelled erasure of volume %s", volumeUuid);
        rpcCall.sendResponse(DIRVOLUMES$CancelVolumeErasureResponse.getDefaultInstance(), null);
    }

    @Override
    public void getVolumes(DIRVOLUMES$GetVolumesRequest request, RpcCall rpcCallContext) {
        // An empty uuid list puts no restriction on which volumes are returned; a non-empty list
        // keeps only the volumes named in it.
        Set<ByteString> includeVolumeIds = new HashSet<>(request.getUuidList().asByteStringList());
        final AccessContext ctx;
        // A null ctx stands for a service caller and is passed as the access part of both filters
        // below.
        if (authorizer.hasManagementAccess(rpcCallContext)) {
            ctx = authorizer.resolveAccessScope(rpcCallContext);
        } else {
            ServiceAccessControl.allowOnlyServices(rpcCallContext);
            ctx = null;
        }

        Set<Long> devices = new HashSet<>(request.getOnlyWithReplicasOnDeviceIdList());

        // The include-deleted path reads from the volume store through VolumeListFilter instead of
        // the in-memory state, and returns as soon as that walk ends.
        if (request.getOBSOLETEIncludeDeleted()) {
            final DIRVOLUMES$GetVolumesResponse$Builder response = DIRVOLUMES$GetVolumesResponse.newBuilder();
            volumeDatabase.visitAll(new VolumeListFilter(this, ctx, includeVolumeIds, devices, response));
            rpcCallContext.sendResponse(response.build(), null);
            return;
        }

        // The tenant domain filter is applied only when the request names one; an empty domain is
        // passed as null.
        Predicate<Volume> predicate = VolumePredicateBuilder.builder()
                .withVolumeUuids(devices)
                .withAccess(ctx)
                .withTenantDomain(request.getTenantDomain().isEmpty() ? null : request.getTenantDomain())
                .build();

        SystemState state = SystemStateProvider.getState();
        final DIRVOLUMES$GetVolumesResponse$Builder response = DIRVOLUMES$GetVolumesResponse.newBuilder();
        for (Volume volume: state.getVolumes()) {
            // The uuid set is checked before the predicate, so volumes outside the requested set
            // cost no access evaluation.
            if (!includeVolumeIds.isEmpty() && !includeVolumeIds.contains(volume.getUuidBytes())) {
                continue;
            }

            if (!predicate.apply(volume)) {
                continue;
            }

            // Each match is converted by the volume itself into the RegisteredVolume form for the
            // reply.
            response.addVolume(volume.toRegisteredVolume());
        }
        rpcCallContext.sendResponse(response.build(), null);
    }

    /**
     * Walks the volume store with filters for mirroring, unavailable devices and excluded uuids.
     * VolumeCollector adds each match to the list, which is returned empty when nothing matches.
     */
    public List<DIRDATAMODEL$FilesystemVolume> findVolumes(boolean includeOnlyMirrored, Collection<String> unavailableDeviceIds,
            Collection<Long> unavailableOSDDeviceIds, Collection<String> excludedUuids) {
        ArrayList<DIRDATAMODEL$FilesystemVolume> result = new ArrayList<>();
        volumeDatabase.scanVolumes(includeOnlyMirrored, unavailableDeviceIds, unavailableOSDDeviceIds, excludedUuids,
                new VolumeCollector(this, result));

        return result;
    }

    @Override
    public void getVolumeMappingInfos(DIRVOLUMES$GetVolumeMappingInfosRequest request, RpcCall rpcCallContext)
    {
        // Requests that ask for deleted volumes are rejected outright on this call.
        checkArgument(!request.getOBSOLETEIncludeDeleted(), "Listing volume tombstones is not supported anymore");

        AccessContext ctx = authorizer.resolveAccessScope(rpcCallContext);

        // The predicate combines the optional tenant domain, the caller's access and the request's
        // include-mirrored flag.
        Predicate<Volume> predicate = VolumePredicateBuilder.builder()
                .withTenantDomain(request.getTenantDomain().isEmpty() ? null : request.getTenantDomain())
                .withAccess(ctx)
                .includeMirrored(request.getIncludeMirrored())
                .build();

        SystemState state = SystemStateProvider.getState();
        final DIRVOLUMES$GetVolumeMappingInfosResponse$Builder response = DIRVOLUMES$GetVolumeMappingInfosResponse.newBuilder();
        for (Volume volume: state.getVolumes()) {
            if (!predicate.apply(volume)) {
                continue;
            }

            // Only the uuid, name and tenant id are sent for each volume; no replica or stats data
            // goes out.
            response.addVolumeMappingInfo(DIRVOLUMES$VolumeMappingInfo.newBuilder()
                    .setUuidBytes(volume.getUuidBytes())
                    .setNameBytes(volume.getNameBytes())
                    .setTenantIdBytes(volume.getTenantIdBytes())
                    .build());
        }
        rpcCallContext.sendResponse(response.build(), null);
    }

    @Override
    public void getVolumeList(DIRVOLUMES$GetVolumeListRequest request, RpcCall rpcCallContext) {
        Predicate<Volume> predicate;
        // A service calling without delegated user credentials sees every volume. A management
        // caller gets a predicate that always includes mirrored volumes. Anyone else is filtered
        // by the access filter factory.
        if (rpcCallContext.getClientIdentity().isService() && rpcCallContext.getDelegationCredentials() == null) {
            predicate = AccessPredicates.allowAll();
        } else if (authorizer.hasManagementAccess(rpcCallContext)) {
            AccessContext accessContext = authorizer.resolveAccessScope( rpcCallContext);
            predicate = VolumePredicateBuilder.builder()
                    .withAccess(accessContext)
                    .withTenantDomain(request.getTenantDomain().isEmpty() ? null : request.getTenantDomain())
                    .includeMirrored(true)
                    .build();
        } else {
            try {
                predicate = accessFilterFactory.createFilter(rpcCallContext);
            } catch (AccessDeniedException e) {
                rpcCallContext.sendResponse(DIRVOLUMES$GetVolumeListResponse.getDefaultInstance(), null);
                return;
            }
        }

        // Holds tenant names for this call only, so each distinct tenant id is looked up once. For
        // example, ten volumes spread over two tenants cost two lookups.
        final Map<String, ByteString> tenantNames = new HashMap<>();
        SystemState state = SystemStateProvider.getState();

        final DIRVOLUMES$GetVolumeListResponse$Builder response = DIRVOLUMES$GetVolumeListResponse.newBuilder();
        for (Volume volume : state.getVolumes()) {
            if (!predicate.apply(volume)) {
                continue;
            }

            ByteString tenantName = tenantNames.computeIfAbsent(volume.getTenantId(), tenantNameLookup);
            response.addVolume(DIRVOLUMES$VolumeNameMapping.newBuilder()
                    .setUuidBytes(volume.getUuidBytes())
                    .setNameBytes(volume.getNameBytes())
                    .setTenantIdBytes(volume.getTenantIdBytes())
                    .setTenantNameBytes(tenantName));
        }
        rpcCallContext.sendResponse(response.build(), null);
    }

    @Override
    public void getVolumeCount(final DIRVOLUMES$GetVolumeCountRequest request, final RpcCall rpcCallContext) {
        AccessContext accessContext = null;
        // Non-management callers must be services; they keep a null context and have every volume
        // counted.
        if (authorizer.hasManagementAccess(rpcCallContext)) {
            accessContext = authorizer.resolveAccessScope(rpcCallContext);
        } else {
            ServiceAccessControl.allowOnlyServices(rpcCallContext);
        }

        SystemState state = SystemStateProvider.getState();

        int result = 0;
        if (accessContext == null) {
            result = state.getVolumes().size();
        } else {
            // Management callers count only volumes whose tenant grants them VOLUME_LIST. With
            // three volumes, two of them in a tenant the caller can list, the count is 2.
            for (Volume volume: state.getVolumes()) {
                // all tenants or only subset, count them
                if (!accessContext.hasPermission(Permission.VOLUME_LIST, volume.getTenantIdBytes())) {
                    continue;
                }
                result++;
            }
        }

        rpcCallContext.sendResponse(DIRVOLUMES$GetVolumeCountResponse.newBuilder()
                .setVolumeCount(result).build(), null);
    }

    @Override
    public void updateReplicaSet(DIRVOLUMES$UpdateReplicaSetRequest request, RpcCall rpcCallContext) {
        // The uuid must be set, the metadata device list must not be empty, and the version must
        // not be negative. The version is not compared with the stored one here.
        checkArgument(!request.getUuid().isEmpty(), "Volume replica set update invalid.");
        checkArgument(!request.getMetadataDeviceIdList().isEmpty(), "Volume replica set update invalid.");
        checkArgument(request.getReplicaSetVersion() >= 0, "The replica set version is invalid.");

        // Management callers need VOLUME_REPLICA_SET_MANAGE, which is checked without a tenant
        // argument; every other caller must be a service.
        if (authorizer.hasManagementAccess(rpcCallContext)) {
            AccessContext accessContext = authorizer.resolveAccessScope(rpcCallContext);
            accessContext.requirePermission(Permission.VOLUME_REPLICA_SET_MANAGE);
        } else {
            ServiceAccessControl.allowOnlyServices(rpcCallContext);
        }

        try (final DatabaseTransaction txn = SystemStateProvider.getSnapshot()) {
            MutableVolume volume = txn.findMutableVolume(request.getUuid());
            // A missing volume gets an error response built by RpcChecks instead of a thrown
            // exception.
            if (volume == null) {
                rpcCallContext.sendErrorResponse(RpcChecks.error("Volume not found: " + request.getUuid()));
                return;
            }

            // The new version and the device list are handed over together, so the replica list
            // and its version change in one commit.
            volume.setReplicas(request.getReplicaSetVersion(), request.getMetadataDeviceIdList());
            txn.commit();
        }

        rpcCallContext.sendResponse(DIRVOLUMES$UpdateReplicaSetResponse.getDefaultInstance(), null);
    }

    @Override
    public void setPreferredPrimaryReplica(DIRVOLUMES$SetPreferredPrimaryReplicaRequest request, RpcCall rpcCall)
            throws ErrorResponseException {

        checkArgument(!request.getUuid().isEmpty(), "Volume UUID missing");

        if (authorizer.hasManagementAccess(rpcCall)) {
            AccessContext ctx = authorizer.resolveAccessScope(rpcCall);
            ctx.requirePermission(Permission.VOLUME_REPLICA_SET_MANAGE);
        } else {
            ServiceAccessControl.allowOnlyServices(rpcCall);
        }

        try (final DatabaseTransaction txn = SystemStateProvider.getSnapshot()) {
            // Existence is checked in the volume store before the snapshot lookup. A volume that
            // fails this check causes ENTITY_NOT_FOUND.
            if (!volumeDatabase.volumeExists(request.getUuid(), null)) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "Volume %s not found", request.getUuid());
            }

            MutableVolume volume = txn.findMutableVolume(request.getUuid());
            // If the store reports the volume but the snapshot has no mutable copy, nothing is
            // changed or committed, and the success reply below is still sent.
            if (volume != null) {
                // A device id of zero clears the preferred primary replica. Any other id must name
                // a known device that has a METADATA_DEVICE content entry.
                if (request.getMetadataDeviceId() == 0) {
                    volume.setPreferredPrimaryReplicaDeviceId(0);
                } else {
                    AbstractDevice device = txn.getDeviceById(request.getMetadataDeviceId());
                    checkArgument(device != null, "Unknown device %d", request.getMetadataDeviceId());
                    checkArgument(device.hasContentEntry(DIRDATAMODEL$DeviceContent$ContentType.METADATA_DEVICE),
                        "Cannot set preferred primary replica device because device %d is not a metadata device", request.getMetadataDeviceId());
                    volume.setPreferredPrimaryReplicaDeviceId(request.getMetadataDeviceId());
                }

                txn.commit();
            }
        }
        rpcCall.sendResponse(DIRVOLUMES$SetPreferredPrimaryReplicaResponse.getDefaultInstance(), null);
    }

    /**
     * Returns null when the volume is unknown or marked deleted. Otherwise it returns the distinct
     * device ids of its replicas, so two replicas on one device give a single entry.
     */
    public Set<Long> getVolumeDeviceIds(String uuid) {
        DIRDATAMODEL$FilesystemVolume volume = volumeDatabase.getVolume(uuid);
        if (volume == null || volume.getDeleted()) {
            return null;
        }

        Set<Long> result = Sets.newHashSet();
        for (DIRDATAMODEL$FilesystemVolumeReplica replica : volume.getReplicaList()) {
            result.add(replica.getDeviceId());
        }
        return result;
    }

    @Override
    @SneakyThrows
    public void resolveVolumeName(DIRVOLUMES$ResolveVolumeNameRequest request, RpcCall rpcCallContext) {
        // This value is only a starting point; it is filled in from the caller's default tenant or
        // from delegated credentials when needed.
        String tenantId = request.getTenantDomain();

        // A management caller without a tenant in the request falls back to its default tenant. A
        // service must name the tenant itself. Any other caller must pass the access filter
        // factory, and the tenant then comes from its delegated credentials, replacing whatever
        // the request named.
        if (authorizer.hasManagementAccess(rpcCallContext)) {
            AccessContext accessContext = authorizer.resolveAccessScope(rpcCallContext);
            assert accessContext.isTenantScoped();
            if (tenantId.isEmpty()) {
                tenantId = accessContext.getDefaultTenantIdBytes().toStringUtf8();
            }
        } else if (rpcCallContext.getClientIdentity().isService()) {
            // services have to name the tenant themselves
            assert !tenantId.isEmpty();
        } else {
            accessFilterFactory.createFilter(rpcCallContext);
            tenantId = rpcCallContext.getDelegationCredentials().getTenantDomain();
        }

        // The tenant must be non-empty and must not contain a slash once all the fallbacks above
        // have been tried.
        checkArgument(!Strings.isNullOrEmpty(tenantId),
                "No valid tenant id given and none could be inferred: " + request + " " + rpcCallContext.getDelegationCredentials());
        checkArgument(!tenantId.contains("/"), "Malformed tenant id: " + tenantId);

        final DIRVOLUMES$ResolveVolumeNameResponse$Builder response = DIRVOLUMES$ResolveVolumeNameResponse.newBuilder();

        try (com.peldavik.registry.database.DatabaseTransaction txn = volumeDatabase.beginTransaction()) {
            List<DIRDATAMODEL$FilesystemVolume> volumes = volumeDatabase.getVolumesByName(request.getName(), tenantId, txn);
            // At most one volume is expected per name and tenant; the loop sets the uuid of each
            // match, so the last one found wins.
            assert volumes.size() < 2 : "Ambiguous volume " + request.getName() + "@" + request.getTenantDomain();

            for (DIRDATAMODEL$FilesystemVolume volume: volumes) {
                response.setVolumeUuid(volume.getUuid());
            }

            // When no volume has this name, the name is tried as a volume uuid. That lookup
            // succeeds only for a volume that is not marked deleted, and otherwise fails with
            // ENTITY_NOT_FOUND.
            if (volumes.isEmpty()) {
                // The name may also be a volume uuid
                DIRDATAMODEL$FilesystemVolume volume = volumeDatabase.getVolume(request.getName());
                if (volume != null && !volume.getDeleted()) {
                    response.setVolumeUuid(volume.getUuid());
                } else {
                    throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "Volume not found %s %s",
                        request.getName(), request.getTenantDomain());
                }
            }
        }

        rpcCallContext.sendResponse(response.build(), null);
    }

    /**
     * A static constant, so it is initialized before any constructor reads it. The 4096 is the
     * default block size used by statVolume.
     */
    private static final IntegerConstant statvfsBlockSizeConstant = new IntegerConstant("registry.statvfsBlockSize", 4096);

    @Override
    public void getVolumeTenant(DIRVOLUMES$GetVolumeTenantRequest request, RpcCall rpcCallContext) {
        checkArgument(!request.getVolumeUuid().isEmpty(), "No volume UUID provided");
        // Reads the current in-memory state and performs no access check before returning the
        // tenant.
        Volume volume = SystemStateProvider.getState().getVolume(request.getVolumeUuid());
        require(volume, "Volume not found %s", request.getVolumeUuid());

        rpcCallContext.sendResponse(DIRVOLUMES$GetVolumeTenantResponse.newBuilder().setTenantDomain(volume.getTenantId()).build(), null);
    }

    @Override
    public void configureVolume(DIRVOLUMES$ConfigureVolumeRequest request, RpcCall rpcCallContext) {
        checkArgument(!request.getVolumeUuid().isEmpty(), "Volume uuid not set.");

        AccessContext accessContext = authorizer.resolveAccessScope(rpcCallContext);

        try (final DatabaseTransaction txn = SystemStateProvider.getSnapshot()) {
            MutableVolume volume = txn.findMutableVolume(request.getVolumeUuid());
            require(volume, "Volume not found %s", request.getVolumeUuid());

            // A request without volume metadata is acknowledged before anything is changed, and
            // nothing is committed.
            if (!request.hasVolumeMetadata()) {
                rpcCallContext.sendResponse(DIRVOLUMES$ConfigureVolumeResponse.getDefaultInstance(), null);
                return;
            }

            @SuppressWarnings("deprecation")
            DIRVOLUMES$VolumeMetadata volumeMetadata = request.getVolumeMetadata();
            // Any value in the obsolete configuration field is rejected with an argument error.
            checkArgument(volumeMetadata.getOBSOLETEUseConfiguration().isEmpty(), "Volume configurations are no longer supported");

            // Changing the tenant requires VOLUME_CHANGE_TENANT on the volume's current tenant. An
            // audit event is added only when setTenantId returns true.
            if (!volumeMetadata.getDomain().isEmpty()) {
                accessContext.requirePermission(Permission.VOLUME_CHANGE_TENANT, volume.getTenantIdBytes());

                if (volume.setTenantId(volumeMetadata.getDomain())) {
                    txn.addAuditEvent(accessContext.getShortPrincipalName(),
                        "Changed volume tenant domain to " + volumeMetadata.getDomain(),
                        DIRDATAMODEL$AuditEvent$SubjectType.VOLUME, request.getVolumeUuid(), null);
                }
            }
            // Reached whether or not a new domain was given, so a request with metadata but no
            // domain commits without changes.
            txn.commit();
        }

        rpcCallContext.sendResponse(DIRVOLUMES$ConfigureVolumeResponse.getDefaultInstance(), null);
    }

    @Override
    public void setMirroredVolumeSource(DIRVOLUMES$SetMirroredVolumeSourceRequest request, RpcCall rpcCall) {
        // The permission is checked before the uuid is validated, so a caller without
        // VOLUME_MIRROR_SET_SOURCE learns nothing about the volume.
        AccessContext ctx = authorizer.resolveAccessScope(rpcCall);
        ctx.requirePermission(Permission.VOLUME_MIRROR_SET_SOURCE);

        try (final DatabaseTransaction txn = SystemStateProvider.getSnapshot()) {
             checkArgument(!request.getVolumeUuid().isEmpty(), "volume_uuid is missing");

            MutableVolume volume = txn.findMutableVolume(request.getVolumeUuid());
            if (volume == null) {
                rpcCall.sendErrorResponse(RpcChecks.error("Volume not found: " + request.getVolumeUuid()));
                return;
            }

            DIRDATAMODEL$AsyncReplicationSource oldValue = volume.getAsyncReplicationSource();
            // Only volumes that already have an async replication source can change it.
            checkState(oldValue != null, "Cannot change source, volume is not mirrored: %s", request.getVolumeUuid());

            DIRVOLUMES$AsyncReplicationSource newValue = request.getAsyncReplicationSource();
            // The remote volume uuid is always copied from the stored source. A request that tries
            // to set it is rejected, and so is one with no registry targets.
            checkArgument(!newValue.hasRemoteVolumeUuid(), "Cannot change source volume uuid, leave empty: %s", newValue);

            DIRDATAMODEL$AsyncReplicationSource$Builder newSource = DIRDATAMODEL$AsyncReplicationSource.newBuilder();
            newSource.setRemoteVolumeUuidBytes(oldValue.getRemoteVolumeUuidBytes());

            checkArgument(newValue.getOBSOLETERemoteRegistryTargetCount() > 0,
                    "Mirroring source not set, disconnecting mirrored volume this way is not supported");
            newSource.addAllOBSOLETERemoteRegistryTarget(newValue.getOBSOLETERemoteRegistryTargetList());

            // The old source is replaced as a whole: the stored remote uuid is kept, and the
            // registry target list is taken from the request.
            volume.setAsyncReplicationSource(newSource);
            txn.commit();
        }

        rpcCall.sendResponse(DIRVOLUMES$SetMirroredVolumeSourceResponse.getDefaultInstance(), null);
    }

    @Override
    public void getEffectiveVolumeConfiguration(DIRVOLUMES$GetEffectiveVolumeConfigurationRequest request, RpcCall rpcCall) throws ErrorResponseException {
        // Every call fails with NOT_IMPLEMENTED.
        throw new ErrorResponseException(RPC$ErrorType.NOT_IMPLEMENTED, "getEffectiveVolumeConfiguration is no longer supported");
    }

    @Override
    public void checkVolumeReplicas(DIRVOLUMES$CheckVolumeReplicasRequest request, RpcCall rpcCall) {
        if (authorizer.hasManagementAccess(rpcCall)) {
            AccessContext accessContext = authorizer.resolveAccessScope(rpcCall);
            accessContext.requirePermission(Permission.VOLUMES_CHECK_REPLICAS);
        } else {
            ServiceAccessControl.allowOnlyServices(rpcCall);
        }

        // Each returned device must be ONLINE and must list METADATA_DEVICE among its types.
        // Preconditions throws IllegalArgumentException on the first device that fails, and an
        // empty device list passes.
        List<DIRREGISTRY$DeviceState> devices = deviceRegistry.fetchDeviceInfos(request.getMetadataDevicesList());
        for (DIRREGISTRY$DeviceState device : devices) {
            Preconditions.checkArgument(device.getStatus() == DIRDATAMODEL$StorageDevice$Status.ONLINE,
                    "Cannot create or update volume because device " + device.getDeviceId()
                            + " is in state " + device.getStatus() + ". It must be in state ONLINE.");

            // The OR over all types lets a device with several types count as a metadata device if
            // any one of them matches.
            boolean isMetadataDevice = false;
            for (DIRTYPES$ServiceOrDeviceType type : device.getDeviceTypeList()) {
                isMetadataDevice |= type == DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE;
            }
            Preconditions.checkArgument(isMetadataDevice,
                    "Cannot create or update volume because device " + device.getDeviceId() + " is not a metadata device.");
        }

        rpcCall.sendResponse(DIRVOLUMES$CheckVolumeReplicasResponse.getDefaultInstance(), null);
    }

    @Override
    public void handleMirroredVolumeDisconnect(DIRVOLUMES$HandleMirroredVolumeDisconnectRequest request, RpcCall rpcCall) {
        // Requires VOLUME_MIRROR_DISCONNECT before the uuid check.
        AccessContext ctx = authorizer.resolveAccessScope(rpcCall);
        ctx.requirePermission(Permission.VOLUME_MIRROR_DISCONNECT);

        try (final DatabaseTransaction txn = SystemStateProvider.getSnapshot()) {
            checkArgument(!request.getVolumeUuid().isEmpty(), "volume_uuid is missing");

            MutableVolume volume = txn.findMutableVolume(request.getVolumeUuid());
            if (volume == null) {
                rpcCall.sendErrorResponse(RpcChecks.error("Volume not found: " + request.getVolumeUuid()));
                return;
            }

            // Removes the volume's async replication data in the snapshot; the commit below stores
            // the change.
            volume.clearAsyncReplication();
            txn.commit();
        }

        rpcCall.sendResponse(DIRVOLUMES$HandleMirroredVolumeDisconnectResponse.getDefaultInstance(), null);
    }

    /**
     * Set once in the constructor from statvfsBlockSizeConstant and used as the divisor for every
     * block count in statVolume.
     */
    private final int blockSize;


    /**
     * statVolume loads quota usage only for logical disk space.
     */
    private static final Set<QUOTADATAMODEL$Resource$Unit> diskSpaceUnits = Collections.singleton(QUOTADATAMODEL$Resource$Unit.LOGICAL_DISK_SPACE);

    @Override
    public void statVolume(DIRVOLUMES$StatVolumeRequest request, RpcCall rpcCallContext) throws AccessDeniedException {
        Predicate<Volume> predicate;
        // Services see every requested volume. Other callers go through the access filter factory,
        // which may throw AccessDeniedException for the whole call.
        if (rpcCallContext.getClientIdentity().isService()) {
            predicate = AccessPredicates.allowAll();
        } else {
            predicate = accessFilterFactory.createFilter(rpcCallContext);
        }

        DIRVOLUMES$StatVolumeResponse$Builder response = DIRVOLUMES$StatVolumeResponse.newBuilder();
        // Physical free space is total capacity minus total usage from the two gauges. For
        // example, a capacity of 1000 and a usage of 400 give 600.
        long physicalAvailableBytes = capacityUsage.get("", 0.0).longValue()
                - consumedUsage.get("", 0.0).longValue();
        long logicalAvailableBytes = 0;

        RPC$UserCredentials delegationCredentials = rpcCallContext.getDelegationCredentials();
        SystemState state = SystemStateProvider.getState();
        // Both maps are keyed by tenant, so the quota entities and free space of a tenant are
        // worked out once per call, however many of its volumes are requested.
        Map<ByteString, List<QUOTADATAMODEL$ConsumingEntity>> quotaEntities = new HashMap<>();
        Map<ByteString, Long> tenantFreeSpace = new HashMap<>();
        for (int i = 0; i < request.getVolumeUuidCount(); i++) {
            ByteString volumeUuidBytes = request.getVolumeUuidBytes(i);
            checkArgument(!volumeUuidBytes.isEmpty(), "No valid target volume given");

            Volume volume = state.getVolume(volumeUuidBytes.toStringUtf8());

            // Unknown volumes and volumes the caller may not see are skipped without an error, so
            // the reply can have fewer records than uuids requested.
            if (volume == null) {
                continue;
            }
            if (!predicate.apply(volume)) {
                continue;
            }

            // A value of -1 means no VOLUME usage was found; the volume's own block count is then
            // used instead.
            long volumeUsage = -1;

            ByteString tenantId = volume.getTenantIdBytes();
            List<QUOTADATAMODEL$ConsumingEntity> entities = quotaEntities.get(tenantId);
            // The first time a tenant appears, its quota entities are built: the tenant, plus the
            // delegated user and each of that user's groups when there are credentials.
            if (entities == null) {
                entities = new ArrayList<>();
                entities.add(QUOTADATAMODEL$ConsumingEntity.newBuilder()
                        .setType(QUOTADATAMODEL$ConsumingEntity$Type.TENANT)
                        .setIdentifierBytes(tenantId)
                        .build());
                if (delegationCredentials != null) {
                    entities.add(QUOTADATAMODEL$ConsumingEntity.newBuilder()
                            .setType(QUOTADATAMODEL$ConsumingEntity$Type.USER)
                            .setIdentifierBytes(delegationCredentials.getUsernameBytes())
                            .setTenantIdBytes(tenantId)
                            .build());

                    for (ByteString group : delegationCredentials.getGroupsList().asByteStringList()) {
                        entities.add(QUOTADATAMODEL$ConsumingEntity.newBuilder()
                                .setType(QUOTADATAMODEL$ConsumingEntity$Type.GROUP)
                                .setIdentifierBytes(group)
                                .setTenantIdBytes(tenantId)
                                .build());
                    }
                }

                // The tenant's remaining space is the smallest limit minus usage across its
                // entities. For example, a limit of 100 with usage 30, and a limit of 50 with
                // usage 40, give 10. When no quota entries come back, it stays at Long.MAX_VALUE
                // and the physical free space is used.
                long tenantRemaining = Long.MAX_VALUE;
                tenantFreeSpace.put(tenantId, 0L);
                for (QUOTADATAMODEL$QuotaResourceUsage quotaUsage : quotaChecker.loadEntities(entities, diskSpaceUnits, null)) {
                    tenantRemaining = Math.min(tenantRemaining,
                            quotaUsage.getLimit().getValue() - quotaUsage.getCurrentUsage().getValue());
                }

                long tenantAvailableBytes = tenantRemaining == Long.MAX_VALUE ? physicalAvailableBytes : tenantRemaining;
                // Each tenant adds to the logical total only once, however many of its volumes are
                // listed.
                logicalAvailableBytes += tenantAvailableBytes;
                tenantFreeSpace.put(tenantId, tenantAvailableBytes);
                quotaEntities.put(tenantId, entities);
            }

            assert quotaEntities.get(tenantId) == entities;
            assert tenantFreeSpace.containsKey(tenantId);

            // Starts from the tenant's free space and is lowered below by the remaining space of
            // each entity, this volume's own entry included.
            long quotaLimit = tenantFreeSpace.get(tenantId);

            // Add a new quota entity to get the volume current usage
            List<QUOTADATAMODEL$ConsumingEntity> volumeEntities = new ArrayList<>(entities);
            volumeEntities.add(QUOTADATAMODEL$ConsumingEntity.newBuilder()
                    .setType(QUOTADATAMODEL$ConsumingEntity$Type.VOLUME)
                    .setIdentifierBytes(volumeUuidBytes)
                    .setTenantIdBytes(volume.getTenantIdBytes())
                    .build());

            for (QUOTADATAMODEL$QuotaResourceUsage quotaUsage : quotaChecker.loadEntities(volumeEntities, diskSpaceUnits, null)) {
                switch (quotaUsage.getConsumingEntity().getType()) {
                    case VOLUME:
                        volumeUsage = quotaUsage.getCurrentUsage().getValue();
                        break;
                }

                long remainingQuota = quotaUsage.getLimit().getValue() - quotaUsage.getCurrentUsage().getValue();
                if (quotaLimit > remainingQuota) {
                    quotaLimit = remainingQuota;
                }
            }

            // The volume's usage from quota takes priority over its block count whenever it was
            // found.
            long capacityBlockCount = (volumeUsage < 0 ? volume.getBlockCount() : volumeUsage);
            long inodeCount = volume.getInodeCount();
            // Negative remaining space, as when usage is over a limit, is raised to zero before
            // division.
            quotaLimit = Math.max(quotaLimit, 0);

            // Available blocks are the remaining space divided by the block size, and total blocks
            // are that space plus the used amount divided by the block size. With a block size of
            // 4096, a limit of 8192 and a used amount of 4096, bavail is 2 and blocks is 3.
            response.addStatRecord(DIRVOLUMES$StatVolumeResponse$StatRecord.newBuilder()
                    .setBsize(blockSize)
                    .setBavail(quotaLimit / blockSize)
                    .setBlocks((quotaLimit + capacityBlockCount) / blockSize)
                    .setFsidBytes(volumeUuidBytes)
                    .setNamemax(1024)
                    .setInodes(inodeCount));
        }
        // The logical total is reported only when it is positive and less than the physical free
        // space; otherwise the physical value is sent. For example, logical 500 with physical 1000
        // gives 500, while logical 2000 gives 1000.
        response.setLogicalAvailableBytes(logicalAvailableBytes > 0 && logicalAvailableBytes < physicalAvailableBytes
            ? logicalAvailableBytes : physicalAvailableBytes);
        rpcCallContext.sendResponse(response.build(), null);
    }

    private AddressParser parseNetworkRestriction(String filter, String uuid) {
        try {
            // computeIfAbsent lets each filter be parsed once and reused. If the parser throws, a
            // warning is logged with the underlying cause when there is one, and null is returned.
            return networkRestrictionCache.computeIfAbsent(filter, networkRestrictionParser);
        } catch (Exception e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Could not parse network restriction '%s' for volume %s: %s", filter, uuid,
                    e.getCause() == null ? e : e.getCause());
            return null;
        }
    }

    @Override
    public void resetTombstones(DIRVOLUMES$ResetTombstonesRequest request, RpcCall rpcCallContext) {
        // Requires VOLUMES_RESET_TOMBSTONES; the reset then walks every stored volume.
        AccessContext ctx = authorizer.resolveAccessScope(rpcCallContext);
        ctx.requirePermission(Permission.VOLUMES_RESET_TOMBSTONES);

        try (com.peldavik.registry.database.DatabaseTransaction txn = volumeDatabase.beginTransaction()) {
            // The visitor receives the request and the transaction, so every change it makes is
            // stored by the single commit that follows.
            volumeDatabase.visitAll(new TombstoneResetVisitor(this, request, txn));
            txn.commit();
        }

        rpcCallContext.sendResponse(DIRVOLUMES$ResetTombstonesResponse.getDefaultInstance(), null);
    }

    @SneakyThrows
    final DIRVOLUMES$RegisteredVolume toRegisteredVolume(DIRDATAMODEL$FilesystemVolume volume) {
        // Turns a stored volume into its RPC form. Replica ids, dynamic info and the last-access
        // metric come from helpers and volumeStats, and the S3 flags come from the volume's S3
        // metadata.
        DIRVOLUMES$RegisteredVolume$Builder registryVolume = DIRVOLUMES$RegisteredVolume.newBuilder()
                .setUuidBytes(volume.getUuidBytes())
                .setNameBytes(volume.getNameBytes())
                .addAllReplicaDeviceIds(replicaDeviceIds(volume))
                .setReplicaSetVersion(volume.getReplicaSetVersion())
                .setDynamicInfo(volumeStats.getDynamicVolumeInfo(volume.getUuidBytes()))
                .setDeleted(volume.getDeleted())
                .setTenantDomainBytes(volume.getTenantIdBytes())
                .setLastFinishedScrubMs(volume.getLastFinishedScrubMs())
                .setLastSuccessfulScrubMs(volume.getLastSuccessfulScrubMs())
                .setExclusiveVolumeBucket(volume.getS3Metadata().getExclusiveVolumeBucket())
                .setTenantDefault(volume.getS3Metadata().getTenantDefault())
                .setLastAccessTimestampS(volumeStats.getVolumeMetric(volume.getUuidBytes()));

        // Optional fields are copied only when they are present, so a missing value stays unset in
        // the reply instead of becoming a default.
        if (volume.hasCreationTimestampMs()) {
            registryVolume.setCreationTimestampMs(volume.getCreationTimestampMs());
        }

        for (DIRDATAMODEL$S3Metadata$Bucket bucket : volume.getS3Metadata().getBucketsList()) {
            registryVolume.addBucketNameBytes(bucket.getNameBytes());
        }
        if (volume.hasPreferredPrimaryReplica()) {
            registryVolume.setPreferredPrimaryReplicaId(volume.getPreferredPrimaryReplica().getDeviceId());
        }
        if (volume.hasAsyncReplicationState()) {
            DIRVOLUMES$AsyncReplicationState$Builder state = DIRVOLUMES$AsyncReplicationState.newBuilder();
            if (volume.getAsyncReplicationState().hasPreprocessingState()) {
                // Each stored preprocessing state maps to the matching RPC value. An unknown value
                // throws ErrorResponseException, passed up unchecked through SneakyThrows. A
                // replication state without a preprocessing state is sent as an empty message.
                switch (volume.getAsyncReplicationState().getPreprocessingState()) {
                    case NONE:
                        state.setPreprocessingState(DIRVOLUMES$AsyncReplicationState$PreprocessingState.NONE);
                        break;
                    case FINISHED:
                        state.setPreprocessingState(DIRVOLUMES$AsyncReplicationState$PreprocessingState.FINISHED);
                        break;
                    case METADATA_PROCESSED:
                        state.setPreprocessingState(DIRVOLUMES$AsyncReplicationState$PreprocessingState.METADATA_PROCESSED);
                        break;
                    case VOLUME_FETCHED:
                        state.setPreprocessingState(DIRVOLUMES$AsyncReplicationState$PreprocessingState.VOLUME_FETCHED);
                        break;
                    default:
                        throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR,
                                "cannot convert unknown state: " + volume.getAsyncReplicationState().getPreprocessingState());
                }
            }
            registryVolume.setAsyncReplicationState(state);
        }

        // The mirroring source is copied with its remote uuid and its registry targets.
        if (volume.hasAsyncReplicationSource()) {
            DIRVOLUMES$AsyncReplicationSource$Builder src = DIRVOLUMES$AsyncReplicationSource.newBuilder()
                    .setRemoteVolumeUuidBytes(volume.getAsyncReplicationSource().getRemoteVolumeUuidBytes())
                    .addAllOBSOLETERemoteRegistryTarget(volume.getAsyncReplicationSource().getOBSOLETERemoteRegistryTargetList());
            registryVolume.setAsyncReplicationSource(src);
        }

        if (volume.hasErasureRequestTimestampMs()) {
            registryVolume.setErasureRequestTimestampMs(volume.getErasureRequestTimestampMs());
        }

        registryVolume.setHighLoadVolume(highLoadChecker.isHighLoad(volume.getUuid()));
        return registryVolume.build();
    }

    /**
     * A non-empty requested tenant always wins. Otherwise the caller's only admin tenant is used,
     * then its only member tenant, then the only tenant in the database. For example, a caller
     * with two admin tenants and one member tenant gets the member tenant. In every remaining case
     * AccessDeniedException is thrown.
     */
    private ByteString resolveTenantId(AccessContext accessContext, ByteString requestedTenantId) throws AccessDeniedException {
        if (!ByteStringUtil.isNullOrEmpty(requestedTenantId)) {
            return requestedTenantId;
        }

        // Use the admin tenant if exactly one is set
        if (accessContext.getAdminTenantIds() != null && accessContext.getAdminTenantIds().size() == 1) {
            ByteString adminTenantId = accessContext.getAdminTenantIds().get(0);
            if (ByteStringUtil.isNullOrEmpty(adminTenantId)) {
                throw new AccessDeniedException("no valid tenant admin " + accessContext);
            }
            return adminTenantId;
        }

        if (accessContext.getMemberTenantIds() != null && accessContext.getMemberTenantIds().size() == 1) {
            ByteString memberTenantId = accessContext.getMemberTenantIds().get(0);
            if (ByteStringUtil.isNullOrEmpty(memberTenantId)) {
                throw new AccessDeniedException("no valid tenant member " + accessContext);
            }
            return memberTenantId;
        }

        // If there is exactly one tenant, let's use it
        Collection<TENANTDATAMODEL$TenantDomainConfiguration> allTenants = tenantDatabase.getAllTenants();
        // This fallback applies only when the whole registry has exactly one tenant; with zero or
        // several tenants the call is denied.
        if (allTenants.size() == 1) {
            return allTenants.iterator().next().getTenantIdBytes();
        }

        throw new AccessDeniedException("No tenant given, and " + allTenants.size() + " tenants");
    }

    /**
     * Keeps the replica order and any repeated device ids, unlike getVolumeDeviceIds, which
     * returns a set.
     */
    private static Collection<Long> replicaDeviceIds(DIRDATAMODEL$FilesystemVolume volume) {
        List<Long> deviceIds = new ArrayList<>(volume.getReplicaCount());
        for (DIRDATAMODEL$FilesystemVolumeReplica replica : volume.getReplicaList()) {
            deviceIds.add(replica.getDeviceId());
        }
        return deviceIds;
    }

    @Override
    public void updateAsyncReplicationState(DIRVOLUMES$UpdateAsyncReplicationStateRequest request, RpcCall rpcCall)
            throws ErrorResponseException {
        // Only services may update the replication state, and no management path is offered.
        ServiceAccessControl.allowOnlyServices(rpcCall);

        try (DatabaseTransaction txn = SystemStateProvider.getSnapshot()) {
            checkArgument(!request.getVolumeUuid().isEmpty(), "volume_uuid is missing");

            MutableVolume volume = txn.findMutableVolume(request.getVolumeUuid());
            if (volume == null) {
                rpcCall.sendErrorResponse(RpcChecks.error("Volume not found: " + request.getVolumeUuid()));
                return;
            }

            DIRVOLUMES$AsyncReplicationState newState = request.getAsyncReplicationState();
            checkArgument(request.hasAsyncReplicationState(), "Invalid request, no new state: %s", request);
            checkArgument(newState.hasPreprocessingState(), "Invalid request, no preprocessing state: %s", request);

            DIRDATAMODEL$AsyncReplicationState$PreprocessingState preprocessingState;
            // Maps the RPC preprocessing state onto the stored enum, value for value; any other
            // value fails with INTERNAL_SERVER_ERROR.
            switch (newState.getPreprocessingState()) {
                case NONE:
                    preprocessingState = DIRDATAMODEL$AsyncReplicationState$PreprocessingState.NONE;
                    break;
                case FINISHED:
                    preprocessingState = DIRDATAMODEL$AsyncReplicationState$PreprocessingState.FINISHED;
                    break;
                case METADATA_PROCESSED:
                    preprocessingState = DIRDATAMODEL$AsyncReplicationState$PreprocessingState.METADATA_PROCESSED;
                    break;
                case VOLUME_FETCHED:
                    preprocessingState = DIRDATAMODEL$AsyncReplicationState$PreprocessingState.VOLUME_FETCHED;
                    break;
                default:
                    throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR,
                            "cannot convert unknown state: " + newState.getPreprocessingState());
            }

            // The new state contains only the preprocessing state, so it replaces whatever
            // replication state was stored before.
            DIRDATAMODEL$AsyncReplicationState$Builder state = DIRDATAMODEL$AsyncReplicationState.newBuilder()
                    .setPreprocessingState(preprocessingState);
            volume.setAsyncReplicationState(state);
            txn.commit();
        }

        rpcCall.sendResponse(DIRVOLUMES$UpdateAsyncReplicationStateResponse.getDefaultInstance(), null);
    }

    @Override
    public void streamVolumeInfo(DIRVOLUMES$StreamVolumeInfoRequest request, RpcCall rpcCall) throws ErrorResponseException {
        // Only services may subscribe, and the registry must report ready before the stream is
        // handed to VolumeInfoStream.
        ServiceAccessControl.allowOnlyServices(rpcCall);
        streamCoordinator.checkReady();

        volumeInfoStreamer.subscribe(request.getStreamId(), rpcCall);
    }

    @Override
    public void streamVolumeMappings(DIRVOLUMES$StreamVolumeMappingsRequest request, RpcCall rpcCall) throws ErrorResponseException {
        // Readiness is checked here, and the stream id and call are passed to
        // VolumeMappingService, which takes over the call.
        streamCoordinator.checkReady();

        volumeMappingStreamer.handleRequest(request.getStreamId(), rpcCall);
    }

    @Override
    public void terminateStreamVolumeMappings(DIRVOLUMES$TerminateStreamVolumeMappingsRequest request, RpcCall rpcCall) throws ErrorResponseException {
        streamCoordinator.checkReady();

        // The stream is cancelled first, and only then is the empty response sent.
        volumeMappingStreamer.cancelRequest(request.getStreamId());
        rpcCall.sendResponse(DIRVOLUMES$TerminateStreamVolumeMappingsResponse.getDefaultInstance(), null);
    }


    /**
     * Shared by every createVolume call. Each label sets its entity id, name and value on this
     * builder before build, and "-" is the value left in place until a label sets its own.
     */
    private static final DIRDATAMODEL$StoredLabel$Builder volumeLabelTemplate = DIRDATAMODEL$StoredLabel.newBuilder()
            .setNamespace(DIRDATAMODEL$StoredLabel$Namespace.SYSTEM)
            .setEntityType(DIRDATAMODEL$StoredLabel$EntityType.VOLUME)
            .setValue("-");

    /**
     * The key on which capacity, usage and content-type metrics are joined per device in the
     * constructor's gauges.
     */
    private static final String deviceIdKey = "device-id";


    /**
     * Returns a new VolumeLookupImpl bound to this service on every call.
     */
    public VolumeLookup createMappingStreamer() {
        return new VolumeLookupImpl(this);
    }
}
