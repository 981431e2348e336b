/*
 * Holds the process-wide provider behind getState and getSnapshot, which hand out the in-memory
 * RegistryState and the DatabaseTransaction objects wrapping it. The instance made by initialize
 * listens to the database. Its buildState builds the state through SystemStateFactory once and
 * caches it while the database is primary, and onPrimaryChanged(false) drops the cache so a later
 * call rebuilds. The monitor on this serializes builds, while lock guards isPrimary and the
 * decision to cache or discard a finished build. The static install methods swap in subclasses
 * that return a fixed state without scanning.
 */
package com.peldavik.d.model;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.instrumentation.metrics.Metric3;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.registry.database.dao.DeviceRegistry;
import com.peldavik.registry.database.dao.LabelStore;
import com.peldavik.registry.database.dao.QuotaPoolDao;
import com.peldavik.registry.database.dao.ServiceDatabase;
import com.peldavik.registry.database.dao.VolumeStore;
import com.peldavik.registry.database.maintenance.TaskStore;
import com.peldavik.registry.service.AuditLogService;
import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.util.DurationFormat;

import lombok.SneakyThrows;

/**
 * State provider running complex (and slow) updates on state transactions to update
 * the state and obtain a consistent snapshot.
 *
 * The methods provided by {@link SystemState} act on the cached system state object
 * which is discarded whenever the process loses its status as primary.
 *
 */
public class SystemStateProvider  implements DatabaseListener {

    /**
     * A timer is started on it for each full build in buildState, and the elapsed time is also
     * logged.
     */
    private static final LatencyMetric systemStateLatency =
            new LatencyMetric("/maintenance/get_system_state_latency",
                    "Latencies for obtaining a system state snapshot for health manager and task scheduler.",
                    LatencyMetric.DEFAULT_BUCKETS);

    /**
     * Counts builds discarded because primary was lost, and builds that failed with an exception
     * ReadTransaction does not treat as expected.
     */
    private static final Counter2 interruptionsMetric =
            new Counter2("/maintenance/get_system_state_interruptions",
                    Metrics$MetricDescription$Unit.NO_UNIT,
                    "Counter metric for expensive system state computation interruptions");

    /**
     * Shows the epoch of the last sequence number passed to onPrimaryChanged; it is cleared when
     * none is given.
     */
    private static final Metric3 primaryEpochMetric =
            new Metric3("/maintenance/system_state_primary_epoch",
                    Metrics$MetricDescription$Unit.NO_UNIT,
                    "Primary epoch of the current system state");

    private final RegistryDatabase database;
    private final ServiceDatabase serviceDatabase;
    private final DeviceRegistry deviceRegistry;
    private final VolumeStore volumeStore;
    private final QuotaPoolDao quotaPools;
    private final TaskStore taskStore;
    private final AuditLogService auditLog;
    private final LabelStore labelStore;

    private final SystemStateFactory stateFactory;

    // Mark volatile for use in double-checked locking
    private volatile RegistryState cachedState;

    /**
     * The provider used by getState and getSnapshot; initialize, shutdown and the install methods
     * replace it under the class monitor.
     */
    private static SystemStateProvider instance;

    /**
     * Guards isPrimary and the cache-or-discard step at the end of a build. It is separate from
     * the monitor on this that serializes builds, so a running scan never blocks onPrimaryChanged.
     */
    private final Object lock;

    /**
     * Starts false, so a state built before the first onPrimaryChanged(true) is discarded and the
     * call fails.
     */
    private boolean isPrimary;

    public SystemStateProvider(RegistryDatabase database,
            ServiceDatabase serviceDatabase,
            DeviceRegistry deviceRegistry, VolumeStore volumeStore, QuotaPoolDao quotaPools,
            TaskStore taskStore,
            LabelStore labelStore,
            AuditLogService auditLog,
            SystemStateFactory stateFactory) {
        this.database = database;
        this.serviceDatabase = serviceDatabase;
        this.deviceRegistry = deviceRegistry;
        this.volumeStore = volumeStore;
        this.quotaPools = quotaPools;
        this.taskStore = taskStore;
        this.labelStore = labelStore;
        this.auditLog = auditLog;
        this.stateFactory = stateFactory;
        this.lock = new Object();
    }

    @Override
    public void onPrimaryChanged(boolean isPrimary, DIRTYPES$DatabaseSequenceNumber sequenceId) {
        // Becoming primary requires a sequence number; losing primary may come with none.
        assert !isPrimary || sequenceId != null;

        if (sequenceId != null) {
            primaryEpochMetric.set(sequenceId.getEpochNo());
        } else {
            primaryEpochMetric.clear();
        }

        // Invalidate cachedState when not primary
        synchronized (lock) {
            this.isPrimary = isPrimary;

            // Only losing primary clears the cache; gaining it does not start a build, the next
            // buildState does. A build still running when primary is lost sees isPrimary false on
            // finishing and discards its result.
            if (!isPrimary) {
                cachedState = null;
            }
        }
    }

    /**
     * Sets the cache directly, without taking lock or checking isPrimary.
     */
    void setCachedState(RegistryState cachedState) {
        this.cachedState = cachedState;
    }

    /**
     * Each call wraps the current state in a new DatabaseTransaction, so it triggers a build when
     * nothing is cached and fails whenever buildState fails.
     */
    protected DatabaseTransaction createSnapshot() {
        RegistryState state = buildState();
        return new DatabaseTransaction(state,
                serviceDatabase,
                deviceRegistry, volumeStore,
                quotaPools,
                taskStore,
                labelStore,
                stateFactory.getHandler(),
                auditLog);
    }

    /**
     * Build the in-memory state for the current database state or return an existing build.
     * As long as this database is primary, the state will be cached and subsequently returned.
     * @return The registry state at this point in time
     * @throws ErrorResponseException When the database is not primary (anymore)
     */
    @SneakyThrows
    protected RegistryState buildState() {
        // double-checked locking on the cached state
        RegistryState state = cachedState;
        // Fast path: once a state is cached, a single volatile read with no locking returns it.
        if (state != null) {
            return state;
        }

        synchronized (this) {
            // Checked again under the monitor on this, so threads that waited behind a finished
            // build return its state instead of scanning again.
            state = cachedState;
            if (state != null) {
                return state;
            }

            try {
                LatencyTimer latencyTimer = systemStateLatency.start();

                // The slow full scan runs without holding lock, so primary changes can arrive
                // while it runs.
                state = stateFactory.buildSnapshot(database, serviceDatabase, deviceRegistry, volumeStore, quotaPools, taskStore, labelStore);
                synchronized (lock) {
                    // The primary check and caching happen together under lock, so a state is
                    // never cached after onPrimaryChanged(false) has cleared the cache.
                    if (isPrimary) {
                        cachedState = state;
                    } else {
                        interruptionsMetric.increment();
                        Logging.logMessage(Logging.LEVEL_INFO, this,
                                "Discarding computed system state because the primary state was lost");
                        // This exception also passes through the catch below, where it is counted
                        // and logged again only if ReadTransaction.isExpected does not accept it.
                        throw new ErrorResponseException(RPC$ErrorType.RETRY_OTHER_IMMEDIATELY,
                                "The local database is not the primary anymore");
                    }
                }
                // log latency
                long latency = latencyTimer.elapsed();
                Logging.logMessage(Logging.LEVEL_INFO, this, "System state cache was built in %s",DurationFormat.formatDuration(latency));
                return state;
            } catch (ErrorResponseException e) {
                // Every ErrorResponseException is rethrown and nothing is cached; counting and
                // error logging are reserved for exceptions ReadTransaction.isExpected does not
                // accept.
                if (!ReadTransaction.isExpected(e)) {
                    interruptionsMetric.increment();
                    Logging.logError(Logging.LEVEL_ERROR, this, "Building the system state cache was interrupted unexpectedly", e);
                }
                throw e;
            }
        }
    }

    /**
     * Initialize the default implementation, if it doesn't exist yet
     * (uninitialized is  as good as destroyed)
     */
    public static synchronized void initialize(RegistryDatabase database,
                                   ServiceDatabase serviceDatabase,
                                   DeviceRegistry deviceRegistry,
                                   VolumeStore volumeStore,
                                   QuotaPoolDao quotaPools,
                                   TaskStore taskStore,
                                   LabelStore labelStore,
                                   AuditLogService auditLog,
                                   SystemStateFactory stateFactory) {
        // Expects no prior instance; with assertions off, unregisterInstance still detaches any
        // previous one from its database.
        assert instance == null;
        unregisterInstance();
        instance = new SystemStateProvider(database,
                serviceDatabase,
                deviceRegistry,
                volumeStore,
                quotaPools,
                taskStore,
                labelStore,
                auditLog,
                stateFactory);
        // Registering as a listener is what delivers onPrimaryChanged, and so lets buildState
        // cache a state.
        database.addListener(instance);
    }

    public static synchronized void shutdown() {
        // After this, getState and getSnapshot have no instance to delegate to.
        unregisterInstance();
        instance = null;
    }

    private static void unregisterInstance() {
        // Providers built with a null database are never detached; both callers already hold the
        // class monitor.
        if (instance != null && instance.database != null) {
            instance.database.removeListener(instance);
        }
    }

    static synchronized void installSnapshot(final RegistryState state, final DatabaseTransaction snapshot) {
        // Replaces the instance without registering a listener; later calls return the given state
        // and transaction.
        instance = new SnapshotStateProvider(
                null,
                null,
                null,
                null,
                null, null,
                null,
                null,
                null,
                state,
                snapshot);
    }

    public static synchronized void installFactory(final RegistryState state, final SystemStateFactory stateFactory) {
        // Only the factory is passed on, so getState returns the given state and getSnapshot
        // builds transactions with null stores.
        instance = new StateOnlyProvider(
                null,
                null,
                null,
                null,
                null,null,
                null,
                null,
                stateFactory,
                state);
    }

    public static synchronized void installStateProvider(final RegistryState state,
            ServiceDatabase serviceDatabase,
            DeviceRegistry deviceRegistry,
            VolumeStore volumeStore,
            QuotaPoolDao quotaPools,
            TaskStore taskStore,
            LabelStore labelStore,
            AuditLogService auditLog,
            SystemStateFactory stateFactory) {
        // Passes null as the database, so this provider is not a listener and shutdown skips
        // detaching it.
        instance = new StateAndFactoryProvider(
                null,
                serviceDatabase,
                deviceRegistry,
                volumeStore,
                quotaPools,
                taskStore,
                labelStore,
                auditLog,
                stateFactory,
                state);
    }

    public static RegistryState getState() {
        // With the default provider this may run the full scan, or throw when the database is not
        // primary.
        return instance.buildState();
    }

    public static DatabaseTransaction getSnapshot() {
        return instance.createSnapshot();
    }
}
