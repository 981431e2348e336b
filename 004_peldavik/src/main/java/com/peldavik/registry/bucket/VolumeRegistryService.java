/*
 * Serves the volume RPCs of the directory service: creating, renaming, deleting, erasing and
 * listing volumes, resolving names, reporting capacity, and editing replica, mirroring and tenant
 * settings. Most write handlers follow the same steps. They resolve the caller as an authenticated
 * token or a service principal, authorize against the volume's tenant, change the volume inside a
 * MetadataSession, commit, and only then reply on the RpcCall. Most read handlers scan the
 * in-memory VolumeTable through a predicate built for the caller, while a few go to the
 * VolumeDatabase directly. statVolume combines the capacity and usage gauges built in the
 * constructor with QuotaManager evaluations, and deleteVolume hands the final step to the MRC
 * through an asynchronous callback.
 */
package com.peldavik.registry.bucket;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.peldavik.authorization.ActingPrincipal;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.authorization.AuthContext;
import com.peldavik.common.authorization.AuthorizationAction;
import com.peldavik.common.authorization.PrincipalResolver;
import com.peldavik.common.authorization.ServicePredicates;
import com.peldavik.common.authorization.VolumePredicateProvider;
import com.peldavik.common.client.MrcClientFactory;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metadata.audit.VolumeAuditAction;
import com.peldavik.metadata.store.MetadataContext;
import com.peldavik.metadata.store.MetadataSession;
import com.peldavik.metadata.store.StorageDeviceRecord;
import com.peldavik.metadata.store.VolumeEntry;
import com.peldavik.metadata.store.VolumeHandle;
import com.peldavik.metadata.store.VolumeTable;
import com.peldavik.monitoring.gauge.MetricGauge;
import com.peldavik.monitoring.query.QueryCondition;
import com.peldavik.monitoring.query.QueryFilter;
import com.peldavik.monitoring.query.QueryNode;
import com.peldavik.monitoring.query.QueryOperator;
import com.peldavik.monitoring.registry.MetricRegistry;
import com.peldavik.net.NetworkRestriction;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.DIRVOLUMES.CancelVolumeErasureRequest;
import com.peldavik.proto.DIRVOLUMES.CancelVolumeErasureResponse;
import com.peldavik.proto.DIRVOLUMES.CheckVolumeReplicasRequest;
import com.peldavik.proto.DIRVOLUMES.CheckVolumeReplicasResponse;
import com.peldavik.proto.DIRVOLUMES.ConfigureVolumeRequest;
import com.peldavik.proto.DIRVOLUMES.ConfigureVolumeResponse;
import com.peldavik.proto.DIRVOLUMES.CreateVolumeRequest;
import com.peldavik.proto.DIRVOLUMES.CreateVolumeResponse;
import com.peldavik.proto.DIRVOLUMES.DeleteVolumeRequest;
import com.peldavik.proto.DIRVOLUMES.DeleteVolumeResponse;
import com.peldavik.proto.DIRVOLUMES.EraseVolumeRequest;
import com.peldavik.proto.DIRVOLUMES.EraseVolumeResponse;
import com.peldavik.proto.DIRVOLUMES.GetEffectiveVolumeConfigurationRequest;
import com.peldavik.proto.DIRVOLUMES.GetVolumeCountRequest;
import com.peldavik.proto.DIRVOLUMES.GetVolumeCountResponse;
import com.peldavik.proto.DIRVOLUMES.GetVolumeListRequest;
import com.peldavik.proto.DIRVOLUMES.GetVolumeListResponse;
import com.peldavik.proto.DIRVOLUMES.GetVolumeMappingInfosRequest;
import com.peldavik.proto.DIRVOLUMES.GetVolumeMappingInfosResponse;
import com.peldavik.proto.DIRVOLUMES.GetVolumeTenantRequest;
import com.peldavik.proto.DIRVOLUMES.GetVolumeTenantResponse;
import com.peldavik.proto.DIRVOLUMES.GetVolumesRequest;
import com.peldavik.proto.DIRVOLUMES.GetVolumesResponse;
import com.peldavik.proto.DIRVOLUMES.HandleMirroredVolumeDisconnectRequest;
import com.peldavik.proto.DIRVOLUMES.HandleMirroredVolumeDisconnectResponse;
import com.peldavik.proto.DIRVOLUMES.RegisteredVolume;
import com.peldavik.proto.DIRVOLUMES.RenameVolumeRequest;
import com.peldavik.proto.DIRVOLUMES.RenameVolumeResponse;
import com.peldavik.proto.DIRVOLUMES.ResetTombstonesResponse;
import com.peldavik.proto.DIRVOLUMES.ResolveVolumeNameRequest;
import com.peldavik.proto.DIRVOLUMES.ResolveVolumeNameResponse;
import com.peldavik.proto.DIRVOLUMES.SetMirroredVolumeSourceRequest;
import com.peldavik.proto.DIRVOLUMES.SetMirroredVolumeSourceResponse;
import com.peldavik.proto.DIRVOLUMES.SetPreferredPrimaryReplicaRequest;
import com.peldavik.proto.DIRVOLUMES.SetPreferredPrimaryReplicaResponse;
import com.peldavik.proto.DIRVOLUMES.StatVolumeRequest;
import com.peldavik.proto.DIRVOLUMES.StatVolumeResponse;
import com.peldavik.proto.DIRVOLUMES.StreamVolumeInfoRequest;
import com.peldavik.proto.DIRVOLUMES.StreamVolumeMappingsRequest;
import com.peldavik.proto.DIRVOLUMES.TerminateStreamVolumeMappingsRequest;
import com.peldavik.proto.DIRVOLUMES.TerminateStreamVolumeMappingsResponse;
import com.peldavik.proto.DIRVOLUMES.UpdateAsyncReplicationStateRequest;
import com.peldavik.proto.DIRVOLUMES.UpdateAsyncReplicationStateResponse;
import com.peldavik.proto.DIRVOLUMES.UpdateReplicaSetRequest;
import com.peldavik.proto.DIRVOLUMES.UpdateReplicaSetResponse;
import com.peldavik.proto.DIRVOLUMES.VolumeMappingInfo;
import com.peldavik.proto.DIRVOLUMES.VolumeNameMapping;
import com.peldavik.proto.DIRVOLUMESServiceSkeleton;
import com.peldavik.proto.LABEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;
import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.proto.TENANTDATAMODEL;
import com.peldavik.registry.config.VolumeConfigStore;
import com.peldavik.registry.create.VolumeCreator;
import com.peldavik.registry.create.VolumeRenamer;
import com.peldavik.registry.database.DatabaseSession;
import com.peldavik.registry.database.tables.HighLoadTracker;
import com.peldavik.registry.database.tables.TenantStore;
import com.peldavik.registry.database.tables.VolumeDatabase;
import com.peldavik.registry.database.tables.VolumePredicateBuilder;
import com.peldavik.registry.stream.VolumeInfoStreamer;
import com.peldavik.registry.stream.VolumeMappingSource;
import com.peldavik.registry.stream.VolumeMappingStreamer;
import com.peldavik.rpc.Checks;
import com.peldavik.rpc.RetryOptions.RetryBehavior;
import com.peldavik.rpc.RpcCall;
import com.peldavik.util.TenantIdUtil;
import lombok.SneakyThrows;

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

/**
 * RPC skeleton implementation whose handlers never return a value; each outcome is delivered
 * through call.reply, call.replyError or a thrown exception.
 */
public class VolumeRegistryService extends DIRVOLUMESServiceSkeleton {
    /**
     * Delay between a non-forced erase request and the scheduled erasure time, read on every
     * non-forced request, with a default of one hour.
     */
    private static final TimeConstant eraseGracePeriod =
            new TimeConstant("healthManager.eraseVolume.gracePeriod", 1, TimeUnit.HOURS);
    /**
     * Block size reported in statvfs-style records, with a default of 4096 bytes; it is read once
     * in the constructor into blockSize, so later changes to the constant do not affect a running
     * instance.
     */
    private static final IntegerConstant statvfsBlockSize =
            new IntegerConstant("registry.statvfsBlockSize", 4096);

    /**
     * Parser used by parseNetworkRestriction as the computeIfAbsent mapping function, so every
     * distinct restriction string is parsed at most once while parsing succeeds.
     */
    static final Function<String, NetworkRestriction> networkRestrictionParser =
            new NetworkRestrictionParser();


    /**
     * Key that joins the device metric fields when the capacity and usage queries are built.
     */
    private static final String DEVICE_ID = "device-id";
    /**
     * Template for system labels attached to volumes; createVolume fills in the entity id, name
     * and value for each label before building it, so the "-" value here is replaced on every use.
     */
    private static final DIRDATAMODEL.StoredLabel.Builder labelBuilder = DIRDATAMODEL.StoredLabel.newBuilder()
            .setNamespace(DIRDATAMODEL.StoredLabel.Namespace.SYSTEM)
            .setEntityType(DIRDATAMODEL.StoredLabel.EntityType.VOLUME)
            .setValue("-");
    /**
     * Maps a tenant id to its tenant name; getVolumeList calls it through computeIfAbsent, so each
     * tenant is looked up at most once per request.
     */
    private final Function<ByteString, ByteString> tenantNameLookup = new TenantNameLookup(this);

    /**
     * Direct database access, used where stored volume records are needed rather than the
     * in-memory table (deleted flags, name lookup, tombstone visits).
     */
    final VolumeDatabase volumeDatabase;
    final TenantStore tenantStore;
    private final VolumeStatistics volumeStatistics;
    private final QuotaManager quotaManager;
    private final HighLoadTracker highLoadTracker;
    private final VolumeInfoStreamer volumeInfoStreamer;
    private final VolumeMappingStreamer volumeMappingStreamer;

    private final MetricGauge capacityGauge;
    private final MetricGauge usageGauge;
    /**
     * Cache of parsed network restrictions keyed by their source string; it is a concurrent map
     * because handlers may run on several threads.
     */
    private final Map<String, NetworkRestriction> networkRestrictions;

    private final MrcClientFactory mrcClientFactory;
    private final VolumeCreator volumeCreator;
    private final VolumeRenamer volumeRenamer;
    private final PrincipalResolver principalResolver;
    private final VolumePredicateProvider volumePredicateProvider;

    /**
     * Copy of statvfsBlockSize taken at construction; statVolume divides byte counts by it, so it
     * must be non-zero.
     */
    private final int blockSize;

    /**
     * Stores the collaborators and registers two gauges with the metric registry: total capacity
     * and total usage over devices whose content type matches the filter. statVolume reads both
     * gauges, so they must be registered before any stat request is served.
     */
    public VolumeRegistryService(VolumeDatabase volumeDatabase,
            TenantStore tenantStore, VolumeStatistics volumeStatistics,
            VolumeConfigStore volumeConfigStore, QuotaManager quotaManager,
            MetricRegistry metricRegistry, HighLoadTracker highLoadTracker,
            VolumeInfoStreamer volumeInfoStreamer, VolumeMappingStreamer volumeMappingStreamer,
            MrcClientFactory mrcClientFactory, VolumeCreator volumeCreator, VolumeRenamer volumeRenamer,
            PrincipalResolver principalResolver, VolumePredicateProvider volumePredicateProvider) {
        this.volumeDatabase = volumeDatabase;
        this.tenantStore = tenantStore;
        this.volumeStatistics = volumeStatistics;
        this.quotaManager = quotaManager;
        this.highLoadTracker = highLoadTracker;
        this.volumeInfoStreamer = volumeInfoStreamer;
        this.volumeMappingStreamer = volumeMappingStreamer;
        this.mrcClientFactory = mrcClientFactory;
        this.principalResolver = principalResolver;
        this.volumePredicateProvider = volumePredicateProvider;

        this.volumeCreator = volumeCreator;
        this.volumeRenamer = volumeRenamer;

        // Both queries use the same content-type filter, so capacity and usage are summed over the
        // same set of devices and their difference gives free space.
        QueryFilter capacityFilter = QueryFilter.of(
                metricRegistry.field("/registry/device/content_type", DEVICE_ID), "D");
        this.capacityGauge = new MetricGauge(
                new QueryNode(new QueryCondition(metricRegistry.field("/device/capacity", DEVICE_ID),
                        capacityFilter,
                        DEVICE_ID, QueryOperator.AND)));
        metricRegistry.register(capacityGauge);
        QueryFilter usageFilter = QueryFilter.of(
                metricRegistry.field("/registry/device/content_type", DEVICE_ID), "D");
        this.usageGauge = new MetricGauge(new QueryNode(
                new QueryCondition(metricRegistry.field("/device/usage", DEVICE_ID), usageFilter,
                        DEVICE_ID, QueryOperator.AND)));
        metricRegistry.register(usageGauge);
        // Starts empty; parseNetworkRestriction fills it lazily.
        this.networkRestrictions = Maps.newConcurrentMap();
        this.blockSize = statvfsBlockSize.get();
    }

    @Override
    @SneakyThrows
    public void createVolume(final CreateVolumeRequest request, final RpcCall call) {
        AuthContext token = principalResolver.resolveAuthContext(call);

        // An empty or unset tenant id in the request is replaced by the inferred one, so the
        // emptiness check below only fires when inference also gave an empty id.
        ByteString tenantId = resolveTenantId(token, request.getTenantIdBytes());

        Checks.checkArgument(!tenantId.isEmpty(), "Target tenant id missing");
        token.authorize(AuthorizationAction.VOLUME_CREATE, tenantId);
        // The request id is stored with the new volume and compared on retry, so a zero id could
        // not tell a retry apart from a different request.
        Checks.checkArgument(call.getRequestId() != 0, "Invalid RPC request id");
        VolumeHandle volume;

        // Lookup, creation, labels and commit all happen in one session, so a failure before
        // commit leaves neither the volume nor its labels behind.
        try (MetadataSession session = MetadataContext.openSession()) {
            // Check if the volume already exists, if not create it
            volume = session.findVolumeByName(request.getName(), tenantId.toStringUtf8());
            if (volume != null) {
                // RPC is already handled successfully and the response got
                // lost, our work here is done
                if (volume.getCreatedByRpcRequestId() == call.getRequestId()) {
                    // fall through
                } else {
                    throw new ErrorResponseException(RPC.ErrorType.ENTITY_EXISTS_ALREADY,
                            "Volume name %s already exists in tenant %s with as %s", request.getName(),
                            tenantId.toStringUtf8(), volume.getUuid());
                }
            } else {
                // An empty uuid in the request is passed as null, and the async replication source
                // only when the field is set; the caller's client address and user name are
                // recorded with the volume.
                volume = volumeCreator.createVolume(
                        session,
                        tenantId,
                        request.getName(),
                        request.getUuidBytes().isEmpty() ? null : request.getUuid(),
                        request.getReplicaSetList(),
                        request.hasAsyncReplicationSource() ? request.getAsyncReplicationSource() : null,
                        call.getPrincipal().getClientAddress().getAddress(),
                        token.getUserNameBytes(), null, call.getRequestId());
                // Labels are written in the same session before commit, and each one is keyed by
                // the uuid of the new volume.
                for (LABEL.Label label : request.getLabelList()) {
                    session.addLabel(labelBuilder.setEntityIdBytes(volume.getUuidBytes()).setNameBytes(label.getNameBytes()).setValueBytes(label.getValueBytes()).build());
                }
                session.commit();

                Logging.logMessage(Logging.LEVEL_INFO, this, "Created volume %s (%s) in tenant %s", volume.getName(), volume.getUuid(), volume.getTenantId());
            }
        }

        // The reply is built after the session closes, from the found or created volume, so a
        // retried request gets the same uuid, replica set and tenant as the original.
        call.reply(CreateVolumeResponse.newBuilder().setUuidBytes(volume.getUuidBytes()).
                addAllReplicaSet(volume.getReplicaSet()).setTenantIdBytes(volume.getTenantIdBytes())
                .build(), null);
    }

    /**
     * Validates the uuid and new name, then leaves authorization and the rename itself to
     * VolumeRenamer, which receives the caller's token; the change becomes durable only at commit.
     */
    @Override
    public void renameVolume(RenameVolumeRequest request, RpcCall call) {
        Checks.checkArgument(!request.getUuid().isEmpty(), "Missing volume uuid");
        Checks.checkArgument(!request.getNewName().isEmpty(), "Missing new volume name");

        AuthContext token = principalResolver.resolveAuthContext(call);
        try (MetadataSession session = MetadataContext.openSession()) {
            volumeRenamer.renameVolume(session, request.getUuid(), request.getNewNameBytes(), token);
            session.commit();
        }

        Logging.logMessage(Logging.LEVEL_INFO, this, "Renamed volume %s to %s.",
                request.getUuid(), request.getNewName());

        call.reply(RenameVolumeResponse.getDefaultInstance(), null);
    }

    /**
     * Records a TOMBSTONE_RESET audit action for one volume; an unknown uuid is ignored without
     * error.
     */
    public void resetTombstone(ByteString uuid) {
        String uuidString = uuid.toStringUtf8();
        try (MetadataSession session = MetadataContext.openSession()) {
            VolumeEntry vol = session.getVolume(uuidString);
            if (vol == null) {
                return;
            }

            session.recordAction(VolumeAuditAction.TOMBSTONE_RESET, vol);
            session.commit();
        }
    }

    /**
     * Marks a volume deleted in the registry and, unless only a registry delete is requested, asks
     * the MRC to delete its metadata. A uuid that is already gone succeeds, which makes repeated
     * deletes harmless. Authenticated callers need VOLUME_DELETE on the volume's tenant, and
     * unauthenticated callers must be services.
     */
    @Override
    public void deleteVolume(final DeleteVolumeRequest request, final RpcCall call) {
        Checks.checkArgument(!request.getUuidBytes().isEmpty(),
                "No target volume uuid given.");
        String uuid = request.getUuid();

        try (MetadataSession session = MetadataContext.openSession()) {
            VolumeEntry volume = session.getVolume(uuid);
            if (volume == null) {
                // Volume already gone; not an error.
                call.reply(DeleteVolumeResponse.getDefaultInstance(), null);
                return;
            }

            ActingPrincipal principal;
            if (principalResolver.isAuthenticated(call)) {
                AuthContext token = principalResolver.resolveAuthContext(call);
                principal = token;
                token.authorize(AuthorizationAction.VOLUME_DELETE, volume.getTenantIdBytes());
            } else {
                ServiceAccessControl.allowOnlyServices(call);
                principal = call.getPrincipal();
            }

            // The principal's short name is recorded with the deletion, whichever branch supplied
            // it.
            session.markDeleted(principal.getShortPrincipalName(), volume);

            // Registry-only deletes commit and reply at once; the MRC is never contacted on this
            // path.
            if (request.getOnlyDeleteInRegistry()) {
                session.commit();
                call.reply(DeleteVolumeResponse.getDefaultInstance(), null);
                return;
            }
            // Each client is named after the volume and retries once per target.
            MRCMANAGEMENTServiceClient mrcClient = mrcClientFactory.createClient(
                    "volume:" + uuid, RetryBehavior.ONCE_PER_TARGET);
            // The session is retained before the try-with-resources block closes it, so it stays
            // usable after this method returns. DeleteVolumeCallback receives the session,
            // request, call and uuid, so the commit state and the reply on this path are left to
            // it.
            session.retainForAsync();
            RpcControl control = new RpcControl(
                    MRCMANAGEMENT.DeleteVolumeResponse.getDefaultInstance());
            control.setCallback(new DeleteVolumeCallback(this, request, control, session, call, uuid));
            mrcClient.deleteVolume(MRCMANAGEMENT.DeleteVolumeRequest.newBuilder().
                    setVolumeId(request.getUuid()).build(), control);
        }
    }

    /**
     * Schedules a volume for data erasure, either immediately (force) or after the grace period,
     * and records an audit entry. A missing volume succeeds so that retries are harmless; a volume
     * with published S3 buckets is refused with ENTITY_IN_USE.
     */
    @Override
    public void eraseVolume(EraseVolumeRequest request, RpcCall call)
            throws ErrorResponseException {
        AuthContext principal = principalResolver.resolveAuthContext(call);

        String uuid = request.getUuid();
        try (MetadataSession session = MetadataContext.openSession()) {
            VolumeEntry volume = session.getVolume(uuid);
            if (volume == null) {
                // Volume already gone; not an error.
                call.reply(EraseVolumeResponse.getDefaultInstance(), null);
                return;
            }
            principal.authorize(AuthorizationAction.VOLUME_ERASE, volume.getTenantIdBytes());

            if (!volume.getPublishedBuckets().isEmpty()) {
                throw new ErrorResponseException(RPC.ErrorType.ENTITY_IN_USE,
                        "Volume %s is still published via the S3 interface - delete all buckets first.",
                        uuid);
            }

            if (request.getForce()) {
                // A timestamp of 0 marks the erasure as due at once, and it replaces any time
                // scheduled earlier.
                volume.scheduleErasure(0);
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Requested deletion of volume %s immediately.", uuid);
                session.audit(principal.getShortPrincipalName(),
                        "Requested deletion of volume " + uuid + " immediately.",
                        DIRDATAMODEL.AuditEvent.SubjectType.VOLUME, uuid, null);
            } else {
                // A non-forced request for a volume already scheduled keeps the earlier time and
                // replies without writing, so repeated requests do not push the deadline back.
                if (volume.isErasureScheduled()) {
                    call.reply(EraseVolumeResponse.getDefaultInstance(), null);
                    return;
                }
                // Example: now = 1,000,000 ms with the one-hour default (3,600,000 ms) gives an
                // erasure time of 4,600,000 ms.
                long erasureRequestTimestampMs = Clock.nowMillis() + eraseGracePeriod.getInMs();
                volume.scheduleErasure(erasureRequestTimestampMs);
                Date erasureDate = new Date(erasureRequestTimestampMs);
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Requested deletion of volume %s with data erasure at %s.", uuid, erasureDate,
                        erasureRequestTimestampMs);
                session.audit(principal.getShortPrincipalName(),
                        "Requested deletion of volume " + uuid + " with data erasure at "
                                + erasureDate + ".",
                        DIRDATAMODEL.AuditEvent.SubjectType.VOLUME, uuid, null);
            }
            session.commit();
        }
        // We do not make a request to the MRC here.

        call.reply(EraseVolumeResponse.getDefaultInstance(), null);
    }

    /**
     * Removes a pending erasure. It fails with CANCELLED when nothing is scheduled and writes an
     * audit entry on success. The caller needs VOLUME_ERASE_CANCEL on the volume's tenant.
     */
    @Override
    public void cancelVolumeErasure(CancelVolumeErasureRequest request, RpcCall call)
            throws ErrorResponseException {
        Checks.checkInput(!request.getVolumeUuid().isEmpty(),
                "Volume uuid target is missing");

        final AuthContext token = principalResolver.resolveAuthContext(call);
        final String volumeUuid = request.getVolumeUuid();
        try (MetadataSession session = MetadataContext.openSession()) {
            final VolumeEntry volume = session.getVolume(volumeUuid);
            // checkPresent fails the call for an unknown uuid, unlike deleteVolume and
            // eraseVolume, which treat a missing volume as success.
            Checks.checkPresent(volume, "Volume not found %s", volumeUuid);
            token.authorize(AuthorizationAction.VOLUME_ERASE_CANCEL, volume.getTenantIdBytes());

            if (!volume.isErasureScheduled()) {
                throw new ErrorResponseException(RPC.ErrorType.CANCELLED,
                        "Volume has not been scheduled for erasure: %s", volumeUuid);
            }

            volume.cancelErasure();
            session.audit(token.getShortPrincipalName(),
                    "Cancelled erasure of volume " + volumeUuid + ".",
                    DIRDATAMODEL.AuditEvent.SubjectType.VOLUME, volumeUuid, null);
            session.commit();
        }

        Logging.logMessage(Logging.LEVEL_INFO, this, "Cancelled erasure of volume %s", volumeUuid);

        call.reply(CancelVolumeErasureResponse.getDefaultInstance(), null);
    }

    /**
     * Lists registered volumes, optionally restricted to given uuids and to volumes with a replica
     * on given devices. Authenticated callers see what their token permits; unauthenticated
     * callers must be services.
     */
    @Override
    public void getVolumes(GetVolumesRequest request, final RpcCall call) {
        // An empty uuid list means no uuid filter; otherwise only the listed uuids are returned.
        Set<ByteString> uuids = new HashSet<>(request.getUuidList().asByteStringList());
        AuthContext auth = null;
        if (principalResolver.isAuthenticated(call))
            auth = principalResolver.resolveAuthContext(call);
        else
            ServiceAccessControl.allowOnlyServices(call);

        final AuthContext finalAuth = auth;
        Set<Long> devices = new HashSet<>(request.getOnlyWithReplicasOnDeviceIdList());
        // The obsolete include-deleted flag switches to a scan of the database, which holds
        // deleted records, instead of the in-memory table; the visitor applies the same auth, uuid
        // and device filters and fills the builder.
        if (request.getOBSOLETEIncludeDeleted()) {
            final GetVolumesResponse.Builder volListBuilder = GetVolumesResponse.newBuilder();

            volumeDatabase.visitVolumes(new ListVolumesVisitor(this, finalAuth, uuids, devices, volListBuilder));

            call.reply(volListBuilder.build(), null);
            return;
        }
        final String tenantDomain = !request.getTenantDomain().isEmpty() ? request.getTenantDomain() : null;
        // The predicate combines the device filter, the caller's permissions and the optional
        // tenant domain; an empty tenant domain in the request is passed as null.
        final Predicate<VolumeHandle> volumePredicate = VolumePredicateBuilder.create()
                .withReplicaDeviceIds(devices)
                .forAuthContext(finalAuth)
                .forTenantDomain(tenantDomain)
                .build();

        VolumeTable volumeTable = MetadataContext.volumeTable();
        final GetVolumesResponse.Builder volListBuilder = GetVolumesResponse.newBuilder();
        for (VolumeHandle volume : volumeTable.allVolumes()) {
            if (!uuids.isEmpty() && !uuids.contains(volume.getUuidBytes())) {
                continue;
            }
            if (!volumePredicate.apply(volume)) {
                continue;
            }
            volListBuilder.addVolume(volume.toRegisteredVolume());
        }

        call.reply(volListBuilder.build(), null);
    }

    /**
     * Collects mapping infos from the database for the given tenants, volume names and devices;
     * listS3 is passed through to the database, and the collector appends each match to the
     * returned list.
     */
    public List<VolumeMappingInfo> collectVolumeMappings(boolean listS3, Collection<ByteString> tenantIds,
                                                         Collection<String> volumeNames, final Collection<Long> deviceIds) {
        List<VolumeMappingInfo> result = new ArrayList<>();
        volumeDatabase.collectMappings(listS3, tenantIds, volumeNames, deviceIds,
                                       new VolumeMappingCollector(this, result));
        return result;
    }

    /**
     * Returns uuid, name and tenant for every volume the caller may see, optionally limited to one
     * tenant domain and optionally including mirrored volumes. Tombstone listing is refused up
     * front.
     */
    @Override
    public void getVolumeMappingInfos(GetVolumeMappingInfosRequest request, RpcCall call) {
        Checks.checkArgument(!request.getOBSOLETEIncludeDeleted(),
                "Listing volume tombstones is not supported anymore");
        final AuthContext authContext = principalResolver.resolveAuthContext(call);

        final String tenantDomain = !request.getTenantDomain().isEmpty() ? request.getTenantDomain() : null;
        final Predicate<VolumeHandle> volumePredicate = VolumePredicateBuilder.create()
                .forTenantDomain(tenantDomain)
                .forAuthContext(authContext)
                .includeMirrored(request.getIncludeMirrored())
                .build();

        VolumeTable volumeTable = MetadataContext.volumeTable();
        GetVolumeMappingInfosResponse.Builder volListBuilder = GetVolumeMappingInfosResponse.newBuilder();
        for (VolumeHandle volume : volumeTable.allVolumes()) {
            if (!volumePredicate.apply(volume))
                continue;
            volListBuilder.addVolumeMappingInfo(VolumeMappingInfo.newBuilder()
                    .setUuidBytes(volume.getUuidBytes())
                    .setNameBytes(volume.getNameBytes())
                    .setTenantIdBytes(volume.getTenantIdBytes())
                    .build());
        }

        call.reply(volListBuilder.build(), null);
    }

    /**
     * Lists uuid, name, tenant and tenant name for visible volumes. The filter is chosen by caller
     * type: a service acting for nobody gets the service predicate; an authenticated caller gets a
     * token predicate that includes mirrored volumes; any other caller gets the provider's
     * predicate, and a denial there yields an empty list rather than an error.
     */
    @Override
    public void getVolumeList(final GetVolumeListRequest request, final RpcCall call) {
        final Predicate<VolumeHandle> predicate;
        if (call.getPrincipal().isService()
                && call.getDelegationCredentials() == null) {
            predicate = ServicePredicates.forServices();
        } else if (principalResolver.isAuthenticated(call)) {
            AuthContext token = principalResolver.resolveAuthContext(call);
            predicate = VolumePredicateBuilder.create()
                    .forAuthContext(token)
                    .forTenantDomain(!request.getTenantDomain().isEmpty() ? request.getTenantDomain() : null)
                    .includeMirrored(true)
                    .build();
        } else {
            try {
                // predicateFor throws AccessDeniedException without declaring it
                if (false) {
                    throw (AccessDeniedException) null;
                }
                predicate = volumePredicateProvider.predicateFor(call);
            } catch (AccessDeniedException e) {
                call.reply(GetVolumeListResponse.getDefaultInstance(), null);
                return;
            }
        }

        // Caches tenant names per tenant id for this request only, so a tenant with many volumes
        // is looked up once.
        Map<ByteString, ByteString> tenantDomainToTenantNames = new HashMap<>();
        VolumeTable volumeTable = MetadataContext.volumeTable();
        GetVolumeListResponse.Builder volListBuilder = GetVolumeListResponse.newBuilder();
        for (VolumeHandle volume : volumeTable.allVolumes()) {
            if (!predicate.apply(volume)) {
                continue;
            }

            ByteString tenantName = tenantDomainToTenantNames.computeIfAbsent(volume.getTenantIdBytes(),
                                                                              tenantNameLookup);
            volListBuilder.addVolume(VolumeNameMapping.newBuilder()
                    .setUuidBytes(volume.getUuidBytes())
                    .setNameBytes(volume.getNameBytes())
                    .setTenantIdBytes(volume.getTenantIdBytes())
                    .setTenantNameBytes(tenantName));
        }

        call.reply(volListBuilder.build(), null);
    }

    /**
     * Counts volumes. Services without a token get the full table size; authenticated callers
     * count only volumes whose tenant allows VOLUME_LIST.
     */
    @Override
    public void getVolumeCount(GetVolumeCountRequest request, final RpcCall call) {
        AuthContext auth = null;
        if (principalResolver.isAuthenticated(call)) {
            auth = principalResolver.resolveAuthContext(call);
        } else {
            ServiceAccessControl.allowOnlyServices(call);
        }
        VolumeTable volumeTable = MetadataContext.volumeTable();
        int volumeCount = 0;
        if (auth == null) {
            volumeCount = volumeTable.allVolumes().size();
        } else {
            for (VolumeHandle volume : volumeTable.allVolumes()) {
                if (!auth.isAllowed(AuthorizationAction.VOLUME_LIST, volume.getTenantIdBytes())) {
                    continue;
                }
                volumeCount++;
            }
        }

        call.reply(GetVolumeCountResponse.newBuilder().setVolumeCount(volumeCount).build(), null);
    }

    /**
     * Replaces a volume's metadata replica set and its version. The uuid and device list must be
     * non-empty and the version non-negative. Authenticated callers need
     * VOLUME_REPLICA_SET_MANAGE; others must be services.
     */
    @Override
    public void updateReplicaSet(UpdateReplicaSetRequest request, RpcCall call) {
        Checks.checkArgument(!request.getUuid().isEmpty(),
                "Volume replica set update invalid.");
        Checks.checkArgument(!request.getMetadataDeviceIdList().isEmpty(),
                "Volume replica set update invalid.");
        Checks.checkArgument(request.getReplicaSetVersion() >= 0,
                "The replica set version is invalid.");

        if (principalResolver.isAuthenticated(call)) {
            AuthContext auth = principalResolver.resolveAuthContext(call);
            auth.authorize(AuthorizationAction.VOLUME_REPLICA_SET_MANAGE);
        } else {
            ServiceAccessControl.allowOnlyServices(call);
        }
        try (MetadataSession session = MetadataContext.openSession()) {
            VolumeEntry volume = session.getVolume(request.getUuid());
            // An unknown volume gets a success reply without change.
            if (volume == null) {
                call.reply(UpdateReplicaSetResponse.getDefaultInstance(), null);
                return;
            }
            // The version and device list are handed to the volume together, so it can weigh the
            // update against its current version.
            volume.updateReplicaSet(request.getReplicaSetVersion(),
                    request.getMetadataDeviceIdList());
            session.commit();
        }

        call.reply(UpdateReplicaSetResponse.getDefaultInstance(), null);
    }

    /**
     * Sets or clears the metadata device that the volume prefers as primary replica. Device id 0
     * clears the preference; any other id must name a known metadata device.
     */
    @Override
    public void setPreferredPrimaryReplica(SetPreferredPrimaryReplicaRequest request, RpcCall call)
            throws ErrorResponseException {
        Checks.checkArgument(!request.getUuid().isEmpty(), "Volume UUID missing");
        if (principalResolver.isAuthenticated(call)) {
            AuthContext auth = principalResolver.resolveAuthContext(call);
            auth.authorize(AuthorizationAction.VOLUME_REPLICA_SET_MANAGE);
        } else {
            ServiceAccessControl.allowOnlyServices(call);
        }

        try (MetadataSession session = MetadataContext.openSession()) {
            // Existence is checked in the database first so that an unknown uuid fails with
            // ENTITY_NOT_FOUND. A volume that disappears between this check and the session lookup
            // is then skipped, and the call still succeeds.
            if (!volumeDatabase.volumeExists(request.getUuid(), null)) {
                throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
                        "Volume %s not found", request.getUuid());
            }
            VolumeEntry volume = session.getVolume(request.getUuid());
            // Volume may have been just deleted.
            if (volume != null) {
                if (request.getMetadataDeviceId() == 0) {
                    // Reset the preferred primary replica.
                    volume.setPreferredPrimaryReplica(0);
                } else {
                    StorageDeviceRecord device = session.getDevice(request.getMetadataDeviceId());
                    // An unknown device and a device without the METADATA_DEVICE content type both
                    // fail as invalid arguments before anything is written.
                    Checks.checkArgument((device != null), "Unknown device %d",
                            request.getMetadataDeviceId());
                    Checks.checkArgument(
                            device.hasContentType(DIRDATAMODEL.DeviceContent.ContentType.METADATA_DEVICE),
                            "Cannot set preferred primary replica device because device %d " +
                                    "is not a metadata device", request.getMetadataDeviceId());
                    volume.setPreferredPrimaryReplica(request.getMetadataDeviceId());
                }
                session.commit();
            }
        }

        call.reply(SetPreferredPrimaryReplicaResponse.getDefaultInstance(), null);
    }

    /**
     * Finds the devices a volume lives on.
     *
     * @param volumeUuid a volume uuid
     * @return the device ids or null if the volume does not exist.
     */
    public Set<Long> findReplicaDevices(String volumeUuid) {
        DIRDATAMODEL.FilesystemVolume volume = volumeDatabase.getVolume(volumeUuid);
        if (volume == null || volume.getDeleted()) {
            return null;
        }
        Set<Long> result = Sets.newHashSet();
        for (DIRDATAMODEL.FilesystemVolumeReplica replica : volume.getReplicaList()) {
            result.add(replica.getDeviceId());
        }

        return result;
    }

    @Override
    @SneakyThrows
    public void resolveVolumeName(final ResolveVolumeNameRequest request, RpcCall call) {
        String tenantDomain = request.getTenantDomain();

        if (principalResolver.isAuthenticated(call)) {
            AuthContext token = principalResolver.resolveAuthContext(call);
            assert token.isValid();
            // An authenticated caller that gives no tenant domain is resolved within its own token
            // tenant.
            if (tenantDomain.isEmpty()) {
                tenantDomain = token.getTenantIdBytes().toStringUtf8();
            }
        } else if (call.getPrincipal().isService()) {
            assert !tenantDomain.isEmpty();
        } else {
            // throws AccessDeniedException if client may not access a volume at all
            volumePredicateProvider.predicateFor(call);
            // The tenant domain of the delegation credentials replaces any domain given in the
            // request on this branch.
            tenantDomain = call.getDelegationCredentials().getTenantDomain();
        }
        Checks.checkArgument(!Strings.isNullOrEmpty(tenantDomain),
                "No valid tenant id given and none could be inferred: " + request + " "
                        + call.getDelegationCredentials());
        // Tenant domains containing a slash are rejected before any lookup.
        Checks.checkArgument(!tenantDomain.contains("/"), "Malformed tenant id: " + tenantDomain);

        ResolveVolumeNameResponse.Builder response = ResolveVolumeNameResponse.newBuilder();
        try (DatabaseSession dbSession = volumeDatabase.openSession()) {
            List<DIRDATAMODEL.FilesystemVolume> volumes = volumeDatabase.findVolumesByName(
                    request.getName(), tenantDomain, dbSession);
            assert volumes.size() < 2 : "Ambiguous volume " + request.getName() + "@" + request.getTenantDomain();
            // At most one match is expected; if several were returned, the last one's uuid would
            // win.
            for (DIRDATAMODEL.FilesystemVolume volume : volumes) {
                response.setVolumeUuid(volume.getUuid());
            }

            if (volumes.isEmpty()) {
                // Fallback: the name is looked up as a uuid, so a caller that passes a uuid as the
                // name still resolves it, as long as the volume is not deleted.
                DIRDATAMODEL.FilesystemVolume volume = volumeDatabase.getVolume(request.getName());
                if (volume == null || volume.getDeleted()) {
                    throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
                            "Volume not found %s %s", request.getName(),
                            request.getTenantDomain());
                } else {
                    response.setVolumeUuid(volume.getUuid());
                }
            }
        }

        call.reply(response.build(), null);
    }

    /**
     * Returns the tenant domain of a volume from the in-memory table; an empty uuid and an unknown
     * uuid both fail before the reply.
     */
    @Override
    public void getVolumeTenant(GetVolumeTenantRequest request, RpcCall call) {
        Checks.checkArgument(!request.getVolumeUuid().isEmpty(), "No volume UUID provided");
        VolumeHandle volume = MetadataContext.volumeTable().findVolume(request.getVolumeUuid());
        Checks.checkPresent(volume, "Volume not found %s", request.getVolumeUuid());
        call.reply(GetVolumeTenantResponse.newBuilder()
                .setTenantDomainBytes(volume.getTenantIdBytes()).build(), null);
    }

    /**
     * Applies volume metadata changes, of which only the tenant domain is still handled. A request
     * without metadata is a no-op, and obsolete configuration names are rejected.
     */
    @Override
    public void configureVolume(ConfigureVolumeRequest request, RpcCall call) {
        Checks.checkArgument(!request.getVolumeUuid().isEmpty(), "Volume uuid not set.");
        AuthContext authContext = principalResolver.resolveAuthContext(call);

        try (MetadataSession session = MetadataContext.openSession()) {
            VolumeEntry volume = session.getVolume(request.getVolumeUuid());
            Checks.checkPresent(volume, "Volume not found %s", request.getVolumeUuid());

            if (!request.hasVolumeMetadata()) {
                call.reply(ConfigureVolumeResponse.getDefaultInstance(), null);
                return;
            }

            DIRVOLUMES.VolumeMetadata newConfig = request.getVolumeMetadata();
            Checks.checkArgument(newConfig.getOBSOLETEUseConfiguration().isEmpty(),
                    "Volume configurations are no longer supported");

            // Moving a volume to another tenant needs VOLUME_CHANGE_TENANT on its current tenant.
            // An audit entry is written only when changeTenantDomain reports a change, so setting
            // the same domain again leaves no record.
            if (!newConfig.getDomain().isEmpty()) {
                authContext.authorize(AuthorizationAction.VOLUME_CHANGE_TENANT,
                        volume.getTenantIdBytes());
                if (volume.changeTenantDomain(newConfig.getDomainBytes())) {
                    session.audit(authContext.getShortPrincipalName(),
                            "Changed volume tenant domain to " + newConfig.getDomain(),
                            DIRDATAMODEL.AuditEvent.SubjectType.VOLUME, request.getVolumeUuid(),
                            null);
                }
            }

            // Commit runs even when nothing changed, for example when the domain is empty.
            session.commit();
        }

        call.reply(ConfigureVolumeResponse.getDefaultInstance(), null);
    }

    /**
     * Repoints a mirrored volume at new remote registry targets while keeping its remote volume
     * uuid. The caller needs VOLUME_MIRROR_SET_SOURCE, and a volume that is not mirrored fails the
     * state check.
     */
    @Override
    public void setMirroredVolumeSource(SetMirroredVolumeSourceRequest request, RpcCall call) {
        AuthContext authContext = principalResolver.resolveAuthContext(call);
        authContext.authorize(AuthorizationAction.VOLUME_MIRROR_SET_SOURCE);

        try (MetadataSession session = MetadataContext.openSession()) {
            Checks.checkArgument(!request.getVolumeUuid().isEmpty(), "volume_uuid is missing");
            VolumeEntry volume = session.getVolume(request.getVolumeUuid());
            if (volume == null) {
                call.replyError(Checks.createError("Volume not found: " + request.getVolumeUuid()));
                return;
            }
            DIRDATAMODEL.AsyncReplicationSource oldSource = volume.getAsyncReplicationSource();
            Checks.checkState(oldSource != null,
                    "Cannot change source, volume is not mirrored: %s", request.getVolumeUuid());
            DIRVOLUMES.AsyncReplicationSource newSource = request.getAsyncReplicationSource();
            // The remote uuid cannot be changed through this call; it is copied from the old
            // source below.
            Checks.checkArgument(!newSource.hasRemoteVolumeUuid(),
                    "Cannot change source volume uuid, leave empty: %s", newSource);
            DIRDATAMODEL.AsyncReplicationSource.Builder resolvedSource =
                    DIRDATAMODEL.AsyncReplicationSource.newBuilder();
            resolvedSource.setRemoteVolumeUuidBytes(oldSource.getRemoteVolumeUuidBytes());
            // An empty target list is refused, so this call cannot disconnect a mirror;
            // handleMirroredVolumeDisconnect does that.
            Checks.checkArgument(newSource.getRemoteRegistryTargetCount() > 0,
                    "Mirroring source not set, disconnecting mirrored volume this way is not supported");
            resolvedSource.addAllRemoteRegistryTarget(newSource.getRemoteRegistryTargetList());
            // The new source holds only the old remote uuid and the new targets; any other fields
            // of the old source are not copied.
            volume.setAsyncReplicationSource(resolvedSource);
            session.commit();
        }
        call.reply(SetMirroredVolumeSourceResponse.getDefaultInstance(), null);
    }

    /**
     * Always fails with NOT_IMPLEMENTED.
     */
    @Override
    public void getEffectiveVolumeConfiguration(GetEffectiveVolumeConfigurationRequest req, RpcCall call)
            throws ErrorResponseException {
        throw new ErrorResponseException(RPC.ErrorType.NOT_IMPLEMENTED,
                "getEffectiveVolumeConfiguration is no longer supported");
    }

    /**
     * Checks that every listed device exists, is ONLINE and holds metadata. The first device that
     * fails aborts the call with an error. An empty list passes, and nothing is written.
     */
    @Override
    public void checkVolumeReplicas(CheckVolumeReplicasRequest request, RpcCall call) {
        if (principalResolver.isAuthenticated(call)) {
            AuthContext auth = principalResolver.resolveAuthContext(call);
            auth.authorize(AuthorizationAction.VOLUMES_CHECK_REPLICAS);
        } else {
            ServiceAccessControl.allowOnlyServices(call);
        }

        VolumeTable volumeTable = MetadataContext.volumeTable();
        for (long id : request.getMetadataDevicesList()) {
            StorageDeviceRecord storageDevice = volumeTable.getDevice(id);
            Checks.checkPresent(storageDevice,
                    "Unknown storage device with device id %d", id);
            Checks.checkArgument(
                    storageDevice.getDeviceStatus() == DIRDATAMODEL.StorageDevice.Status.ONLINE,
                    "Cannot create or update volume because device %d is in state %s. " +
                            "It must be in state ONLINE.",
                    storageDevice.getDeviceId(), storageDevice.getDeviceStatus());
            Checks.checkArgument(
                    storageDevice.hasContentType(DIRDATAMODEL.DeviceContent.ContentType.METADATA_DEVICE),
                    "Cannot create or update volume because device %d is not a metadata device.",
                    storageDevice.getDeviceId());
        }

        call.reply(CheckVolumeReplicasResponse.getDefaultInstance(), null);
    }

    /**
     * Turns a mirrored volume into a standalone one. The caller needs VOLUME_MIRROR_DISCONNECT,
     * and an unknown uuid gets an error reply instead of an exception.
     */
    @Override
    public void handleMirroredVolumeDisconnect(HandleMirroredVolumeDisconnectRequest request,
                                               RpcCall call) {
        AuthContext authContext = principalResolver.resolveAuthContext(call);
        authContext.authorize(AuthorizationAction.VOLUME_MIRROR_DISCONNECT);
        try (MetadataSession session = MetadataContext.openSession()) {
            Checks.checkArgument(!request.getVolumeUuid().isEmpty(), "volume_uuid is missing");
            VolumeEntry volume = session.getVolume(request.getVolumeUuid());
            if (volume == null) {
                call.replyError(Checks.createError("Volume not found: " + request.getVolumeUuid()));
                return;
            }
            volume.disconnectMirror();
            session.commit();
        }
        call.reply(HandleMirroredVolumeDisconnectResponse.getDefaultInstance(), null);
    }

    /**
     * The only quota unit statVolume evaluates.
     */
    private static final Set<QUOTADATAMODEL.Resource.Unit> logicalDiskSpaceUnits =
            Collections.singleton(QUOTADATAMODEL.Resource.Unit.LOGICAL_DISK_SPACE);

    /**
     * Builds statvfs-style records for the requested volumes that the caller may see. Unknown or
     * hidden volumes are left out, without error. Free space is the smaller of cluster free
     * capacity and the remaining quota of the tenant, the user, each of the user's groups, and the
     * volume itself.
     */
    @Override
    public void statVolume(StatVolumeRequest request, RpcCall call) {
        Predicate<VolumeHandle> predicate;
        if (call.getPrincipal().isService()) {
            predicate = ServicePredicates.forServices();
        } else {
            predicate = volumePredicateProvider.predicateFor(call);
        }
        StatVolumeResponse.Builder response = StatVolumeResponse.newBuilder();

        // Compute available capacity
        long capacity = capacityGauge.get("", 0D).longValue();
        long used = usageGauge.get("", 0D).longValue();
        long freeCapacity = capacity - used;
        long sumAvailableBytes = 0;

        RPC.UserCredentials credentials = call.getDelegationCredentials();
        final VolumeTable volumeTable = MetadataContext.volumeTable();
        // Per-tenant caches: consumer lists and the tenant-level available bytes are computed once
        // per tenant and reused for that tenant's other volumes in the same request.
        Map<ByteString, List<QUOTADATAMODEL.ConsumingEntity>> primaryEntities = new HashMap<>();
        Map<ByteString, Long> availableBytesPerTenant = new HashMap<>();
        for (int i = 0; i < request.getVolumeUuidCount(); i++) {
            ByteString fsId = request.getVolumeUuidBytes(i);
            Checks.checkArgument(!fsId.isEmpty(), "No valid target volume given");
            VolumeHandle vol = volumeTable.findVolume(fsId.toStringUtf8());
            if (vol != null && predicate.apply(vol)) {
                // We collate the primary consumers since we might get many
                // volumes belonging to one tenant & user
                ByteString tenantId = vol.getTenantIdBytes();
                List<QUOTADATAMODEL.ConsumingEntity> primaryConsumers =
                        primaryEntities.get(tenantId);
                if (primaryConsumers == null) {
                    primaryConsumers = new ArrayList<>();
                    primaryConsumers.add(QUOTADATAMODEL.ConsumingEntity.newBuilder()
                            .setType(QUOTADATAMODEL.ConsumingEntity.Type.TENANT)
                            .setIdentifierBytes(tenantId)
                            .build());

                    // User and group consumers are added only when delegation credentials exist,
                    // and they take their identity from those credentials, so different callers
                    // get different results for the same volume.
                    if (credentials != null) {
                        primaryConsumers.add(QUOTADATAMODEL.ConsumingEntity.newBuilder()
                                .setType(QUOTADATAMODEL.ConsumingEntity.Type.USER)
                                .setIdentifierBytes(credentials.getUsernameBytes())
                                .setTenantIdBytes(tenantId)
                                .build());
                        for (ByteString groupId : credentials.getGroupsList().asByteStringList()) {
                            primaryConsumers.add(QUOTADATAMODEL.ConsumingEntity.newBuilder()
                                    .setType(QUOTADATAMODEL.ConsumingEntity.Type.GROUP)
                                    .setIdentifierBytes(groupId)
                                    .setTenantIdBytes(tenantId)
                                    .build());
                        }
                    }
                    Collection<QUOTADATAMODEL.QuotaResourceUsage> quotaUsage =
                            quotaManager.evaluateUsage(primaryConsumers, logicalDiskSpaceUnits, null);
                    // Find the minimum remaining storage quota across all
                    // primary consumers. Its an approximation. Any missing
                    // or zero quota will get treated to be as large as we can
                    // resolve.
                    long availableQuotaValue = Long.MAX_VALUE;
                    availableBytesPerTenant.put(tenantId, 0L);
                    // Remaining bytes for each consumer is limit minus usage. Example: limits of
                    // 500 and 800 with usage 200 and 100 give 300 and 700, so the tenant value is
                    // 300.
                    for (QUOTADATAMODEL.QuotaResourceUsage resourceUsage : quotaUsage) {
                        long bytesRemaining =
                                resourceUsage.getLimit().getValue() - resourceUsage
                                        .getCurrentUsage().getValue();
                        availableQuotaValue = Math.min(availableQuotaValue, bytesRemaining);
                    }
                    // A result of 0 or Long.MAX_VALUE (no quotas) becomes free capacity. A
                    // negative minimum is kept here and clamped to 0 per volume below.
                    availableQuotaValue = (availableQuotaValue == Long.MAX_VALUE || availableQuotaValue == 0)
                            ? freeCapacity : availableQuotaValue;
                    // Each tenant adds to the logical total only once, on the first volume seen
                    // for that tenant.
                    sumAvailableBytes += availableQuotaValue;
                    availableBytesPerTenant.put(tenantId, availableQuotaValue);
                    primaryEntities.put(tenantId, primaryConsumers);
                }
                assert primaryEntities.get(tenantId) == primaryConsumers;
                assert availableBytesPerTenant.containsKey(tenantId);
                long volumeBytes = -1;
                long availableBytes = availableBytesPerTenant.get(tenantId);

                // Compute the remaining volume quota and compare with other limits
                List<QUOTADATAMODEL.ConsumingEntity> evaluatedConsumers =
                        new ArrayList<>(primaryConsumers);
                evaluatedConsumers.add(QUOTADATAMODEL.ConsumingEntity.newBuilder()
                        .setType(QUOTADATAMODEL.ConsumingEntity.Type.VOLUME)
                        .setIdentifierBytes(fsId)
                        .setTenantIdBytes(vol.getTenantIdBytes())
                        .build());
                Collection<QUOTADATAMODEL.QuotaResourceUsage> quotaUsage =
                        quotaManager.evaluateUsage(evaluatedConsumers, logicalDiskSpaceUnits, null);
                for (QUOTADATAMODEL.QuotaResourceUsage resourceUsage : quotaUsage) {
                    switch (resourceUsage.getConsumingEntity().getType()) {
                        case VOLUME:
                            // The volume's usage becomes the used figure; if no VOLUME entry is
                            // returned, the volume's total block count from the table is used
                            // instead.
                            volumeBytes = resourceUsage.getCurrentUsage().getValue();
                            break;
                    }
                    long bytesRemaining =
                            resourceUsage.getLimit().getValue() - resourceUsage.getCurrentUsage()
                                    .getValue();
                    availableBytes = (availableBytes > bytesRemaining) ? bytesRemaining : availableBytes;
                }
                volumeBytes = (volumeBytes < 0) ? vol.getTotalBlocks() : volumeBytes;
                long inodeCount = vol.getInodeCount();
                // Example with a block size of 4096: 8192 bytes available and 4096 bytes used give
                // bavail 2 and blocks 3, because blocks counts available plus used.
                availableBytes = Math.max(availableBytes, 0);

                StatVolumeResponse.StatRecord.Builder statRecordBuilder =
                        StatVolumeResponse.StatRecord.newBuilder()
                                .setBsize(blockSize)
                                .setBavail(availableBytes / blockSize)
                                .setBlocks((availableBytes + volumeBytes) / blockSize)
                                .setFsidBytes(fsId)
                                .setNamemax(1024)
                                .setInodes(inodeCount);
                response.addStatRecord(statRecordBuilder);
            }
        }

        // The logical total falls back to free capacity when it is non-positive or larger than
        // free capacity. Example: free 600 with tenant sums of 300 and 400 gives 700, which is
        // reported as 600.
        response.setLogicalAvailableBytes((sumAvailableBytes <= 0 || sumAvailableBytes >= freeCapacity) ?
                                                  freeCapacity : sumAvailableBytes);
        call.reply(response.build(), null);
    }

    /**
     * Converts a stored volume record into the RPC form. Live statistics (dynamic info, last
     * access) and the high-load flag are merged in from their trackers. Optional fields are copied
     * only when present, so an absent creation time or erasure time stays unset rather than 0.
     */
    final DIRVOLUMES.RegisteredVolume toRegisteredVolume(final DIRDATAMODEL.FilesystemVolume volume) {
        RegisteredVolume.Builder result = RegisteredVolume.newBuilder()
                .setUuidBytes(volume.getUuidBytes())
                .setNameBytes(volume.getNameBytes())
                .addAllReplicaDeviceIds(replicaDeviceIds(volume))
                .setReplicaSetVersion(volume.getReplicaSetVersion())
                .setDynamicInfo(volumeStatistics.getDynamicInfo(volume.getUuidBytes()))
                .setDeleted(volume.getDeleted())
                .setTenantDomainBytes(volume.getTenantIdBytes())
                .setLastFinishedScrubMs(volume.getLastFinishedScrubMs())
                .setLastSuccessfulScrubMs(volume.getLastSuccessfulScrubMs())
                .setExclusiveVolumeBucket(volume.getS3Metadata().getExclusiveVolumeBucket())
                .setTenantDefault(volume.getS3Metadata().getTenantDefault())
                .setLastAccessTimestampS(volumeStatistics.getLastAccessTimestamp(volume.getUuidBytes()));
        if (volume.hasCreationTimestampMs()) {
            result.setCreationTimestampMs(volume.getCreationTimestampMs());
        }
        for (DIRDATAMODEL.S3Metadata.Bucket bucket : volume.getS3Metadata().getBucketsList()) {
            result.addBucketNameBytes(bucket.getNameBytes());
        }

        if (volume.hasPreferredPrimaryReplica()) {
            result.setPreferredPrimaryReplicaId(volume.getPreferredPrimaryReplica().getDeviceId());
        }

        if (volume.hasAsyncReplicationSource()) {
            DIRVOLUMES.AsyncReplicationSource.Builder asyncBuilder = DIRVOLUMES.AsyncReplicationSource.newBuilder()
                    .setRemoteVolumeUuidBytes(volume.getAsyncReplicationSource().getRemoteVolumeUuidBytes());
            // An async source carries either an external storage location or a list of registry
            // targets; when the location is set, the targets are not copied.
            if (volume.getAsyncReplicationSource().hasExternalStorageLocationUuid()) {
                asyncBuilder.setExternalStorageLocationUuidBytes(
                        volume.getAsyncReplicationSource().getExternalStorageLocationUuidBytes());
            } else {
                asyncBuilder.addAllRemoteRegistryTarget(
                        volume.getAsyncReplicationSource().getRemoteRegistryTargetList());
            }
            result.setAsyncReplicationSource(asyncBuilder);
        }
        if (volume.hasErasureRequestTimestampMs()) {
            result.setErasureRequestTimestampMs(volume.getErasureRequestTimestampMs());
        }

        result.setHighLoadVolume(highLoadTracker.isHighLoad(volume.getUuid()));

        return result.build();
    }

    /**
     * Visits every stored volume with one database session open, so the visitor can reset
     * tombstones as it goes. The caller needs VOLUMES_RESET_TOMBSTONES.
     */
    @Override
    public void resetTombstones(DIRVOLUMES.ResetTombstonesRequest request, RpcCall call) {
        principalResolver.resolveAuthContext(call).authorize(AuthorizationAction.VOLUMES_RESET_TOMBSTONES);
        try (DatabaseSession session = volumeDatabase.openSession()) {
            volumeDatabase.visitVolumes(new TombstoneResetVisitor(this, request, session));
        }

        call.reply(ResetTombstonesResponse.getDefaultInstance(), null);
    }

    /**
     * Acknowledges the request without reading it or changing any state.
     */
    @Override
    public void updateAsyncReplicationState(UpdateAsyncReplicationStateRequest request, RpcCall call) {
        call.reply(UpdateAsyncReplicationStateResponse.getDefaultInstance(), null);
    }

    /**
     * Only services may open a volume info stream; the streamer owns the call from here on and
     * sends its replies.
     */
    @Override
    public void streamVolumeInfo(StreamVolumeInfoRequest request, RpcCall call) {
        ServiceAccessControl.allowOnlyServices(call);
        volumeInfoStreamer.stream(request.getStreamId(), call);
    }

    /**
     * Hands the call to the mapping streamer under the request's stream id, without an access
     * check in this method.
     */
    @Override
    public void streamVolumeMappings(StreamVolumeMappingsRequest request, RpcCall call) {
        volumeMappingStreamer.stream(request.getStreamId(), call);
    }

    /**
     * Stops the mapping stream with the given id and then acknowledges.
     */
    @Override
    public void terminateStreamVolumeMappings(
            TerminateStreamVolumeMappingsRequest request, RpcCall call) {
        volumeMappingStreamer.terminate(request.getStreamId());
        call.reply(TerminateStreamVolumeMappingsResponse.getDefaultInstance(), null);
    }

    /**
     * Each call returns a new factory bound to this service.
     */
    public VolumeMappingSource mappingSource() {
        return new VolumeMappingFactory(this);
    }

    /**
     * Returns the cached or newly parsed restriction for a string. When parsing throws,
     * computeIfAbsent stores nothing, so a bad string is parsed again on each call; the failure is
     * logged with its cause, if any, and null is returned.
     */
    private NetworkRestriction parseNetworkRestriction(String str, String volume) {
        try {
            return networkRestrictions.computeIfAbsent(str, networkRestrictionParser);
        } catch (final Exception ex) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Could not parse network restriction '%s' for volume %s: %s",
                    str, volume, ex.getCause() == null ? ex : ex.getCause());
        }
        return null;
    }

    /**
     * Picks the tenant for createVolume in this order: the explicit request id; the caller's only
     * admin tenant; the caller's only member tenant; the only tenant in the store. Example: admin
     * ids [A, B] and member ids [M] give M. Anything else, including an unset id found along the
     * way, raises AccessDeniedException.
     */
    private ByteString resolveTenantId(AuthContext token, ByteString tenantIdBytes)
            throws AccessDeniedException {

        if (!TenantIdUtil.isUnset(tenantIdBytes)) {
            return tenantIdBytes;
        }
        if (token.getTenantAdminIds() != null && token.getTenantAdminIds().size() == 1) {
            ByteString tenantId = token.getTenantAdminIds().get(0);
            if (TenantIdUtil.isUnset(tenantId))
                throw new AccessDeniedException("no valid tenant admin " + token);
            return tenantId;
        }
        if (token.getTenantMemberIds() != null && token.getTenantMemberIds().size() == 1) {
            ByteString tenantId = token.getTenantMemberIds().get(0);
            if (TenantIdUtil.isUnset(tenantId))
                throw new AccessDeniedException("no valid tenant member " + token);
            return tenantId;
        }
        // Example: with no tenant in the request and no single admin or member tenant, a store
        // holding exactly one tenant supplies it; a store with three tenants fails with a message
        // naming the count.
        Collection<TENANTDATAMODEL.TenantDomainConfiguration> tenants = tenantStore.listTenantDomains();
        if (tenants.size() == 1) {
            return tenants.iterator().next().getTenantIdBytes();
        }
        throw new AccessDeniedException("No tenant given, and " + tenants.size() + " tenants");
    }

    /**
     * Unlike findReplicaDevices, this keeps replica order and duplicate device ids, and it
     * includes deleted records.
     */
    private static Collection<Long> replicaDeviceIds(DIRDATAMODEL.FilesystemVolume volume) {
        List<Long> result = new ArrayList<>(volume.getReplicaCount());
        for (DIRDATAMODEL.FilesystemVolumeReplica replica : volume.getReplicaList()) {
            result.add(replica.getDeviceId());
        }
        return result;
    }

}
