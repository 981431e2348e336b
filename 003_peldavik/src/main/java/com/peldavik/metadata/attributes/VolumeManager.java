/*
 * Manages volumes on the local metadata devices held in the shared MetadataDevices set, and uses
 * the VolumeCache registry to decide which volume databases exist or are deleted. Creation picks
 * one online device from a volume's initial replica set, registers the volume and assigns it to
 * that device; sessions, mirror requests and start/stop requests then look the store up in
 * MetadataDevices by name. Device start-up runs on the PeriodicScheduler: the registry must finish
 * initializing, the device goes online, then each volume database name gets its own
 * VolumeInitializationTask sharing one callback. startPeriodicTasks schedules PurgeTask and
 * LeaseCheckTask, which call back into purgeDeviceDatabases and checkVolumeLeases.
 */
package com.peldavik.metadata.attributes;

import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.peldavik.common.clients.ClientFactory;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.ReplicaSet;
import com.peldavik.metadata.VolumeCache;
import com.peldavik.metadata.accounting.VolumeSource;
import com.peldavik.metadata.attributes.storage.AccountingVerifier;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.DIRVOLUMES$RegisteredVolume;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.proto.MRCMANAGEMENT$LogSequenceNumber;
import com.peldavik.proto.MRCMANAGEMENT$VolumeMode;
import com.peldavik.proto.MRCREPLICATION$ReturnLeaseRequest;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.replication.ReplicaDevice;
import com.peldavik.replication.ReplicaDeviceFactory;
import com.peldavik.replication.config.ReplicationConfigBuilder;
import com.peldavik.replication.database.DatabaseChange;
import com.peldavik.db.store.DatabaseInfo;
import com.peldavik.replication.database.Volume;
import com.peldavik.replication.ReplicaRequestFactory;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class VolumeManager implements VolumeSource  {
    /**
     * Set in initializeDevice to the number of volume databases found on a device, labelled with
     * that device id; devices with no databases leave it unset.
     */
    public static final Gauge volumesToInitializeMetric =
            new Gauge("/metadata/volumes_to_initialize",
                    Metrics$MetricDescription$Unit.NO_UNIT, "Number of volumes volumes to initialize and wait for a primary for");
    /*
     * Time to wait for a primary when initializing a volume.
     */
    private static final TimeConstant waitForPrimaryOnInitTimeout =
            new TimeConstant("metadata.volumeManager.waitForPrimaryOnInitTimeout", 1, TimeUnit.MINUTES);
    /**
     * Serves as both the initial delay and the period of LeaseCheckTask; a value of zero or less
     * means the task is never scheduled.
     */
    private static final TimeConstant volumeLeaseRefreshPeriod =
            new TimeConstant("metadata.volumeManager.volumeLeaseRefreshingPeriod", 1, TimeUnit.MINUTES);
    /**
     * Only consulted in initializeVolume; the periodic PurgeTask goes through
     * purgeDeviceDatabases, which does not read this flag, so scheduled purging still happens when
     * it is set.
     */
    private static final BooleanConstant disableVolumePurging =
            new BooleanConstant("metadata.volumeManager.disableVolumePurging", false);
    /**
     * Delay before the first PurgeTask run; the period between runs comes from
     * periodicPurgePeriod.
     */
    private static final TimeConstant periodicPurgeInitialDelay =
            new TimeConstant("metadata.volumeManager.periodicPurgeInitialDelay", 10, TimeUnit.MINUTES);
    /**
     * Lower bound of the purge period: startPeriodicTasks multiplies it by a random factor in [1,
     * 2), and a value of zero or less keeps PurgeTask from being scheduled at all.
     */
    private final static TimeConstant periodicPurgePeriod =
            new TimeConstant("metadata.volumeManager.periodicPurgePeriodAtLeast", 1, TimeUnit.HOURS);
    /**
     * When false, verifyVolumeAccounting returns at once and volume initialization does no
     * accounting check.
     */
    private static final BooleanConstant accountingVerificationEnabled =
            new BooleanConstant("metadata.accountingVerificationEnabled", false);
    /**
     * This counter and the failed one below are incremented per volume UUID in checkVolumeLeases,
     * depending on whether ensurePrimary succeeds after the lease holder was asked to return the
     * lease.
     */
    private static final Counter2 volumeLeaseHandoverMetric =
            new Counter2("/metadata/volume_lease_handovers",
                    Metrics$MetricDescription$Unit.NO_UNIT, "Number of successful volume lease handovers.");
    private static final Counter2 volumeLeaseHandoverFailedMetric =
            new Counter2("/metadata/volume_lease_handovers_failed",
                    Metrics$MetricDescription$Unit.NO_UNIT, "Number of failed volume lease handovers.");
    /**
     * Incremented by one per unknown database seen in purgeIfObsolete, labelled with the RPC
     * target of the device.
     */
    private static final Counter2 unknownVolumeDatabasesMetric =
            new Counter2("/metadata/unknown_volume_databases_count",
                    Metrics$MetricDescription$Unit.NO_UNIT,
                    "Number of volume databases that are neither existing " +
                            "nor deleted in the registry.");


    /**
     * Reserved database name; initializeVolume purges a database with this name instead of
     * initializing it.
     */
    public static final String VOLUME_DB_NAME = "V";

    /**
     * Package-visible so PurgeTask can list and look up online devices directly.
     */
    final MetadataDevices metadataDevices;
    private final PeriodicScheduler executor;
    private final VolumeCache volumeRegistry;
    private final ClientFactory replicationClient;
    /**
     * Set by startPeriodicTasks and left null when the matching period is not positive;
     * stopPeriodicTasks cancels whichever one is set.
     */
    private ScheduledFuture leaseRefreshTask;
    private ScheduledFuture purgeTask;

    /**
     * Only stores the collaborators; nothing is scheduled until startPeriodicTasks is called.
     */
    public VolumeManager(MetadataDevices metadataDevices,
                         PeriodicScheduler executor,
                         VolumeCache volumeRegistry,
                         ClientFactory replicationClient)
    {
        this.metadataDevices = metadataDevices;
        this.executor = executor;
        this.volumeRegistry = volumeRegistry;
        this.replicationClient = replicationClient;
    }

    public void addDevice(final long deviceId,
                          final ReplicaDevice database)
    {
        metadataDevices.addDevice(deviceId, database);
    }

    /**
     * Removes the device from the set of available devices.
     */
    public void removeDevice(long deviceId) throws ErrorResponseException
    {
        metadataDevices.removeDevice(deviceId);
    }

    /**
     * Creates a new volume by initializing a database on one of the local
     * devices.
     *
     * Note: The caller is responsible to figure out the check whether
     * the volume already exists.
     */
    @SneakyThrows
    public void createVolume(ByteString volumeName,
                             ByteString adminAclId,
                             ByteString tenantDomain,
                             ByteString volumeUuid,
                             int volumeMode,
                             GlobalTypes$AccessControlList acl,
                             Set<Long> initialReplicaSet)
    {
        // Sets.intersection returns a live view iterated in the order of initialReplicaSet, so the
        // chosen device is the first replica-set member that is also online: if the replica set
        // iterates 7 then 3 and the online devices are {3, 9}, device 3 is picked.
        Sets.SetView<Long> commonDevices =
                Sets.intersection(initialReplicaSet,
                        metadataDevices.getOnlineDeviceIds());
        if (commonDevices.isEmpty()) {
            // The @SneakyThrows annotation lets this checked exception leave the method even
            // though createVolume declares no throws clause.
            throw new ErrorResponseException(RPC$ErrorType.DEVICE_NOT_AVAILABLE, "Cannot create volume " +
                    volumeName.toStringUtf8() + " because no local device " +
                    "that is online is in the initial replica set " +
                    "(initial replica set: " +
                    Arrays.toString(initialReplicaSet.toArray()) +
                    ", online devices: " +
                    Arrays.toString(metadataDevices.getOnlineDeviceIds().toArray()) + ")");
        }
        // Only this single device receives the root metadata and the assignment, even when several
        // replica-set members are online.
        long firstDeviceId = commonDevices.iterator().next();

        ReplicaDevice targetDevice =
                metadataDevices.getDevice(firstDeviceId);
        /*
         * The device may have been removed concurrently as part of the
         * device shutdown routine. In this case, error out here.
         */
        if (targetDevice == null) {
            throw new ErrorResponseException(RPC$ErrorType.DEVICE_NOT_AVAILABLE, "Cannot create volume " +
                    volumeName.toStringUtf8() + " because database system " +
                    "for selected device " + firstDeviceId + " is not " +
                    "available. Possible reason: volume creation and device " +
                    "shutdown happened concurrently.");
        }

        // The volume is registered before its root metadata is written and before the device
        // assignment, so the registry knows it while its database is still being set up.
        volumeRegistry.addVolume(volumeName, volumeUuid, initialReplicaSet);

        // The store is opened with the volume UUID as its handle, and the root metadata receives
        // the admin ACL id, tenant domain, mode, ACL and initial replica set exactly as passed in.
        VolumeMetadataStore.createRootMetadata(
                new com.peldavik.metadata.attributes.backend.VolumeStore(
                        targetDevice.getDatabaseManager(),
                        targetDevice.getStorage(),
                        // Use the volume UUID as volume handle for the
                        // creation.
                        volumeUuid,
                        volumeName),
                volumeName,
                adminAclId,
                tenantDomain,
                volumeUuid, volumeMode,
                acl,
                initialReplicaSet);

        metadataDevices.assignVolume(volumeName,
                firstDeviceId, false);
    }

    /**
     * Creates a new mirror volume.
     *
     * Note: The caller is responsible to figure out the check whether
     * the volume already exists.
     */
    @SneakyThrows
    public void createMirrorVolume(ByteString volumeName,
                                   ByteString volumeUuid,
                                   Set<Long> initialReplicaSet,
                                   String remoteClusterId,
                                   List<Long> remoteMasterDeviceIds,
                                   String remoteVolumeUuid)
    {
        // Same device choice and error rules as createVolume, but no root metadata is written; the
        // registry records the remote cluster, remote master devices and remote UUID before the
        // device assignment.
        Sets.SetView<Long> commonDevices =
                Sets.intersection(initialReplicaSet,
                        metadataDevices.getOnlineDeviceIds());
        if (commonDevices.isEmpty()) {
            throw new ErrorResponseException(RPC$ErrorType.DEVICE_NOT_AVAILABLE, "Cannot create mirror volume " +
                    volumeName.toStringUtf8() + " because no local device " +
                    "that is online is in the initial replica set " +
                    "(initial replica set: " +
                    Arrays.toString(initialReplicaSet.toArray()) +
                    ", online devices: " +
                    Arrays.toString(metadataDevices.getOnlineDeviceIds().toArray()) + ")");
        }
        long firstDeviceId = commonDevices.iterator().next();

        ReplicaDevice targetDevice = metadataDevices.getDevice(firstDeviceId);
        /*
         * The device may have been removed concurrently as part of the
         * device shutdown routine. In this case, error out here.
         */
        if (targetDevice == null) {
            throw new ErrorResponseException(RPC$ErrorType.DEVICE_NOT_AVAILABLE, "Cannot create mirror volume " +
                    volumeName.toStringUtf8() + " because database system " +
                    "for selected device " + firstDeviceId + " is not " +
                    "available. Possible reason: volume creation and device " +
                    "shutdown happened concurrently.");
        }

        volumeRegistry.addMirroredVolume(volumeName, volumeUuid, remoteClusterId,
                remoteMasterDeviceIds, remoteVolumeUuid, initialReplicaSet);

        metadataDevices.assignVolume(volumeName, firstDeviceId, false);
    }

    /**
     * Marks a volume as deleted.
     */
    public void markDeleted(ByteString volumeName)
    {
        // The online store is preferred; when none exists, getVolume is used instead, and both
        // paths call stopMirroring with true.
        VolumeMetadataStore database = metadataDevices.getOnlineVolume(volumeName);
        if (database != null) {
            // Database is online.
            database.stopMirroring(true);
        } else {
            // Database is offline.
            metadataDevices.getVolume(volumeName).stopMirroring(true);
        }
    }

    /**
     * Removes the volume from the metadata devices.
     */
    public void removeVolume(ByteString volumeName) {
        VolumeMetadataStore database =
                metadataDevices.getVolume(volumeName);
        // The store's resources are closed before the volume is dropped from the device set.
        database.closeAll();
        metadataDevices.removeVolume(volumeName);
    }

    /**
     * Opens the given volume for metadata operations in online mode.
     *
     * @param isolation The isolation mode.
     */
    public MetadataSession openVolume(ByteString volumeName,
                                         IsolationMode isolation)
    {
        final VolumeMetadataStore volume = metadataDevices.getVolume(volumeName);
        // Requests an operation in ONLINE mode with no completion callback.
        return volume.createOperationWithMode(
                isolation,
                MRCMANAGEMENT$VolumeMode.ONLINE,
                null);
    }

    /**
     * Like openVolume, but resolves the store through getVolumeForRpc, so calls aimed at a volume
     * target reuse the store cached on the call.
     */
    public MetadataSession openVolumeForRpc(RpcCall call, ByteString volumeName, IsolationMode isolation) {
        final VolumeMetadataStore volume = getVolumeForRpc(call, volumeName);
        return volume.createOperationWithMode(
                isolation,
                MRCMANAGEMENT$VolumeMode.ONLINE,
                null);
    }


    /**
     * Opens the given volume for metadata operations in offline mode.
     *
     * @param isolation The isolation mode.
     */
    public MetadataSession openVolumeOffline(ByteString volumeName,
                                                      IsolationMode isolation)
    {
        final VolumeMetadataStore volume = metadataDevices.getVolume(volumeName);
        return volume.createOperationWithMode(
                isolation,
                MRCMANAGEMENT$VolumeMode.OFFLINE,
                null);
    }

    /**
     * Opens the given volume for metadata operations without a volume mode.
     *
     * @param isolation The isolation mode.
     */
    public MetadataSession openVolumeUnchecked(ByteString volumeName,
                                                        IsolationMode isolation)
    {
        final VolumeMetadataStore volume = metadataDevices.getVolume(volumeName);
        return volume.createOperation(isolation, null);
    }

    /**
     * Opens the given volume for metadata operations in online mode.
     *
     * @param isolation The isolation mode.
     */
    public MetadataSession openVolumeWithCallback(ByteString volumeName,
                                                       IsolationMode isolation,
                                                       ResultHandler callback)
    {
        final VolumeMetadataStore volume = metadataDevices.getVolume(volumeName);
        return volume.createOperationWithMode(
                isolation,
                MRCMANAGEMENT$VolumeMode.ONLINE,
                callback);
    }

    /**
     * Opens the given volume in online mode, reusing the database attached
     * to the call where possible.
     *
     * @param call The associated call.
     * @param volumeName The name of the volume.
     */
    public MetadataSession openVolumeForRpcWithCallback(RpcCall call,
                                                                 ByteString volumeName,
                                                                 IsolationMode isolation,
                                                       ResultHandler callback) {
        final VolumeMetadataStore volume = getVolumeForRpc(call, volumeName);
        return volume.createOperationWithMode(
                isolation,
                MRCMANAGEMENT$VolumeMode.ONLINE,
                callback);
    }

    /**
     * For calls whose RPC target starts with "volume", the store is cached as the call's
     * attachment, so later lookups on the same call skip MetadataDevices; a missing or closed
     * attachment is replaced by a fresh lookup and stored again. Other calls look the store up
     * every time and leave the attachment alone. The attachment must be null or a
     * VolumeMetadataStore, otherwise the cast throws ClassCastException.
     */
    private VolumeMetadataStore getVolumeForRpc(RpcCall call, ByteString volumeName) {
        VolumeMetadataStore volume;
        if (call.getRpcTarget().startsWith("volume")) {
            volume = (VolumeMetadataStore) call.getAttachment();
            if (volume == null || volume.isClosed()) {
                volume = metadataDevices.getVolume(volumeName);
                call.setAttachment(volume);
            }

        } else {
            volume = metadataDevices.getVolume(volumeName);
        }
        return volume;
    }

    /**
     * Submits the mirror version to the specified volume.
     */
    public void forwardToVolume(ByteString volumeName,
                                long requestedVersion,
                                long actualVersion,
                                ResultHandler completionHandler)
    {
        // Any failure, including one from the lookup, is reported through completionHandler
        // instead of being thrown: error responses pass through unchanged, while other throwables
        // are logged and converted with RpcChecks.toErrorResponse.
        try {
            metadataDevices.
                    getVolume(volumeName)
                    .setMirrorVersion(
                            requestedVersion,
                            actualVersion,
                            completionHandler);
        } catch (Throwable e) {
            // the volume lookup fails with ErrorResponseException (unchecked here)
            if (e instanceof ErrorResponseException) {
                completionHandler.fail(((ErrorResponseException) e).getErrorResponse());
                return;
            }
            Logging.logError(Logging.LEVEL_ERROR, this, e);
            completionHandler.fail(RpcChecks.toErrorResponse(e));
        }
    }

    /**
     * With mundane set, the versions are only recorded under the UTF-8 form of the request and the
     * handler succeeds with null at once. Otherwise clearMirrorVersion receives the handler, and
     * checkVersion runs afterwards against the minimum expected version. Failures reach the
     * handler the same way as in forwardToVolume.
     */
    public void handleVolumeRequest(ByteString volumeRequest,
                                    long minimumExpectedVersion,
                                    long observedVersion,
                                    boolean mundane,
                                    ResultHandler completionHandler)
    {
        try {
            if (mundane) {
                    metadataDevices.recordVersion(volumeRequest.toStringUtf8(),
                            minimumExpectedVersion,
                            observedVersion);
                completionHandler.succeed(null);
            } else {
                metadataDevices.
                        getVolume(volumeRequest)
                        .clearMirrorVersion(
                                minimumExpectedVersion,
                                observedVersion,
                                completionHandler);

                metadataDevices.checkVersion(volumeRequest,
                        minimumExpectedVersion);

            }
        } catch (Throwable e) {
            // the volume lookup fails with ErrorResponseException (unchecked here)
            if (e instanceof ErrorResponseException) {
                completionHandler.fail(((ErrorResponseException) e).getErrorResponse());
                return;
            }
            Logging.logError(Logging.LEVEL_ERROR, this, e);
            completionHandler.fail(RpcChecks.toErrorResponse(e));
        }
    }

    /**
     * The replica set is looked up by the UTF-8 string form of the volume name.
     */
    public ReplicaSet getVolumeHandle(long deviceId,
                                                    ByteString volumeName)
    {
        return metadataDevices.
                getReplicaSet(deviceId, volumeName.toStringUtf8());
    }

    /**
     * Resets the backend of the volume.
     */
    public void flushVolume(ByteString volumeName) {
        metadataDevices.getVolume(volumeName).resetBackend();
    }

    @Override
    public Set<ByteString> getVolumeIds() {
        return metadataDevices.getVolumeIds();
    }

    /**
     * Only asks the registry, unlike isVolumeActive, which also needs the volume online on a local
     * device.
     */
    public boolean isVolumeRegistered(ByteString volumeName) {
        return volumeRegistry.hasAsyncReplication(volumeName);
    }

    /**
     * Returns <code>true</code> if the volume is recognized by this metadata
     * server.
     */
    public boolean isVolumeActive(ByteString volumeName) {
        // Both checks must pass, registry first: a volume that is registered but has no online
        // store reports false, and an unregistered one reports false without consulting the
        // devices.
        if (!volumeRegistry.hasAsyncReplication(volumeName)) {
            return false;
        }
        return (metadataDevices.getOnlineVolume(volumeName) != null);
    }

    public void startPeriodicTasks() {
        // These assertions reject a second start while futures from an earlier one are recorded;
        // they only run when assertions are enabled.
        assert purgeTask == null;
        assert leaseRefreshTask == null;

        if (periodicPurgePeriod.getInMs() > 0) {
            // The period is drawn once per start as the base times a factor in [1, 2); with the
            // default of one hour it falls between 60 and 120 minutes, and it stays fixed until
            // the task is rescheduled.
            this.purgeTask = executor.schedulePeriodically(
                    new PurgeTask(this),
                    periodicPurgeInitialDelay.getInMs(),
                    (long) (periodicPurgePeriod.getInMs() * (1.0 + Math.random())));
        }

        if (volumeLeaseRefreshPeriod.getInMs() > 0) {
            // The initial delay equals the period, so the first lease check runs one period after
            // start, one minute by default.
            this.leaseRefreshTask = executor.schedulePeriodically(
                    new LeaseCheckTask(this),
                    volumeLeaseRefreshPeriod.getInMs(),
                    volumeLeaseRefreshPeriod.getInMs());
        }
    }

    public void stopPeriodicTasks() {
        if (purgeTask != null) {
            // cancel(true) also interrupts a run that is in progress.
            purgeTask.cancel(true);
        }
        if (leaseRefreshTask != null) {
            leaseRefreshTask.cancel(true);
        }
    }

    /**
     * The checks run in order, each with its own error type: an unknown device gives
     * DEVICE_NOT_AVAILABLE, a database manager still initializing gives RETRY so the caller can
     * try again later, and a volume name the manager does not know gives ENTITY_NOT_FOUND. Only
     * after all three pass is catch-up finished on the database and logged.
     */
    public void markCatchUpFinished(long deviceId, String volumeName) throws ErrorResponseException {
        ReplicaDevice device = metadataDevices.getDevice(deviceId);
        if (device == null) {
            throw new ErrorResponseException(RPC$ErrorType.DEVICE_NOT_AVAILABLE,
                    deviceId + " is not a registered metadata device");
        }
        if (!device.getDatabaseManager().isInitialized()) {
            throw new ErrorResponseException(RPC$ErrorType.RETRY,
                    "Volume Manager is still initializing databases on " + deviceId);
        }
        Volume volume = device.getDatabaseManager().findDatabase(volumeName);
        if (volume == null) {
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                    volumeName + " is unknown to metadata device " + deviceId);
        }
        volume.finishCatchUp();
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "(d:%d) Catch-up finished for volume %s", deviceId, volumeName);
    }

    /**
     * Flushes only when the store currently sits on deviceId; for any other device the call does
     * nothing.
     */
    public void refreshVolumeIfOnDevice(ByteString volumeName, long deviceId) {
        VolumeMetadataStore volume = metadataDevices.getVolume(volumeName);
        if (volume.getDeviceId() == deviceId) {
            volume.flushBackend();
        }
    }

    @SneakyThrows
    public ByteString getTenantDomain(ByteString volumeId) {
        DIRVOLUMES$RegisteredVolume volume = volumeRegistry.getVolume(volumeId);
        if (volume == null) {
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                    "Volume %s not known to metadata service", volumeId.toStringUtf8());
        }
        return volume.getTenantDomainBytes();
    }



    public Map<String, Long> listVolumeDatabases(boolean refreshExistingVolumes) {
        return metadataDevices.listVolumeDatabases(refreshExistingVolumes);
    }

    public List<DIRVOLUMES$RegisteredVolume> listVolumesOnDevice(long deviceId, boolean refresh)
            throws ErrorResponseException {
        return metadataDevices.listVolumesOnDevice(deviceId, refresh);
    }

    public MRCMANAGEMENT$LogSequenceNumber getLogSequenceNumber(ByteString volumeName, com.peldavik.metadata.attributes.backend.LogPosition query) {
        return metadataDevices.getVolume(volumeName).getLogSequenceNumber(query);
    }

    public void checkpointVolume(ByteString volumeName) {
        metadataDevices.getVolume(volumeName).resetSequence();
    }

    /**
     * Initialization runs as a task on the executor, so this method returns without waiting; if
     * the executor rejects the task because it has shut down, the device is not initialized and
     * nothing is reported.
     */
    public void initializeDeviceAsync(final ReplicaDevice database,
                                      final long deviceId) {
        try {
            executor.execute(new DeviceInitializationTask(this, database, deviceId));
        } catch (final RejectedExecutionException e) {
            // ignore: executor has been shutdown
        }
    }

    /**
     * Initializes the device with the set of metadata devices, adds it to
     * the online devices and starts the initialization of its volumes.
     */
    void initializeDevice(ReplicaDevice device, long deviceId) {
        try {
            // The order is required: the registry is awaited first because purgeIfObsolete asserts
            // that it is initialized, and the device is initialized and added as online before any
            // volume task is queued.
            volumeRegistry.awaitInitialization();
            device.initialize(metadataDevices);
            metadataDevices.addOnlineDevice(deviceId, device);

            final DatabaseChange manager = device.getDatabaseManager();
            final Collection<String> databases = manager.getDatabaseNames();
            // A device without databases returns here, so the gauge is not set for it.
            if (databases.isEmpty()) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "(d:%d) init: volume initialization complete, no volume databases found",
                        deviceId);
                return;
            }
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%d) init: initializing %d volumes",
                    deviceId, databases.size());

            final int expected = databases.size();
            volumesToInitializeMetric.set("device-id=" + deviceId,
                    expected);
            final long start = System.currentTimeMillis();

            // One callback is shared by all volume tasks of this device and is given the expected
            // count, the start time and the database manager.
            final VolumeInitializationCallback callback = new VolumeInitializationCallback(this,
                    deviceId, expected, start, manager);

            // Each task is only queued on the executor; initializeDevice returns without waiting
            // for any volume to finish.
            for (String volume : databases) {
                executor.execute(new VolumeInitializationTask(
                        this, device, deviceId, volume, callback));
            }
        } catch (final RejectedExecutionException e) {
            // ignore: executor has been shutdown
        } catch (final AssertionError e) {
            // Assertion failures go to ErrorReporter while other throwables are only logged. A
            // RejectedExecutionException ends the loop silently, leaving the later volumes
            // unqueued.
            ErrorReporter.report(e);
        } catch (final Throwable e) {
            Logging.logError(Logging.LEVEL_ERROR, this, e);
        }
    }

    /**
     * Initializes a volume for replication.
     */
    void initializeVolume(final ReplicaDevice device,
                                  final long deviceId,
                                  final String volume,
                                  final ResultHandler callback) {
        try {
            // getDatabase runs before the reserved-name check, so a lookup failure for any name,
            // the reserved one included, ends in the catch blocks. Each outcome maps to one
            // callback call: succeed(false) when the database is purged or skipped, or when this
            // replica becomes primary; succeed(true) when another replica is primary; fail
            // otherwise.
            Volume database = device.getDatabaseManager().getDatabase(volume);

            if (volume.equals(VOLUME_DB_NAME)) {
                // A database with the reserved name is purged from the device.
                device.getDatabaseManager().purgeDatabase(VOLUME_DB_NAME);
                callback.succeed(false);
                return;
            }

            // With purging enabled, a database whose UUID the registry does not know, or lists as
            // deleted, ends initialization here with succeed(false); an unknown one is only logged
            // and counted, not removed. Otherwise the wait for primary uses the timeout cast to
            // int milliseconds, 60000 by default.
            if (!disableVolumePurging.get() &&
                    purgeIfObsolete(device, deviceId, database.getNameBytes())) {
                callback.succeed(false);
                return;
            }

            // TODO: probably not desirable on metadata devices
            database.waitForPrimary(
                    (int) waitForPrimaryOnInitTimeout.getInMs());
            /* throws ErrorResponseException when it
             * can't become primary within set time */


            verifyVolumeAccounting(database, metadataDevices.getVolume(database.getNameBytes()));

            // this replica is the new primary
            callback.succeed(false);
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%d) init: replica on this device is now primary for volume %s",
                    deviceId, volume);
        } catch (ErrorResponseException e) {
            // REDIRECT counts as success with true, RETRY fails the callback with a null cause,
            // and any other error type fails it with the exception itself.
            switch (e.getErrorType()) {
                case REDIRECT:
                    // a primary was found, not much to do!
                    Logging.logMessage(Logging.LEVEL_INFO, this,
                            "(d:%d) init: other replica %s has become primary for volume %s",
                            deviceId, e.getErrorResponse().getRedirectTarget(),
                            volume);

                    callback.succeed(true);
                    break;

                case RETRY:
                    // could not establish a new primary within
                    // waitForPrimaryOnInitTimeout
                    Logging.logMessage(Logging.LEVEL_INFO, this,
                            "(d:%d) init: still no primary for volume %s after %d secs",
                            deviceId,
                            volume,
                            waitForPrimaryOnInitTimeout.getInS());
                    callback.fail(null);
                    break;

                default:
                    Logging.logMessage(Logging.LEVEL_INFO, this,
                            "(d:%d) init: error during initialization of volume %s: %s",
                            deviceId, volume, e);
                    callback.fail(e);
                    break;
            }
        } catch (Exception e) {
            // Any other exception is logged at error level and passed to the callback.
            Logging.logError(Logging.LEVEL_ERROR, this, e);
            callback.fail(e);
        }
    }

    /**
     * Called by PurgeTask for each online device. An uninitialized database manager makes it
     * return without changes, the result of purgeIfObsolete is ignored here, and an
     * ErrorResponseException from getDatabases propagates to PurgeTask, which logs it.
     */
    void purgeDeviceDatabases(ReplicaDevice device, long deviceId) throws ErrorResponseException {
        List<ByteString> volumes = new ArrayList<>();
        DatabaseChange databases =
                device.getDatabaseManager();
        // device probably not initialized yet
        if (!databases.isInitialized()) {
            return;
        }

        // copy the names before checking the databases
        for (Volume database : databases.getDatabases().values()) {
            volumes.add(database.getNameBytes());
        }
        for (ByteString uuid : volumes) {
            purgeIfObsolete(device, deviceId, uuid);
        }
    }

    /**
     * Returns true when the database should not be brought up. That happens when the registry has
     * no record for the UUID, in which case it is only logged and counted and the files stay, or
     * when the record is marked deleted, in which case a purge is attempted. It returns false only
     * for a registered volume that is not deleted: a UUID the registry lists with deleted=false
     * yields false and nothing is purged.
     */
    boolean purgeIfObsolete(ReplicaDevice device, long deviceId, ByteString uuid) {
        // Purely local cache, should be initialized.
        assert volumeRegistry.isInitialized();

        DIRVOLUMES$RegisteredVolume localInfo =
                volumeRegistry.getVolume(uuid);
        if (localInfo == null) {
            Logging.logMessage(
                    Logging.LEVEL_WARN, this,
                    "(d:%s) Found volume database %s on the local device " +
                            "for a volume that is neither existing nor deleted " +
                            "in the registry and likely a left-over from a previous " +
                            "installation. Please delete any files in the " +
                            "subdirectories that contain this volume's " +
                            "UUID manually during service downtime.",
                    deviceId, uuid.toStringUtf8());
            unknownVolumeDatabasesMetric.incrementBy(
                    new ConfigHelper(
                            deviceId,
                            DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE).getRpcTarget(),
                    1);
            // Returns true without purging, so the database is skipped but left on disk for the
            // manual cleanup the log message asks for.
            return true;
        } else if (localInfo.getDeleted()) {
            try {
                boolean purgedDatabase =
                        device
                                .getDatabaseManager()
                                .purgeDatabase(uuid.toStringUtf8());
                if (purgedDatabase) {
                    Logging.logMessage(Logging.LEVEL_INFO, this,
                            "(d:%s) Purged database for deleted volume %s from local device",
                            deviceId, localInfo.getUuid());
                }
            } catch (ErrorResponseException e) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "(d:%s) Could not purge database for deleted volume %s: %s",
                        deviceId, localInfo.getUuid(), e.getMessage());
            }
            // True even when purgeDatabase returned false or threw, so callers still treat the
            // volume as gone.
            return true;
        }
        return false;
    }

    VolumeCache getVolumeRegistry() {
        return volumeRegistry;
    }

    public MetadataDevices getMetadataDevices() {
        return metadataDevices;
    }

    /**
     * Calls ensurePrimary on each database of each online, initialized device. Only a REDIRECT
     * error leads to a handover attempt; other errors are ignored until the next run. A device
     * removed after listing, or whose manager throws, is skipped.
     */
    void checkVolumeLeases() {
        for (long metadataDeviceId: metadataDevices.getOnlineDeviceIds()) {
            ReplicaDevice device = metadataDevices.getDevice(metadataDeviceId);
            if (device == null) {
                continue;
            }

            Collection<Volume> databases;
            try {
                DatabaseChange manager = device.getDatabaseManager();
                if (!manager.isInitialized()) {
                    Logging.logMessage(Logging.LEVEL_INFO, this,
                            "(d:%s) Database Manager not initialized yet, not checking leases", metadataDeviceId);
                    continue;
                }
                databases = manager.getDatabases().values();
            } catch (ErrorResponseException e) {
                continue;
            }

            for (Volume volume: databases) {
                try {
                    volume.ensurePrimary();
                } catch (ErrorResponseException e) {
                    if (e.getErrorType() == RPC$ErrorType.REDIRECT) {
                        DIRVOLUMES$RegisteredVolume volumeRegistryRecord =
                                volumeRegistry.getVolume(volume.getNameBytes());
                        // A handover also needs the local volume to be ready. For example, if
                        // device 4 runs this check, the registry prefers replica 4, and the
                        // redirect points at device 9, then device 9 is asked to return the lease.
                        if (volumeRegistryRecord == null ||
                                !volumeRegistryRecord.hasPreferredPrimaryReplicaId() ||
                                volumeRegistryRecord.getPreferredPrimaryReplicaId() != metadataDeviceId ||
                                !volume.isReady()) {
                            // Only volumes whose preferred primary is this device are handed over.
                            continue;
                        }

                        // Ask the device holding the lease to return it.
                        long redirectDeviceId = ConfigHelper.parse(
                                e.getErrorResponse().getRedirectTarget()).getDeviceId();
                        // The request names the lease holder parsed from the redirect target and
                        // is sent to the volume's replication target with one attempt per target.
                        MRCREPLICATION$ReturnLeaseRequest request =
                                MRCREPLICATION$ReturnLeaseRequest.newBuilder()
                                        .setVolumeUuid(volume.getName())
                                        .setDeviceId(redirectDeviceId)
                                        .build();
                        try {
                            replicationClient.createReplicationClientAt(
                                            "volume:" + volume.getName(),
                                            RetryOptions$RetryBehavior.ONCE_PER_TARGET)
                                    .returnLease(request);
                            // A second ensurePrimary decides the outcome: success counts a
                            // handover, and another ErrorResponseException counts a failed one.
                            // Exceptions from the returnLease call itself are only logged and
                            // count in neither metric.
                            try {
                                volume.ensurePrimary();
                                volumeLeaseHandoverMetric.increment("volume-uuid=" + volume.getName());
                            } catch (ErrorResponseException e1) {
                                volumeLeaseHandoverFailedMetric.increment("volume-uuid=" + volume.getName());
                            }
                        } catch (Exception e1) {
                            Logging.logMessage(Logging.LEVEL_WARN, this,
                                    "(d:%s) Could not induce device %d to return the lease for volume %s: %s",
                                    metadataDeviceId, redirectDeviceId, volume.getName(), e1);
                        }

                    }
                }
            }
        }
    }

    public int getVolumeLogLength(ByteString volumeName) {
        return metadataDevices.getVolume(volumeName).getLayoutVersion();
    }

    public void setVolumeLogLength(ByteString volumeName, int logLength) {
        metadataDevices.getVolume(volumeName).setDirectoryTreeLayoutVersion(logLength);
    }

    /**
     * Runs AccountingVerifier only for volumes in ONLINE or OFFLINE mode; any other mode goes
     * straight to the finished log line without verification.
     */
    private void verifyVolumeAccounting(
            final Volume volume,
            final VolumeMetadataStore database) {

        if (!accountingVerificationEnabled.get()) {
            return;
        }

        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Starting verification of database '%s'",
                volume.getName());

        final MRCMANAGEMENT$VolumeMode originalMode =
                database.getVolume().getVolumeMode();
        switch (originalMode) {
            case ONLINE:
                final MRCMANAGEMENT$VolumeMode newMode = MRCMANAGEMENT$VolumeMode.OFFLINE;
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Setting mode of the volume '%s' to '%s'",
                        volume.getName(), newMode);
                database.getVolume().updateVolumeMode(newMode, false);
            // No break above, so an ONLINE volume, once switched to OFFLINE, falls into this case
            // and verification always runs on an offline volume.
            case OFFLINE:
                try {
                    AccountingVerifier.verify(
                            volume,
                            database.getBackend(),
                            database.getVolume());
                } catch (ErrorResponseException e) {
                    // Redirect and retry-other errors end verification quietly, internal errors
                    // are also sent to ErrorReporter, and no ErrorResponseException is rethrown,
                    // so volume initialization continues either way.
                    switch (e.getErrorType()) {
                        case REDIRECT:
                        case RETRY_OTHER_IMMEDIATELY:
                            // One of the conditions that is expected and preventing
                            // us from running the checker.
                            Logging.logMessage(Logging.LEVEL_INFO, this,
                                    "Accounting verification for %s was interrupted: %s",
                                    volume.getName(), e);
                            break;
                        case INTERNAL_SERVER_ERROR:
                            Logging.logMessage(Logging.LEVEL_ERROR, this,
                                    "Accounting verification for %s failed with: %s",
                                    volume.getName(), e);
                            ErrorReporter.report(e);
                            break;
                        default:
                            Logging.logMessage(Logging.LEVEL_ERROR, this,
                                    "Accounting verification for %s failed with unexpected error: %s",
                                    volume.getName(), e);
                            break;
                    }
                } finally {
                    // Set the volume back to the mode it was at the beginning.
                    Logging.logMessage(Logging.LEVEL_INFO, this,
                            "Setting the mode of the volume '%s' back to '%s'",
                            volume.getName(), originalMode.name());
                    // Runs even when verification fails, so an ONLINE volume returns to ONLINE and
                    // an OFFLINE one stays OFFLINE.
                    database.getVolume().updateVolumeMode(originalMode, false);
                }
        }

        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Finished verification of database '%s'",
                volume.getName());
    }

    /**
     * isStart selects requestStart or requestStop on the volume's store, both given the mirror
     * device UUID and the handler; failures reach the handler the same way as in forwardToVolume.
     */
    public void handleVolumeOperation(
            final ByteString volumeUuid,
            final String mirrorDeviceUuid,
            final boolean isStart,
            final ResultHandler resultHandler) {
        try {
            if (isStart) {
                metadataDevices
                        .getVolume(volumeUuid)
                        .requestStart(
                                mirrorDeviceUuid,
                                resultHandler);
            } else {
                metadataDevices
                        .getVolume(volumeUuid)
                        .requestStop(
                                mirrorDeviceUuid,
                                resultHandler);
            }
        } catch (Throwable e) {
            // the volume lookup fails with ErrorResponseException (unchecked here)
            if (e instanceof ErrorResponseException) {
                resultHandler.fail(((ErrorResponseException) e).getErrorResponse());
                return;
            }
            Logging.logError(Logging.LEVEL_ERROR, this, e);
            resultHandler.fail(RpcChecks.toErrorResponse(e));
        }
    }

    /**
     * Imports volume databases from a directory that must hold "log" and "chkpt" subdirectories. A
     * temporary replica device with replication disabled opens them, every database's device id is
     * rewritten to deviceId, and the temporary device is shut down. Both subdirectories are then
     * copied into the log and checkpoint paths configured for the local device.
     */
    public void importVolumes(File directory,
                              long deviceId,
                              List<Long> deviceIds)
            throws ErrorResponseException, IOException {
        // deviceId must also name a device registered in metadataDevices, since its configuration
        // is read below.
        assert deviceIds.contains(deviceId);

        final File logDir = new File(directory, "log");
        final File chkptDir = new File(directory, "chkpt");
        // The database names are the file names in the log directory; they are checked against the
        // local backend at the end.
        String[] databases = logDir.list();
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "(d:%d) Importing volumes %s from %s", deviceId, Arrays.toString(databases), directory);

        // TODO: check that optional configuration values are set as expected
        ReplicaDevice dummy = ReplicaDeviceFactory.create(
                new ReplicationConfigBuilder()
                        .setEnabled(false)
                        .setCheckpointPath(chkptDir.getAbsolutePath())
                        .setLogPath(logDir.getAbsolutePath())
                        .setLogLevel(6)
                        .setName("import")
                        .build(),
                new ReplicaRequestFactory(""), null, null, null, null);
        // The temporary device is initialized with no device set. Every database it opens must be
        // a DatabaseInfo, or the cast in the next loop throws ClassCastException.
        dummy.initialize(null);

        // Fix device ids in all databases to reflect target metadata devices properly.
        for (Volume volume: dummy.getDatabaseManager()
                .getDatabases().values()) {
            ((DatabaseInfo) volume).setDeviceId(deviceId);
        }
        dummy.shutdown();

        ReplicaDevice localTarget = metadataDevices.getDevice(deviceId);
        String localLogPath = localTarget.getConfig().getLogPath();
        String localCheckpointPath = localTarget.getConfig().getCheckpointPath();
        // Copy the files.
        com.peldavik.util.FileUtil.copyDirectory(logDir, new File(localLogPath));
        com.peldavik.util.FileUtil.copyDirectory(chkptDir, new File(localCheckpointPath));
        // Each name taken from the log directory must now appear among the local manager's
        // databases; the check is an assertion and only runs when assertions are enabled.
        Collection<String> volumesOnLocalBackend =
                localTarget.getDatabaseManager().getDatabases().keySet();

        // Consistency check for now
        for (String volumeUuid: databases) {
            assert volumesOnLocalBackend.contains(volumeUuid);
        }
    }
}
