/*
 * Periodically checks storage devices, volumes and network services on the primary registry, and
 * writes the resulting health decisions into the database. onPrimaryChanged starts this instance
 * on the scheduler at a fixed delay while the replica is primary; when it is not, it cancels the
 * run and resets the metrics. Each run applies per-volume and per-device updates and deregisters
 * stale services, then evaluates the registry policy. Unless that policy is skipped or the manager
 * is disabled, it then evaluates each health policy in list order and executes every non-null
 * decision in one transaction, logging it. Last, it recomputes overall system health into volatile
 * fields, which the status-page accessors and getSupportData read.
 */
package com.peldavik.maintenance.healthmanager;

import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.peldavik.common.config.PlacementConfig;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.health.monitoring.HealthMetric;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.healthmanager.DeviceStatusChanger;
import com.peldavik.healthmanager.VolumeClientCache;
import com.peldavik.maintenance.DeviceModeSwitch;
import com.peldavik.maintenance.TaskId;
import com.peldavik.maintenance.healthmanager.decision.DecisionLog;
import com.peldavik.maintenance.healthmanager.decision.DecisionRecord;
import com.peldavik.server.healthmanager.decision.DeviceDecision;
import com.peldavik.server.healthmanager.decision.HealthDecision;
import com.peldavik.server.healthmanager.decision.ScheduledTask;
import com.peldavik.server.healthmanager.decision.SnapshotDeletion;
import com.peldavik.healthmanager.maintenance.CatchUpRule;
import com.peldavik.healthmanager.maintenance.CleanupRule;
import com.peldavik.healthmanager.maintenance.CleanupVolumeRule;
import com.peldavik.maintenance.healthmanager.maintenance.ClientCleanupPolicy;
import com.peldavik.maintenance.healthmanager.maintenance.DeviceEmptyPolicy;
import com.peldavik.healthmanager.maintenance.DeviceHealthPolicy;
import com.peldavik.healthmanager.maintenance.DeviceLedPolicy;
import com.peldavik.healthmanager.maintenance.DeviceMountPolicy;
import com.peldavik.healthmanager.maintenance.DeviceRetirementPolicy;
import com.peldavik.healthmanager.maintenance.DeviceStatusPolicy;
import com.peldavik.maintenance.healthmanager.maintenance.DeviceSyncPolicy;
import com.peldavik.healthmanager.maintenance.EraseSnapshotPolicy;
import com.peldavik.healthmanager.maintenance.EraseVolumePolicy;
import com.peldavik.healthmanager.maintenance.FstrimPolicy;
import com.peldavik.healthmanager.maintenance.HealthPolicyTask;
import com.peldavik.maintenance.healthmanager.maintenance.MetadataCleanupPolicy;
import com.peldavik.healthmanager.maintenance.RegenerateUnavailableServiceTask;
import com.peldavik.healthmanager.maintenance.RegistryPolicy;
import com.peldavik.maintenance.healthmanager.maintenance.ReplacementPolicy;
import com.peldavik.maintenance.healthmanager.maintenance.ServiceSyncPolicy;
import com.peldavik.maintenance.healthmanager.maintenance.TaskCleanupPolicy;
import com.peldavik.healthmanager.maintenance.TaskPolicy;
import com.peldavik.healthmanager.tasks.PeriodicRecodeTask;
import com.peldavik.healthmanager.tasks.RebalanceDataDevicesTask;
import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.d.model.DeviceDefaults;
import com.peldavik.d.model.DeviceEditor;
import com.peldavik.d.model.DeviceService;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.MutableVolume;
import com.peldavik.d.model.PlacementGroup;
import com.peldavik.d.model.PlacementHealth;
import com.peldavik.d.model.ServiceRegistrationRecord;
import com.peldavik.d.model.SystemState;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.d.model.Volume;
import com.peldavik.maintenance.report.TaskReport;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$SubjectType;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration$ServiceType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$DeviceHealth;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$DeviceHealth$DeviceHealthStatus;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$MountState;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$OwnerType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel$EntityType;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel$Namespace;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$RegistryConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$RegistryPlacementPolicy;
import com.peldavik.proto.HEALTHMANAGER$HealthManagerStatus;
import com.peldavik.proto.HEALTHMANAGER$HealthManagerStatus$SystemHealth;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.config.SystemConfigurationService;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.statuspage.HealthManagerView;
import com.peldavik.util.IsoTimestamp;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Registry component responsible for managing device status and mode of storage
 * devices.
 */
public class HealthManager implements Runnable, DatabaseListener, HealthManagerView {

    /** Time between checks of the system state. */
    public final static TimeConstant checkInterval = new TimeConstant(
            "healthManager.checkInterval", 31, TimeUnit.SECONDS);

    /**
     * Read once in the constructor to size the DecisionLog (200 entries as constructed here).
     */
    private static final IntegerConstant maxDecisionLogEntries  = new IntegerConstant(
            "healthManager.maxDecisionLogEntries", 200);

    /**
     * Age threshold after which deregisterStaleService handles a CLIENT service; a value of zero
     * or below turns client deregistration off entirely.
     */
    private static final TimeConstant unregisterClientAfter = new TimeConstant(
            "unregisterUnavailableClientAfter", 3, TimeUnit.DAYS);

    /**
     * Same threshold for every non-client service; as constructed here it is -1 days, so getInMs()
     * is negative and deregisterStaleService returns before touching any non-client service.
     */
    private static final TimeConstant unregisterServiceAfter = new TimeConstant(
    "unregisterUnavailableServiceAfter", -1, TimeUnit.DAYS);

    /** Name of this component as used in audit events. */
    public static final ByteString healthManagerName = ByteString.copyFromUtf8("HealthManager");

    /**
     * Only a device in one of these statuses starts its empty-since clock in applyDeviceUpdates
     * and is handed to the decision handler; an empty device in any other status keeps a value of
     * 0.
     */
    private static final Set<DIRDATAMODEL$StorageDevice$Status> unavailableStatuses =
            Collections.unmodifiableSet(
                    EnumSet.of(DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED,
                            DIRDATAMODEL$StorageDevice$Status.DRAIN,
                            DIRDATAMODEL$StorageDevice$Status.REGENERATE));

    /**
     * Used to read local devices for the registry policy and to check primary state for status
     * requests; the constructor also registers this instance as its listener.
     */
    private final RegistryDatabase registry;

    /**
     * Health manager, registry and placement configuration are fetched from here on each call
     * rather than kept in fields.
     */
    private final SystemConfigurationService configStore;

    private final DecisionLog decisionLog;

    /**
     * Created around the policies list before that list is filled; updateHealthStatus feeds it
     * config and state each round and reads the resulting status from it.
     */
    private final com.peldavik.d.model.HealthManager policyChain;

    /**
     * Refreshed from device state at the end of evaluateAll and passed to every policy's evaluate,
     * so policies see the groups of the current round.
     */
    private final PlacementHealth deviceGroupManager;

    /**
     * Deletes snapshots named in decisions and is handed to the erase policy when a volume carries
     * an ERASE_VOLUME task.
     */
    private final VolumeClientCache snapshotManager;

    /**
     * Receives batches of defective devices, unavailable devices and failed tasks from
     * applyDeviceUpdates, and defective health reports after a decision has been committed.
     */
    private final DecisionHandler decisionHandler;

    /**
     * Evaluated before the health policies on every round; when RegistryPolicy.isSkipped() is true
     * afterwards, the round ends without running the health policies.
     */
    private final RegistryPolicy registryPolicy;

    /**
     * Also a member of policies; this separate reference lets eraseVolumes call it directly.
     */
    private final EraseVolumePolicy eraseVolumePolicy;

    /**
     * Walked in insertion order by the observe loops, by runPolicyDecisions and by the status
     * outputs, so a policy's decision is executed before the next policy is evaluated.
     */
    final List<HealthPolicyTask> policies;

    /**
     * Runs this instance; a RejectedExecutionException while scheduling is swallowed in
     * onPrimaryChanged and leaves checkFuture unchanged.
     */
    private final ScheduledExecutorService scheduler;
    /** Only set while we're the primary replica. */
    private ScheduledFuture checkFuture;

    /** The most recently evaluated health state. */
    private volatile HEALTHMANAGER$HealthManagerStatus$SystemHealth lastSystemHealth;

    /** The most recently evaluated status of the {@link HealthManager} itself. */
    private volatile HEALTHMANAGER$HealthManagerStatus healthManagerStatus;

    /**
     * Measures each whole run, including failed ones, because the timer is stopped in run's
     * finally block.
     */
    private static final LatencyMetric runtimeLatency = new LatencyMetric(
            "/health_manager/runtime",
            "Latencies of health manager activity periods.", LatencyMetric.DEFAULT_BUCKET);
    private static final Gauge lastExecutionTimestamp = new Gauge(
            "/health_manager/last_execution_timestamp", Metrics$MetricDescription$Unit.MILLISECONDS,
            "Timestamp of the last health manager activity.");
    /**
     * Incremented once per round that ends early: registry policy skipped, manager disabled, or
     * any exception other than a shutdown error.
     */
    private static final Gauge skippedRounds = new Gauge(
            "/health_manager/skipped_rounds", Metrics$MetricDescription$Unit.NO_UNIT,
            "Number of skipped health manager loops (Disabled or because of errors).");
    /**
     * updateHealthStatus sets only 1 or 2; the value is cleared when this replica stops being
     * primary.
     */
    private static final Gauge systemHealthMetric = new Gauge(
            "/health_manager/system_health", Metrics$MetricDescription$Unit.NO_UNIT,
            "Current system health: 0 unknown, 1 healthy, 2 degraded");

    /**
     * Built once at class load and wrapped read-only; getMetrics returns this same map.
     */
    public static final Map<String, HealthMetric> metrics = Collections
            .unmodifiableMap(buildMetricsMap());

    /**
     * Stores the collaborators, creates the decision log and fills the policy list in the order
     * used for observing and evaluating; registering as a database listener is the final step,
     * after all fields are set.
     */
    public HealthManager(RegistryDatabase database, PlacementConfig placementConfig,
            DeviceDefaults deviceDefaults, SystemConfigurationService updater,
            ScheduledExecutorService scheduler, VolumeClientCache snapshotManager,
            RegistryPolicy registryPolicy, PlacementHealth deviceGroupManager,
            DecisionHandler decisionHandler) {
        registry = database;
        configStore = updater;
        this.scheduler = scheduler;
        this.snapshotManager = snapshotManager;
        this.registryPolicy = registryPolicy;
        this.deviceGroupManager = deviceGroupManager;
        this.decisionHandler = decisionHandler;
        decisionLog = new DecisionLog(maxDecisionLogEntries.get());

        policies = new ArrayList<>();
        // The chain must exist before the adds below because FstrimPolicy takes it as a
        // constructor argument.
        policyChain = new com.peldavik.d.model.HealthManager(policies);
        // Order matters: applyDeviceUpdates calls observeVolume and observeDevice in this
        // sequence, and runPolicyDecisions evaluates and executes each policy's decision in it
        // too.
        policies.add(new CatchUpRule());
        policies.add(new DeviceHealthPolicy(deviceDefaults));
        policies.add(new DeviceMountPolicy(deviceDefaults));
        policies.add(new TaskPolicy());
        policies.add(new RegenerateUnavailableServiceTask());
        policies.add(new MetadataCleanupPolicy());
        policies.add(new DeviceSyncPolicy());
        policies.add(new ClientCleanupPolicy());
        policies.add(new DeviceEmptyPolicy());

        policies.add(new RebalanceDataDevicesTask());
        policies.add(new CleanupRule());
        policies.add(new CleanupVolumeRule());
        policies.add(new TaskCleanupPolicy());
        policies.add(new FstrimPolicy(policyChain));
        policies.add(new DeviceRetirementPolicy());
        // The assignment keeps a direct reference for eraseVolumes while the policy still takes
        // part in all list loops.
        policies.add(eraseVolumePolicy = new EraseVolumePolicy());
        policies.add(new EraseSnapshotPolicy());
        policies.add(new DeviceStatusPolicy(DeviceStatusPolicy.placementLimits(placementConfig)));
        policies.add(new PeriodicRecodeTask());
        policies.add(new ServiceSyncPolicy());
        policies.add(new DeviceLedPolicy());
        policies.add(new ReplacementPolicy());
        // From here on, onPrimaryChanged notifications start and stop the periodic runs.
        database.addListener(this);
    }

    /**
     * One round: a single timestamp is shared by every step so all age and grace calculations
     * agree, and the config is read once. Shutdown errors are logged at debug and not counted; any
     * other ErrorResponseException or Throwable counts as a skipped round. If evaluateAll fails,
     * that round skips the policies and the health status update.
     */
    @Override
    public void run() {
        LatencyTimer context = runtimeLatency.start();
        final long timestampMs = TimeSync.getMillis();
        lastExecutionTimestamp.set(timestampMs);
        try {
            final GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig config =
                    configStore.getHealthManagerConfig();
            // evaluateAll runs even when the manager is disabled and passes the flag to device
            // availability updates; only runPolicies uses it to stop decisions.
            evaluateAll(config.getEnable(), timestampMs);
            runPolicies(timestampMs, config);
            // Also reached after runPolicies returns early for a skipped or disabled round, so
            // system health is still recomputed then.
            updateHealthStatus(config);
        } catch (ErrorResponseException ex) {
            if (ReadTransaction.isShutdownError(ex)) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "HealthManager exited with error: " + ex.getMessage());
            } else {
                skippedRounds.add(1);
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "Could not monitor health state due to error: %s", ex.getMessage());
            }
        } catch (Throwable ex) {
            // Catching Throwable keeps the periodic task alive: with scheduleWithFixedDelay, an
            // exception escaping run would suppress all later executions.
            skippedRounds.add(1);
            Logging.logError(Logging.LEVEL_ERROR, this, "Could not monitor health state due to error", ex);
        } finally {
            context.stop();
        }
    }

    /**
     * Volume and device updates come first. Each service is then checked in its own transaction,
     * so an exception on one service ends the round after earlier services were already committed.
     * The placement groups are refreshed from a freshly read state, not the one captured before
     * the service loop.
     */
    void evaluateAll(boolean enabled, long timestampMs) {
        applyDeviceUpdates(enabled, timestampMs);
        final SystemState state = SystemStateProvider.getState();
        for (final DeviceService service : state.getServices()) {
            // commit is called for every service, including those deregisterStaleService returned
            // early for.
            try (DatabaseTransaction txn = SystemStateProvider.getSnapshot()) {
                deregisterStaleService(service, txn, timestampMs);
                txn.commit();
            }
        }
        deviceGroupManager.updateFromDevices(SystemStateProvider.getState());
    }

    /**
     * Logs only on transitions: HEALTHY when the previous value was null or DEGRADED, and DEGRADED
     * with its reasons when the previous value was null or HEALTHY. Any other value throws after
     * healthManagerStatus was already stored, leaving lastSystemHealth unchanged and making run
     * count a skipped round.
     */
    void updateHealthStatus(GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig config) {
        policyChain.update(config, configStore.getRegistryConfig(), SystemStateProvider.getState());
        healthManagerStatus = policyChain.getHealthManagerStatus();
        // Reads the volatile field once so the switch and the reason list come from the same
        // status object.
        HEALTHMANAGER$HealthManagerStatus status = healthManagerStatus;
        switch (status.getSystemHealth()) {
        case HEALTHY:
            systemHealthMetric.set(1);
            // Example: rounds evaluating HEALTHY, HEALTHY, DEGRADED, DEGRADED, HEALTHY log three
            // messages: the first round, the change to DEGRADED and the return to HEALTHY.
            if (lastSystemHealth == null
                    || lastSystemHealth == HEALTHMANAGER$HealthManagerStatus$SystemHealth.DEGRADED) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "HealthManager evaluates that system is healthy");
            }
            break;
        case DEGRADED:
            systemHealthMetric.set(2);
            if (lastSystemHealth == null
                    || lastSystemHealth == HEALTHMANAGER$HealthManagerStatus$SystemHealth.HEALTHY) {
                StringBuilder msg = new StringBuilder();
                msg.append("HealthManager evaluates that system health is degraded:\n");
                for (String reason : status.getSystemHealthReasonList()) {
                    msg.append(" * ");
                    msg.append(reason);
                    msg.append("\n");
                }
                Logging.logMessage(Logging.LEVEL_INFO, this, msg.toString());
            }
            break;
        default:
            throw new UnsupportedOperationException(
                    "Unknown system health status: " + status.getSystemHealth());
        }
        lastSystemHealth = status.getSystemHealth();
    }

    /**
     * The registry policy is evaluated every round, even when the manager is disabled. Its
     * afterEvaluation runs even if evaluate throws, and the exception still propagates to run. The
     * skip check reads a static flag on RegistryPolicy, not this instance. Both early exits count
     * a skipped round, and the disabled case logs a warning every round.
     */
    void runPolicies(long timestampMs, GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig config)
            throws ErrorResponseException {
        try {
            GLOBALCONFIGURATION$SystemConfiguration$RegistryConfig registryConfig = configStore.getRegistryConfig();
            GLOBALCONFIGURATION$SystemConfiguration$RegistryPlacementPolicy registryPlacementPolicy = configStore
                    .getRegistryPlacementPolicy();
            registryPolicy.evaluate(SystemStateProvider.getState(), timestampMs, registryConfig, registryPlacementPolicy, registry.getLocalDevices());
        } finally {
            registryPolicy.afterEvaluation(timestampMs);
        }
        if (RegistryPolicy.isSkipped()) {
            skippedRounds.add(1);
            return;
        }
        if (!config.getEnable()) {
            skippedRounds.add(1);
            Logging.logMessage(Logging.LEVEL_WARN, this, "Health Manager is disabled!");
            return;
        }
        runPolicyDecisions(timestampMs, config);
    }

    /**
     * The initial delay equals the interval (31 s as constructed), so a new primary waits one full
     * interval before its first round. With a fixed delay, the next round starts 31 s after the
     * previous one finishes, so a slow round lengthens the period instead of overlapping.
     */
    @Override
    public void onPrimaryChanged(boolean primary, DIRTYPES$DatabaseSequenceNumber currentSequenceNumber) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "HealthManager primaryStateChanged to: %s", primary);
        if (primary) {
            final long initialDelay = checkInterval.getInMs();
            try {
                checkFuture = scheduler.scheduleWithFixedDelay( //
                        this, initialDelay, initialDelay, TimeUnit.MILLISECONDS);
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "HealthManager will check system health state every %d milliseconds.",
                        initialDelay);
            } catch (final RejectedExecutionException e) {
                // The scheduler has been shut down.
            }
        } else {
            if (checkFuture != null) {
                // cancel(true) may interrupt a round that is in progress.
                checkFuture.cancel(true);
                checkFuture = null;
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Registry is no longer primary. Health Manager stopped.");
            }

            // Metrics are reset on every non-primary notification, including when nothing was
            // scheduled, so this replica stops reporting values from its primary period.
            systemHealthMetric.clear();
            deviceGroupManager.resetMetrics();
            for (HealthPolicyTask policy : policies) {
                policy.resetMetrics();
            }
        }
    }

    /**
     * Each volume still present in its own transaction is shown to every policy, erased if it has
     * an erase task, and committed. Volumes missing from the transaction are skipped without a
     * commit. Failed tasks are collected from the state's volume objects, then devices are updated
     * one transaction each. The handler calls happen only after all of these commits.
     */
    void applyDeviceUpdates(boolean enabled, long timestampMs) {
        final SystemState state = SystemStateProvider.getState();
        // The shared empty list avoids an allocation in the common case without failures and is
        // replaced by an ArrayList on the first add.
        Collection<MaintenanceTask> failedTasks = Collections.emptyList();
        for (final Volume volume : state.getVolumes()) {
            try (DatabaseTransaction txn = SystemStateProvider.getSnapshot()) {
                final MutableVolume mutable = txn.findMutableVolume(volume.getUuid());
                if (mutable != null) {
                    for (HealthPolicyTask policy : policies) {
                        policy.observeVolume(mutable);
                    }
                    eraseVolumes(mutable, txn);
                    txn.commit();
                }
            }
            for (MaintenanceTask task : volume.getTasks()) {
                // Only tasks that produced at least one new file with errors are considered.
                if (task.getNewFileWithErrorCount() <= 0) {
                    continue;
                }
                // only tasks that ended within the last check interval plus the report grace period
                long maxCommittedTimestamp = timestampMs
                        - (checkInterval.getInMs() + ScheduledTask.reportGrace.getInMs());
                if (task.getEndTimestampMs() < maxCommittedTimestamp) {
                    continue;
                }
                if (failedTasks.isEmpty()) {
                    failedTasks = new ArrayList<>();
                }
                failedTasks.add(task);
            }
        }

        List<AbstractDevice> defectiveDevices = new ArrayList<>();
        List<AbstractDevice> unavailableDevices = new ArrayList<>();
        for (final AbstractDevice device : state.getDevices()) {
            try (DatabaseTransaction txn = SystemStateProvider.getSnapshot()) {
                final DeviceEditor editor = txn.editDevice(device);
                // A device that this transaction cannot edit is skipped without a commit.
                if (editor == null) {
                    continue;
                }
                // Runs before the observers, so policies see the status and last-fstrim time
                // already updated for this round.
                handleFstrimTask(editor, txn);
                for (HealthPolicyTask policy : policies) {
                    policy.observeDevice(editor);
                }
                // Availability is updated with the enable flag whether or not the manager is
                // enabled.
                editor.updateAvailability(enabled);
                // track since when the device is empty
                if (!editor.isEmpty() && editor.getDeviceEmptySinceMs() > 0) {
                    editor.setDeviceEmptySinceMs(0);
                } else if (editor.isEmpty() && editor.getDeviceEmptySinceMs() == 0
                        && unavailableStatuses.contains(editor.getDeviceStatus())) {
                    editor.setDeviceEmptySinceMs(timestampMs);
                    if (editor.isDefective()) {
                        defectiveDevices.add(device);
                    } else {
                        unavailableDevices.add(device);
                    }
                }
                txn.commit();
            }
        }
        // The handler is called only for non-empty lists, once per list per round.
        if (!defectiveDevices.isEmpty()) {
            decisionHandler.handleDefectiveDevices(defectiveDevices);
        }
        if (!unavailableDevices.isEmpty()) {
            decisionHandler.handleUnavailableDevices(unavailableDevices);
        }
        if (!failedTasks.isEmpty()) {
            decisionHandler.handleFailedTasks(failedTasks);
        }
    }

    /**
     * Does nothing when the editor has no FSTRIM_DEVICE task record. Otherwise it may bring the
     * device back ONLINE and then records the task's end time as the last fstrim time. Active or
     * CANCELED tasks leave that time unchanged, so a canceled run does not count as a completed
     * trim.
     */
    private void handleFstrimTask(DeviceEditor editor, DatabaseTransaction txn) {
        MaintenanceTask task = editor.getTask(MAINTENANCEDATAMODEL$TaskType.FSTRIM_DEVICE);
        if (task == null) {
            return;
        }

        // If the device is in OFFLINE state has been selected for fstrim by HM, we must have
        // completed the fstrim and can reset the status to online.
        if (editor.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.OFFLINE
                && editor.getLatestModeChangeOwner() == DIRDATAMODEL$StorageDevice$OwnerType.HEALTH_MANAGER
                && !editor.hasTask(MAINTENANCEDATAMODEL$TaskType.FSTRIM_DEVICE)) {
            // The status goes back to ONLINE only when HEALTH_MANAGER made the latest mode change
            // and hasTask reports no FSTRIM_DEVICE task even though getTask returned one; an
            // OFFLINE set by another owner is left alone. The audit details record the task's key
            // and state.
            txn.addAuditEvent(healthManagerName, "Changed device status to " + DIRDATAMODEL$StorageDevice$Status.ONLINE,
                    DIRDATAMODEL$AuditEvent$SubjectType.DEVICE, Long.toString(editor.getDeviceId()),
                    ByteString.copyFromUtf8(
                            String.format("Maintenance task %s %s", task.getKey(), task.getTaskState())));
            editor.setDeviceStatus(DIRDATAMODEL$StorageDevice$Status.ONLINE,
                    DIRDATAMODEL$StorageDevice$OwnerType.HEALTH_MANAGER);
        }

        if (TaskReport.isActive(task) || task.getTaskState() == MAINTENANCEDATAMODEL$TaskState$State.CANCELED) {
            return;
        }
        // Else, we have finished the latest scheduled run (or failed).
        editor.setLastFstrimMs(task.getEndTimestampMs());
    }

    /**
     * Runs inside the caller's volume transaction, so the erase and the policy observations are
     * committed together.
     */
    private void eraseVolumes(MutableVolume volume, DatabaseTransaction txn) {
        if (volume.getTask(MAINTENANCEDATAMODEL$TaskType.ERASE_VOLUME) == null) {
            return;
        }
        eraseVolumePolicy.eraseVolume(volume, txn, snapshotManager);
    }

    /**
     * Example: with the 3-day client threshold, a client last seen 4 days ago is handled and one
     * seen 2 days ago is kept. A null or already deregistered service is ignored. When the
     * caller's object is not the transaction's mutable record, the method calls itself with that
     * record. Handling adds the SYSTEM label "disks-clean" for the service; evaluateAll commits
     * it.
     */
    private void deregisterStaleService(final DeviceService service,
            final DatabaseTransaction txn, long timestampMs) {
        if (service == null || service.isDeregistered()) {
            return;
        }
        long lastSeenMs = service.getLastSeenTimestampMs();
        // A last-seen time later than timestampMs gives a negative age, which is always below a
        // positive threshold, so such a service is kept.
        long age = timestampMs - lastSeenMs;
        if (service.getServiceType() == DIRDATAMODEL$NetworkServiceRegistration$ServiceType.CLIENT) {
            if (unregisterClientAfter.getInMs() <= 0) {
                return;
            }
            if (unregisterClientAfter.getInMs() > age) {
                return;
            }
        } else {
            if (unregisterServiceAfter.getInMs() <= 0) {
                return;
            }
            if (unregisterServiceAfter.getInMs() > age) {
                return;
            }
        }
        final ServiceRegistrationRecord mutable = txn.getMutableService(service);
        if (mutable != service) {
            assert (!(service instanceof ServiceRegistrationRecord));
            // Retry with the mutable service object returned by the transaction.
            deregisterStaleService(mutable, txn, timestampMs);
            return;
        }
        mutable.ensureBuilder();
        txn.addStoredLabel(DIRDATAMODEL$StoredLabel$Namespace.SYSTEM, DIRDATAMODEL$StoredLabel$EntityType.SERVICE,
                mutable.getUuid(), "disks-clean");

        // Clients are logged at debug and other service types at info.
        int level = (mutable.getServiceType() == DIRDATAMODEL$NetworkServiceRegistration$ServiceType.CLIENT ? Logging.LEVEL_DEBUG : Logging.LEVEL_INFO);
        Logging.logMessage(level, this, "Deregistered %s %s on %s (last seen %s)",
                mutable.getServiceType(), mutable.getUuid(), mutable.getHostname(),
                IsoTimestamp.getIsoTimestamp(lastSeenMs));
    }

    /**
     * The caller must have checked enable; the assertion only fires with assertions on. State is
     * read fresh for each policy. afterEvaluation always runs, even when evaluate throws; such an
     * exception propagates and the remaining policies are skipped this round. Execution errors
     * other than shutdown are handled inside executePolicyDecision, so the loop goes on.
     */
    void runPolicyDecisions(long timestampMs, GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig config) {
        assert (config.getEnable()) : config;
        for (HealthPolicyTask p : policies) {
            try {
                final HealthDecision decision = p.evaluate(timestampMs,
                        SystemStateProvider.getState(), deviceGroupManager, config);
                if (decision == null) {
                    continue;
                }
                executePolicyDecision(timestampMs, decision);
            } finally {
                p.afterEvaluation(timestampMs);
            }
        }
    }

    /**
     * Prefix concatenated with the error report to form the audit details for both changes in
     * markDeviceDefective.
     */
    private static final ByteString defectiveDeviceNote = ByteString
            .copyFromUtf8("Disabled automatic mounting for defective device: ");

    @SneakyThrows
    public boolean markDeviceDefective(String fsUuid, ByteString errorReport) {
        try (DatabaseTransaction txn = SystemStateProvider.getSnapshot()) {
            DeviceEditor editor = txn.getMutableDeviceByFsUuid(fsUuid);
            if (editor == null) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                        "No device found for fsUuid %s", fsUuid);
            }
            DIRDATAMODEL$StorageDevice$DeviceHealth overallHealth = editor.getDeviceHealth();
            if (overallHealth.getHealthStatus() == DIRDATAMODEL$StorageDevice$DeviceHealth$DeviceHealthStatus.DEFECTIVE
                    && overallHealth.getErrorReportBytes().equals(errorReport)) {
                return false;
            }
            ByteString auditDetails = defectiveDeviceNote.concat(errorReport);
            // Mount state and health change in the same transaction, so both land in the single
            // commit below.
            if (editor.setMountState(DIRDATAMODEL$StorageDevice$MountState.UNMOUNTED)) {
                txn.addAuditEvent(healthManagerName,
                        "Changed device mount state to " + DIRDATAMODEL$StorageDevice$MountState.UNMOUNTED,
                        DIRDATAMODEL$AuditEvent$SubjectType.DEVICE, Long.toString(editor.getDeviceId()), auditDetails);
            }
            // The builder keeps the other health fields and replaces only the report and the
            // status.
            if (editor.setDeviceHealth(overallHealth.toBuilder().setErrorReportBytes(errorReport)
                    .setHealthStatus(DIRDATAMODEL$StorageDevice$DeviceHealth$DeviceHealthStatus.DEFECTIVE).build())) {
                txn.addAuditEvent(healthManagerName,
                        "Changed device health to " + DIRDATAMODEL$StorageDevice$DeviceHealth$DeviceHealthStatus.DEFECTIVE,
                        DIRDATAMODEL$AuditEvent$SubjectType.DEVICE, Long.toString(editor.getDeviceId()), auditDetails);
            }
            txn.commit();
            return true;
        }
    }

    @SneakyThrows
    void executePolicyDecision(long timestampMs, HealthDecision decision) {
        // Collected during the transaction but handed on only after a successful commit, so an
        // abandoned or failed decision never reaches the handler.
        List<DeviceDecision> defectiveReports = new ArrayList<>();
        try (DatabaseTransaction txn = SystemStateProvider.getSnapshot()) {
            for (DeviceDecision deviceDecision : decision.getDeviceDecisions()) {
                final DeviceEditor editor = txn.findDevice(deviceDecision.getDeviceId());
                if (editor == null) {
                    // An unknown device fails the assertion when assertions are on; otherwise it
                    // is skipped and the other device decisions still apply.
                    assert (false) : "device " + deviceDecision.getDeviceId() + " unknown";
                    continue;
                }
                if (deviceDecision.hasDeviceHealth()) {
                    // An audit event and a defective report appear only when the setter reports a
                    // change, so repeating a DEFECTIVE decision with equal health adds neither.
                    if (editor.setDeviceHealth(deviceDecision.getDeviceHealth())) {
                        txn.addAuditEvent(healthManagerName,
                                "Changed device health to "
                                        + deviceDecision.getDeviceHealth().getHealthStatus(),
                                DIRDATAMODEL$AuditEvent$SubjectType.DEVICE,
                                Long.toString(deviceDecision.getDeviceId()),
                                deviceDecision.getAuditDetails());
                        if (deviceDecision.getDeviceHealth().getHealthStatus()
                                .equals(DIRDATAMODEL$StorageDevice$DeviceHealth$DeviceHealthStatus.DEFECTIVE)) {
                            defectiveReports.add(deviceDecision);
                        }
                    }
                }
                if (deviceDecision.hasDeviceHealthMetricSample()) {
                    editor.setDeviceHealthMetricSample(
                            deviceDecision.getDeviceHealthMetricSample());
                }
                if (deviceDecision.hasNewStatus()) {
                    // applyStatus runs first. The log line and audit event depend only on
                    // setDeviceStatusByHealthManager returning true.
                    DeviceStatusChanger.applyStatus(txn, deviceDecision.getNewStatus(),
                            Collections.singleton(editor));
                    if (DeviceModeSwitch.setDeviceStatusByHealthManager(txn, editor, deviceDecision.getNewStatus())) {
                        Logging.logMessage(Logging.LEVEL_INFO, this, "Set device %d to new mode %s",
                                deviceDecision.getDeviceId(), deviceDecision.getNewStatus());
                        txn.addAuditEvent(healthManagerName,
                                "Changed device status to " + deviceDecision.getNewStatus(),
                                DIRDATAMODEL$AuditEvent$SubjectType.DEVICE, Long.toString(deviceDecision.getDeviceId()),
                                deviceDecision.getAuditDetails());
                    }
                }
                if (deviceDecision.hasMountState()) {
                    if (editor.setMountState(deviceDecision.getMountState())) {
                        txn.addAuditEvent(healthManagerName,
                                "Changed device mount state to "
                                        + deviceDecision.getMountState(),
                                DIRDATAMODEL$AuditEvent$SubjectType.DEVICE, Long.toString(deviceDecision.getDeviceId()),
                                deviceDecision.getAuditDetails());
                    }
                }
                if (deviceDecision.hasLedStatus()) {
                    if (editor.setLedStatus(deviceDecision.getLedStatus())) {
                        txn.addAuditEvent(healthManagerName,
                                "Changed device LED status to "
                                        + deviceDecision.getLedStatus(),
                                DIRDATAMODEL$AuditEvent$SubjectType.DEVICE, Long.toString(deviceDecision.getDeviceId()),
                                deviceDecision.getAuditDetails());
                    }
                }
            }
            // Not-found and ignorable RPC errors are tolerated per snapshot. Any other RPC error
            // is rethrown to the outer catch, which abandons the whole decision.
            boolean snapshotDeleted = false;
            for (SnapshotDeletion snapshotDeletion : decision.getSnapshotDeletions()) {
                try {
                    snapshotManager.deleteSnapshot(snapshotDeletion.getVolumeUuid(),
                            snapshotDeletion.getSnapshotName());
                    txn.addAuditEvent(healthManagerName, "Delete Snapshot",
                            DIRDATAMODEL$AuditEvent$SubjectType.VOLUME, snapshotDeletion.getVolumeUuid(),
                            snapshotDeletion.getAuditDetails());
                    snapshotDeleted = true;
                } catch (PBRPCException e) {
                    if (!ReadTransaction.isIgnorableError(e.getErrorResponse())
                            && e.getErrorType() != RPC$ErrorType.ENTITY_NOT_FOUND) {
                        throw e;
                    }
                }
            }
            // Example: a decision with two deletions that both fail with ENTITY_NOT_FOUND returns
            // here before commit, so its device edits and tasks are not committed and nothing is
            // logged. A decision without deletions always passes this check.
            if (!decision.getSnapshotDeletions().isEmpty() && !snapshotDeleted) {
                // None of the snapshot deletions succeeded: the decision is not committed.
                assert (!txn.hasDroppedUpdates()) :
                    "Unexpected device updates were dropped.";
                return;
            }
            // Each task is created with the HEALTH_MANAGER owner and audited once for itself plus
            // once per restricted volume and device, all with the same text. Example: a task
            // restricted to 2 volumes and 1 device adds 4 audit events.
            for (ScheduledTask scheduledTask : decision.getScheduledTasks()) {
                MAINTENANCEDATAMODEL$TaskDescriptor taskDescriptor = scheduledTask.getTaskDescriptor();
                TaskId id = txn.createTask(taskDescriptor.toBuilder(),
                        MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.HEALTH_MANAGER);
                String auditEvent = "Start " + taskDescriptor.getTaskType() + " (" + id + ")";
                txn.addAuditEvent(healthManagerName, auditEvent, DIRDATAMODEL$AuditEvent$SubjectType.TASK,
                        String.valueOf(id), scheduledTask.getAuditDetails());
                for (String volUuid : taskDescriptor.getRestrictToVolumesList()) {
                    txn.addAuditEvent(healthManagerName, auditEvent, DIRDATAMODEL$AuditEvent$SubjectType.VOLUME,
                            volUuid, scheduledTask.getAuditDetails());
                }
                for (Long deviceId : taskDescriptor.getRestrictToDevicesList()) {
                    txn.addAuditEvent(healthManagerName, auditEvent, DIRDATAMODEL$AuditEvent$SubjectType.DEVICE,
                            Long.toString(deviceId), scheduledTask.getAuditDetails());
                }
            }
            txn.commit();
        } catch (Exception caught) {
            // The transaction raises its ErrorResponseException without declaring it.
            if (!(caught instanceof ErrorResponseException)) {
                // Errors that are not ErrorResponseExceptions are logged and swallowed, so
                // runPolicyDecisions goes on with the next policy.
                Logging.logError(Logging.LEVEL_ERROR, this, "Could not execute PolicyDecision " + decision, caught);
                return;
            }
            ErrorResponseException ex = (ErrorResponseException) caught;
            // Only shutdown errors leave this method; they end the round in run.
            if (ReadTransaction.isShutdownError(ex)) {
                // Shutdown errors are passed on to the caller.
                throw ex;
            }

            // IO_ERROR failures are logged at debug only; other error types are logged at error
            // level.
            if (ex.getErrorType() == RPC$ErrorType.IO_ERROR) {
                Logging.logError(Logging.LEVEL_DEBUG, this, "Could not execute PolicyDecision " + decision, ex);
            } else {
                Logging.logError(Logging.LEVEL_ERROR, this, "Could not execute PolicyDecision " + decision, ex);
            }
            return;
        }
        decisionLog.add(new DecisionRecord(timestampMs, decision));
        if (!defectiveReports.isEmpty()) {
            decisionHandler.handleDefectiveReports(defectiveReports, decision);
        }
    }

    @Override
    public ImmutableList<List<String>> getDecisionLog() {
        ImmutableList.Builder<List<String>> rows = ImmutableList.builder();
        for (DecisionRecord record : decisionLog.getEntries()) {
            rows.add(record.toRow());
        }
        return rows.build();
    }

    /** The status; only the primary registry runs the health manager, others redirect. */
    @Override
    public HEALTHMANAGER$HealthManagerStatus getHealthStatusOnPrimary() throws ErrorResponseException {
        // Non-primary replicas answer with a REDIRECT error; the primary returns the last computed
        // status, or the default instance before its first round.
        if (!registry.isPrimary()) {
            throw new ErrorResponseException(RPC$ErrorType.REDIRECT,
                    "The health manager runs on the primary registry");
        }
        return getHealthStatus();
    }

    @Override
    public String getConfigDump() {
        try {
            GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig config = configStore.getHealthManagerConfig();
            // A null config or a RuntimeException becomes a message string, so the caller always
            // gets text back.
            return config == null ? "No config available" : config.toString();
        } catch (final RuntimeException e) {
            return "Cannot retrieve health manager config: " + e;
        }
    }

    @Override
    public Map<String, String> getDeviceGroups() {
        return deviceGroupManager.getGroupDescriptions();
    }

    @Override
    public Map<String, String> getPolicyStates() {
        // The TreeMap sorts entries by name; a policy whose name equals an earlier one, including
        // the registry policy's, replaces that entry.
        SortedMap<String, String> output = new TreeMap<>();
        output.put(registryPolicy.getName(), registryPolicy.getStatus().toString());
        for (HealthPolicyTask policy : policies) {
            output.put(policy.getName(), policy.getStatus().toString());
        }
        return output;
    }

    public HEALTHMANAGER$HealthManagerStatus getHealthStatus() {
        HEALTHMANAGER$HealthManagerStatus s = healthManagerStatus;
        // Before the first updateHealthStatus call the field is null, so callers get the default
        // instance instead.
        return s == null ? HEALTHMANAGER$HealthManagerStatus.getDefaultInstance() : s;
    }

    @Override
    public Map<String, HealthMetric> getMetrics() {
        return metrics;
    }

    private static Map<String, HealthMetric> buildMetricsMap() {
        // LinkedHashMap keeps the order runtime latency, last execution timestamp, skipped rounds;
        // a duplicate name would keep the later metric.
        Map<String, HealthMetric> metrics = new LinkedHashMap<>();
        for (HealthMetric metric : Arrays.<HealthMetric>asList(runtimeLatency, //
                lastExecutionTimestamp, skippedRounds)) {
            metrics.put(metric.getName(), metric);
        }

        return metrics;
    }

    /**
     * Unlike getConfigDump, an exception while reading the config here propagates to the caller.
     * The registry policy is listed before the health policies, which keep their list order.
     */
    public String getSupportData() {
        StringBuffer sb = new StringBuffer();
        sb.append("Current HealthManager Status\n");
        sb.append("============================\n");
        sb.append(getHealthStatus());
        sb.append("\n");

        sb.append("Current HealthManager Config\n");
        sb.append("============================\n");
        sb.append(configStore.getHealthManagerConfig() + "\n");
        sb.append("\n");

        sb.append("Policies\n");
        sb.append("========\n");
        sb.append(registryPolicy.getName() + "\n");
        sb.append("---------------\n");
        sb.append(registryPolicy.getStatus().toString() + "\n");
        for (HealthPolicyTask policy : policies) {
            sb.append(policy.getName() + "\n");
            sb.append("---------------\n");
            sb.append(policy.getStatus().toString() + "\n");
        }

        sb.append("Decision Log\n");
        sb.append("============\n");
        sb.append(decisionLog.toString() + "\n");

        sb.append("Device Groups\n");
        sb.append("=============\n");
        sb.append(deviceGroupManager.getReport() + "\n");

        return sb.toString();
    }

    /**
     * Delegates to the placement tracker, whose groups are refreshed at the end of each
     * evaluateAll.
     */
    public List<PlacementGroup> getPlacementGroups() {
        return deviceGroupManager.getPlacementGroups();
    }
}
