/*
 * Keeps one shared OpenFile entry per file identifier for this device, capped by a process-wide
 * permit pool, and hands callers FileHandle references to those entries. Opening checks
 * initialization, then checks the replica set against the local replica store, then creates or
 * reuses the map entry through putIfAbsent, and then checks the capability and format; a stale
 * entry makes it retry. Closing, blacklisting, clear and the periodic purge all first get a
 * CloseHandle from the entry through tryClose. They then send the request to both the capability
 * handler and the replication stage through a two-count aggregating callback. initialize or
 * initializeWithFlag must run before any open or close, because it sets those two collaborators
 * and may start the purge thread; purge returns the wait before the next round.
 */
package com.peldavik.data.capability;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.common.capability.SharedSecretSource;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.LongConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.data.DeviceAvailability;
import com.peldavik.data.ResponseHandler;
import com.peldavik.data.ondisk.StorageStage;
import com.peldavik.data.replication2.FileState;
import com.peldavik.data.replication2.ReplicationStage;
import com.peldavik.instrumentation.metrics.BaseMetric;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.GaugeMetric;
import com.peldavik.instrumentation.metrics.Histogram;
import com.peldavik.instrumentation.metrics.HistogramRecorder;
import com.peldavik.monitoring.metrics.Metric;
import com.peldavik.instrumentation.metrics.SimpleCounter;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.concurrent.AggregatingHandler;
import com.peldavik.foundation.concurrent.CompletionWaiter;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.NullSink;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.OperationResult;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.concurrent.TaskFuture;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat;
import com.peldavik.proto.FILEDATAMODEL$PersistentFormat;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.Metrics$MetricDescription;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A table containing all currently active open file objects at the current device.
 */
public class OpenFileTable {

    /**
     * Upper bound on the whole retry loop in clear(), counted from the moment clear() starts.
     */
    public static final TimeConstant shutdownTimeout = new TimeConstant(
            "data.openFiles.shutdownTimout", 30, TimeUnit.SECONDS);
  
    // limits:
    private final static IntegerConstant closeInFlightLimit = 
            new IntegerConstant("data.openFiles.closeFileInFlight", 100);
  
    /**
     * Read only once, when the class loads and the shared semaphore below is sized from it.
     */
    private final static IntegerConstant maxOpenFiles = new IntegerConstant("data.openFiles.globalLimit", 500000);
    /**
     * Static, so every OpenFileTable in the JVM shares these permits. createOpenFile takes one
     * permit per newly registered entry. removeOpenFile gives it back, and so does the losing side
     * of a putIfAbsent race.
     */
    private final static Semaphore globalPermits = new Semaphore(maxOpenFiles.get(), true);

    /**
     * Default for referenceTracing. setReferenceTracing can only add tracing on top of this value
     * and never turn it off while the default is true.
     */
    private final static BooleanConstant referenceTracingDefault =
            new BooleanConstant("data.openFiles.referenceTracingEnabled", false);

    // timeout for closing deleted files
    static final TimeConstant purgeDeletedTimeout = new TimeConstant(
            "data.openFiles.purgeDeletedFileTimeout", 2, TimeUnit.MINUTES);

    // timeout for closing files with locks
    private static final TimeConstant purgeLockedTimeout = new TimeConstant(
            "data.openFiles.purgeLockedFileTimeout", 15, TimeUnit.MINUTES);

    // timeout for closing large files
    private static final TimeConstant purgeLargeFileTimeout = new TimeConstant(
            "data.openFiles.purgeLargeFileTimeout", 1, TimeUnit.MINUTES);

    /**
     * 100 * 1024 * 1024 = 104857600 bytes. isPurgeable keeps an idle entry strictly larger than
     * this until purgeLargeFileTimeout has passed since its last access.
     */
    static final LongConstant purgeLargeFileThreshold = new LongConstant(
            "data.openFiles.purgeLargeFileThresholdBytes", 100 * 1024L * 1024L);

    // minimum idle time before any file that is not in use is closed
    private static final TimeConstant purgeSmallFileTimeout = new TimeConstant(
            "data.openFiles.purgeSmallFileTimeout", 100, TimeUnit.MILLISECONDS);

    // timeout for closing any file referenced by dangling references
    private static final TimeConstant purgeDanglingTimeout = new TimeConstant(
            "data.openFiles.purgeDanglingReferenceFileTimeout", 1, TimeUnit.HOURS);

    // from this many open files on, purged files are closed without the in-flight limit
    private static final IntegerConstant priorityPurgeThreshold = new IntegerConstant(
            "data.openFiles.priorityPurgeThreshold" , 25000);

    /**
     * Interval returned by purge() while fewer than purgeThreshold entries are open.
     */
    private static final TimeConstant purgeInterval = new TimeConstant(
            "data.openFiles.purgeInterval", 500, TimeUnit.MILLISECONDS);

    // if more open files than this exist the purge interval will be reduced
    private static final IntegerConstant purgeThreshold = new IntegerConstant(
            "data.openFiles.purgeThreshold1", 5000);

    // reduced interval
    private static final TimeConstant mediumPurgeInterval = new TimeConstant(
            "data.openFiles.purgeInterval1", 250, TimeUnit.MILLISECONDS);

    // if this threshold is reached the interval will be reduced even further
    private static final IntegerConstant highPurgeThreshold = new IntegerConstant(
            "data.openFiles.purgeThreshold2", 25000);

    // further reduced interval
    private static final TimeConstant highPurgeInterval = new TimeConstant(
            "data.openFiles.purgeInterval2", 100, TimeUnit.MILLISECONDS);

    // if this threshold is reached the purging will run at maximum rate
    private static final IntegerConstant veryHighPurgeThreshold = new IntegerConstant(
            "data.openFiles.purgeThreshold3", 50000);
    /**
     * Returned by purge() once the table holds at least veryHighPurgeThreshold entries. For
     * example, 60000 open files gives 50 ms, 30000 gives 100 ms, 8000 gives 250 ms, and 1000 gives
     * 500 ms.
     */
    private static final TimeConstant veryHighPurgeInterval = new TimeConstant(
            "data.openFiles.purgeInterval3", 50, TimeUnit.MILLISECONDS);

    // this is used as the timeout for acquiring the close handle when closing an open file.
    private static final TimeConstant acquireCloseHandleTimeout =
            new TimeConstant("data.openFiles.acquireCloseHandleTimeout", 100, TimeUnit.MILLISECONDS);

    // metrics:
    private static final SimpleCounter staleHandlesCounter =
            new SimpleCounter("/data/open_files/stale_handles_on_open",
                         Metrics$MetricDescription$Unit.NO_UNIT,
                         "Counter for file handles that went stale during starting a new file operation and"
                                 + " required reopening.");
    /**
     * Raised by purge() when it closes an entry that still has locks.
     */
    private static final SimpleCounter purgedWithLocksCounter =
            new SimpleCounter("/data/open_files/purged_with_locks",
                         Metrics$MetricDescription$Unit.NO_UNIT,
                         "Counter for file handles that were purged although having locks (locks timed out).");
    /**
     * Raised by purge() when it closes an entry that is still in use, which only happens after the
     * dangling-reference timeout.
     */
    private static final SimpleCounter purgedWithDanglingRefsCounter =
            new SimpleCounter("/data/open_files/purged_with_dangling_references",
                         Metrics$MetricDescription$Unit.NO_UNIT,
                         "Counter for file handles that were purged although having references (dangling).");
    /**
     * Each table qualifies this by its device and increments it once per purge() call.
     */
    private static final BaseMetric purgingRoundsMetric =
            new Metric("/data/open_files/purging_rounds", Metrics$MetricDescription$Unit.NO_UNIT,
                       "Counter for open file purging rounds.");
    /**
     * Bucket bounds for closeCount, the number of files one purge() round started closing.
     */
    private static final Histogram purgedFilesHistogram = new Histogram("/data/open_files/purged",
            "Number of files purged from the open file table within one round.",
            new long[]{ 0, 10L, 50L, 100L, 500L, 1000L, 5000L, 10000L },
            Metrics$MetricDescription$Unit.NO_UNIT);
    /**
     * Qualified per device and per FileState, so each table gets one counter for each state.
     */
    private final static BaseMetric openFilesGauge =
            new GaugeMetric("/osd/preproc/open_files", Metrics$MetricDescription$Unit.NO_UNIT,
                        "Number of currently open files qualified by device and replication state.");
    /**
     * Qualified per device only and passed to every new CapabilityRequest.
     */
    private final static BaseMetric lockRequestsQueuedGauge =
            new GaugeMetric("/data/open_files/set_lock_requests_queued", Metrics$MetricDescription$Unit.NO_UNIT,
                        "Number of currently queued set lock requests by device.");
    
    /**
     * Per-entry queue size, read each time createOpenFile builds a new entry.
     */
    private static final IntegerConstant perFileQueueLimit =
            new IntegerConstant("osd.rwre.perFileQueue", 128);

    /**
     * The error clear() uses to fail every open file.
     */
    private static final RPC$RPCHeader$ErrorResponse dataDeviceUnavailableError =
            RpcChecks.unavailable("Data device turned unavailable.");

    /**
     * Returned when fleaseManager or cellManager has not been set yet.
     */
    private static final RPC$RPCHeader$ErrorResponse notInitializedError = RpcChecks.getErrorResponse(
            RPC$ErrorType.RETRY_OTHER_IMMEDIATELY,
            "Data Service is not fully initialized yet.");


    /**
     * Cached in milliseconds at construction and used as the tryClose wait on the request-driven
     * close paths.
     */
    private final long acquireCloseHandleTimeoutMs;

    /**
     * Source of this device's ConfigHelper and of the isAvailable check made on open.
     */
    private final DeviceAvailability device;

    /**
     * The storage stage that deletes files not currently open here.
     */
    private final StorageStage openFileDelegate;

    /**
     * Raw map from ByteString identifier to OpenFile. Entries are added only in createOpenFile
     * through putIfAbsent and removed only in removeOpenFile.
     */
    private final ConcurrentMap openFiles;

    /**
     * Indexed by FileState.ordinal(). The array is filled in the constructor and shared with every
     * new entry.
     */
    private final Counter2[] deviceMetrics;

    /**
     * Per-device gauge of queued lock requests, passed to each new entry.
     */
    private final Counter2 lockRequestMetric;

    /**
     * Per-device recorder for purge round sizes.
     */
    private final HistogramRecorder purgedFilesRecorder;

    /**
     * Per-device counter of purge rounds.
     */
    private final Counter2 purgingRoundsCounter;

    // used to verify operations and brick capabilities
    private final CapabilityVerifier capabilityChecker;

    /**
     * Created but not started in the constructor. shutdown() also uses it as the monitor it waits
     * on.
     */
    final Thread purgeThread;

    /**
     * Holds per-file replica versions and blacklist state. It is consulted when replica sets are
     * verified and cleaned up on each purge round.
     */
    private final LocalReplicaStore localReplicaStore;

    /**
     * Per-table limit on non-priority closes. A permit acquired in tryCloseFile is attached to the
     * CloseHandle instead of being released there.
     */
    private final Semaphore closeInFlightPermits;

    /**
     * Volatile and set once in initializeWithFlag. Together with cellManager it decides
     * isInitialized().
     */
    private volatile CapabilityHandler fleaseManager;

    /**
     * Receives success and failure notifications for every close path and updates the replica set
     * of open entries.
     */
    private volatile ReplicationStage cellManager;

    /**
     * Copied into each entry when it is created, so a change only affects entries opened later.
     */
    private volatile boolean referenceTracing;

    /**
     * Not volatile. shutdown() reads it only while holding the purgeThread monitor and waits there
     * while it is true, so the code that clears it must notify on that monitor.
     */
    boolean purgeInProgress;

    // --------------------------------------------------------------------------------------------------------------
    //
    // Construction and Lifecycle:
    //
    public OpenFileTable(SharedSecretSource secrets, DeviceAvailability device,
            StorageStage openFileDelegate,
            LocalReplicaStore localReplicaStore,
            boolean disablePurge) {
        // The constructor only wires state and builds the purge thread. Nothing can be opened
        // until initialize supplies the two handlers.
        this.device = device;
        ConfigHelper config = device.getDevice();
        long deviceId = config.getDeviceId();
        // For device id 7 this gives "device-id=7", which is the qualifier for all per-device
        // metrics below.
        String deviceQualifier = "device-id=" + deviceId;
        this.acquireCloseHandleTimeoutMs = acquireCloseHandleTimeout.getInMs();
        this.deviceMetrics = new Counter2[FileState.values().length];
        for (FileState state : FileState.values()) {
            // Each state's counter is qualified as "device-id=7,<state qualifier>", separated by a
            // comma.
            deviceMetrics[state.ordinal()] = openFilesGauge.withQualifier(
                    String.join(",", deviceQualifier, state.getMetricQualifier()));
        }
        this.lockRequestMetric = lockRequestsQueuedGauge.withQualifier(deviceQualifier);
        this.purgedFilesRecorder = purgedFilesHistogram.withQualifier(deviceQualifier);
        this.purgingRoundsCounter = purgingRoundsMetric.withQualifier(deviceQualifier);
        this.capabilityChecker = new CapabilityVerifier(deviceId, secrets);
        this.openFileDelegate = openFileDelegate;
        this.localReplicaStore = localReplicaStore;
        this.openFiles = new ConcurrentHashMap();
        // Sized from closeInFlightLimit once, at construction.
        this.closeInFlightPermits = new Semaphore(closeInFlightLimit.get());
        // The thread runs PurgeTask and is named after the device, for example "D-Oftpurge-7".
        this.purgeThread = new Thread(new PurgeTask(this), "D-Oftpurge-" + deviceId);
        // An uncaught exception in the purge thread goes to the process error reporter.
        this.purgeThread.setUncaughtExceptionHandler(ErrorReporter.getInstance());
        this.referenceTracing = referenceTracingDefault.get();
    }

    /**
     * Sets the capability handler and replication stage and starts the periodic purging of old
     * open files.
     */
    public void initialize(CapabilityHandler fleaseManager, ReplicationStage cellManager) {
        // Always starts the purge thread.
        initializeWithFlag(fleaseManager, cellManager, false);
    }

    /**
     * Both arguments must be non-null, and the table must not be initialized yet; the asserts
     * check this only with -ea. With disablePurge set, purge() never runs on its own, so idle
     * entries stay open until they are closed explicitly.
     */
    public void initializeWithFlag(
            CapabilityHandler fleaseManager,
            ReplicationStage cellManager,
            boolean disablePurge) {
        assert !isInitialized();
        assert fleaseManager != null;
        assert cellManager != null;
        this.fleaseManager = fleaseManager;
        this.cellManager = cellManager;
        // The collaborators are assigned before the thread starts, so the first purge round
        // already sees an initialized table.
        if (!disablePurge) {
            purgeThread.start();
        }
    }

    /** Interrupts the purge thread and waits until it is no longer purging.
     */
    public void shutdown() {
        // The interrupt comes first, then shutdown blocks on the thread's monitor until
        // purgeInProgress is false. wait() releases the monitor, so the purge side can take it and
        // change the flag.
        purgeThread.interrupt();
        synchronized (purgeThread) {
            try {
                while (purgeInProgress) {
                    purgeThread.wait();
                }
            } catch (Throwable t) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Graceful shutdown of the data service open file purging thread failed"
                        + " because %s", t);
            }
        }
    }

    public ConfigHelper getDevice() {
        return device.getDevice();
    }

    /** returns the location of a specific file (identified by identifier) if the file is currently opened
     * at this device. If there is no such file the method returns null.
     *
     * The method does not take locks and does not change the state of the open file.
     *
     * @return null if there is no such file or if the open file is marked as closed.
     */
    public FileLocation peekOpenFile(ByteString identifier) {
        // A plain map read with no handle taken, so the returned location can go out of date at
        // once.
        OpenFile openFile = (OpenFile)this.openFiles.get(identifier);
        // An absent entry counts as not closed, and the null check below then returns null for it.
        boolean isClosed = openFile == null ? false : openFile.isClosed();
        if (isClosed) {
            return null;
        } else {
            // Passes false to getLocation, unlike openRedirectedFile, which passes true.
            return openFile == null ? null : openFile.getLocation(false);
        }
    }

    /**
     * Opens a file that resides on a different device and returns its location. The handle is
     * released again before returning.
     */
    public FileLocation openRedirectedFile(CapabilityRequest request) {
        // The request must target a different device than this table's; this is checked only under
        // -ea.
        assert !device.getDevice().equals(request.getDevice());
        FileHandle handle = null;
        try {
            // Opens without a capability check and with a fresh operation context. The finally
            // block closes the handle, so the caller gets only the location and holds no
            // reference.
            handle = openFile(request.getKey(), request.getFormat().toOnDiskFormat(),
                    request.getReplicaSet(), OperationContext.create());
            return handle.getLocation().getLocation(true);
        } finally {
            if (handle != null) {
                handle.close();
            }
        }
    }

    /** Returns a reference to an open file if such one is present at the
     * current device. If such a file cannot be found null is returned.
     */
    @SneakyThrows
    public FileHandle getOpenFileIfPresent(
            final ClientIdentity identity,
            final ByteString identifier,
            final FILEDATAMODEL$ReplicaSet replicaSet,
            final FILEDATAMODEL$FileAccessCapability capability,
            OperationContext opCtx) {
        // getOpenFileIfPresent never creates an entry. Replica set and capability are each checked
        // only when supplied.
        assert !identifier.isEmpty();
        if (!isInitialized()) {
            throw new ErrorResponseException(notInitializedError);
        }
        // A null persistent format means a failed membership check here throws without starting a
        // blacklist.
        if (replicaSet != null) {
            verifyReplicaSet(identifier, null, replicaSet, opCtx);
        }
        OpenFile openFile = (OpenFile)this.openFiles.get(identifier);
        // getFileHandle may return null for an entry that has gone stale; that case is treated the
        // same as an absent file.
        FileHandle result = openFile == null ? null : openFile.getFileHandle();
        if (result == null) {
            return null;
        } else {
            try {
                if (capability != null) {
                    assert identity != null;
                    openFile.checkCapability(identity, this.capabilityChecker, capability);
                }
            } catch (ErrorResponseException e) {
                // The handle is closed before the capability error is rethrown, so a failed check
                // does not leave a reference held on the entry.
                result.close();
                throw e;
            }
            return result;
        }
    }

    /** Open a file without capability verification.
     */
    public FileHandle openFile(
            final ByteString identifier,
            final FILEDATAMODEL$OnDiskFormat format,
            final FILEDATAMODEL$ReplicaSet replicaSet,
            OperationContext opCtx) {
        // Passes a null identity and capability, so openFileChecked skips the capability check,
        // and preferSpread is false.
        return openFileChecked(null, identifier, format, replicaSet, null, false, opCtx);
    }

    /**
     * SneakyThrows lets the checked ErrorResponseException escape without a throws clause. Each
     * check made after a handle is acquired closes that handle before rethrowing.
     */
    @SneakyThrows
    public FileHandle openFileChecked(
            final ClientIdentity identity,
            final ByteString identifier,
            final FILEDATAMODEL$OnDiskFormat format,
            final FILEDATAMODEL$ReplicaSet replicaSet,
            final FILEDATAMODEL$FileAccessCapability capability,
            final boolean preferSpread,
            OperationContext opCtx) {
        assert !identifier.isEmpty();

        // Unlike notInitializedError, this message names the device.
        if (!isInitialized()) {
            throw new ErrorResponseException(RPC$ErrorType.RETRY_OTHER_IMMEDIATELY,
                    "Device %s is not fully initialized yet.", device.getDevice());
        }

        // Runs before any entry is created or any permit is taken. Because a persistent format is
        // passed, a device outside the replica set also gets its local replica blacklisted.
        verifyReplicaSet(identifier, format.getPersistentFormat(), replicaSet, opCtx);

        OpenFile openFile = null;
        FileHandle result = null;

        // Repeats until a live handle is obtained. Each pass can return an existing entry or
        // register a new one.
        while (result == null) {
            // We have to check and (possibly) create an open file.
            openFile = createOpenFile(identifier, format, replicaSet, preferSpread);
            if (openFile == null) {
                throw new ErrorResponseException(RPC$ErrorType.QUEUE_FULL,
                        "The open file limit for this service has been reached. Please try again"
                                + " later.");
            }

            // A null handle means the entry went stale between lookup and reference. The loop
            // looks up again, and the counter below records each such retry.
            result = openFile.getFileHandle();
            if (result == null) {
                // the open file went stale in the meantime, so the lookup is repeated.
                staleHandlesCounter.increment();
            }
        }
        assert openFile != null;
        assert result != null;

        // From here on, any ErrorResponseException closes the acquired handle before it is
        // rethrown.
        try {
            if (capability != null) {
                assert identity != null;
                // The capability is checked against the shared entry, so each caller is checked
                // even when the entry already existed.
                openFile.checkCapability(identity, capabilityChecker, capability);
            }

            // The entry may have been created by an earlier caller with another format; the two
            // formats must be compatible.
            RpcChecks.checkArgument(openFile.getFormat().isCompatible(format),
                    "File %s was opened with format %s, which is incompatible to the requested format" +
                    " %s", new Object[]{openFile.getFileId(), openFile.getFormat(), format});

            // A caller's replica set is applied to the shared entry and reported through
            // cellManager.
            openFile.updateReplicaSet(replicaSet, this.cellManager);

            // Checked last, so a device that became unavailable while the handle was being
            // obtained still rejects the open.
            if (!device.isAvailable()) {
                throw new ErrorResponseException(RPC$ErrorType.RETRY_OTHER_IMMEDIATELY,
                        "Target device %s is suspended, due to shutdown or device mode change",
                        device.getDevice());
            }
            return result;
        } catch (ErrorResponseException e) {
            result.close();
            throw e;
        }
    }

    /**
     * With L as the local version and V as the given version: L == V or L > V throws. A lower L
     * restores the local replica when this device is listed. A device that is not listed throws
     * and may blacklist. For example, L=3, V=5 with the device listed restores and passes; the
     * same versions without the device listed throw RETRY_OTHER_IMMEDIATELY.
     */
    private void verifyReplicaSet(
            ByteString identifier,
            FILEDATAMODEL$PersistentFormat persistentFormat,
            FILEDATAMODEL$ReplicaSet replicaSet,
            OperationContext opCtx) throws ErrorResponseException {
        // The version this device has recorded for the identifier in its local replica store.
        long version = this.localReplicaStore.getVersion(identifier);
        if (version == replicaSet.getVersion()) {
            String msg =
                    "The client was redirected to device %s, despite the device not being part of" +
                    " the replica set with version %d. The failover may not have finished yet.";
            throw new ErrorResponseException(RPC$ErrorType.RETRY_OTHER_IMMEDIATELY, msg, device.getDevice(),
                    version);
        }

        // The caller's replica set is older than what this device already knows about.
        if (version > replicaSet.getVersion()) {
            throw new ErrorResponseException(
                    RPC$ErrorType.REPLICA_SET_OUTDATED,
                    "The given replica set version %d is outdated. The local replica (%s) is not"
                            + " part of the replica set since version %d",
                    replicaSet.getVersion(), device.getDevice(), version);
        }

        // Only reached when L < V. A listed device gets its local replica restored to version L
        // before the open goes on.
        if (version > -42 && replicaSet.getDeviceIdList().contains(device.getDevice().getDeviceId())) {
            assert version < replicaSet.getVersion();
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "Restoring local replica for %s d: %s v: %d -> %d",
                        identifier, device.getDevice(), version, replicaSet.getVersion());
            }
            this.localReplicaStore.restore(identifier, version);
        }

        // Non-membership is checked separately, so it applies whether or not a restore happened
        // above.
        if (!replicaSet.getDeviceIdList().contains(device.getDevice().getDeviceId())) {
            if (persistentFormat != null) {
                // Started with NullSink, so the blacklist result is ignored and the caller only
                // sees the thrown error.
                blacklistLocalReplica(identifier, persistentFormat, replicaSet,
                        NullSink.getInstance(), opCtx);
            }
            String msg =
                    "The client was directed to device %s, despite the device not being part" +
                    " of the replica set with version %d. Replica deletion was initiated.";
            throw new ErrorResponseException(RPC$ErrorType.RETRY_OTHER_IMMEDIATELY, msg, device.getDevice(),
                    replicaSet.getVersion());
        }
    }


    /** Blacklist the given file at the current device and close it if it's opened.
     * The file is marked as blacklisted in the local replica store. If the open file's close
     * handle can be acquired, the file is closed; if the file is not open, the closed file is
     * handed to the storage stage.
     */
    public void blacklistLocalReplica(
            ByteString identifier,
            FILEDATAMODEL$PersistentFormat persistentFormat,
            FILEDATAMODEL$ReplicaSet replicaSet,
            ResultHandler callback,
            OperationContext opCtx) {
        // Both asserts hold only under -ea. The replica set's version is used for the failure mark
        // and for the blacklist record.
        assert !identifier.isEmpty();
        assert replicaSet != null;
        if (!isInitialized()) {
            callback.fail(notInitializedError);
            return;
        }

        // Only an entry that is already in the map is updated; no entry is created here.
        OpenFile openFile = (OpenFile)this.openFiles.get(identifier);
        if (openFile != null) {
            // The entry gets the new replica set and reports success to cellManager. It is then
            // failed with BLACKLISTED at that version, so later operations on it fail.
            openFile.setReplicaSet(replicaSet);
            this.cellManager.handleSuccess((CapabilityRequest) openFile, NullSink.getInstance());
            openFile.setFailure(replicaSet.getVersion(), ReplicationStage.BLACKLISTED, opCtx);
        }

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "Blacklisting local replica for %s d: %s v: %d",
                    identifier.toStringUtf8(), device.getDevice(), replicaSet.getVersion());
        }
        // The blacklist time is recorded in seconds: TimeSync milliseconds divided by 1000.
        this.localReplicaStore.blacklist(identifier, replicaSet.getVersion(),
                TimeSync.getMillis() / 1000);

        try {
            if (openFile != null) {
                // Waits up to acquireCloseHandleTimeoutMs for the handle. A null result falls
                // through to the storage delete below, just like a file that is not open.
                CloseHandle closeHandle =
                        openFile.tryClose(this.acquireCloseHandleTimeoutMs, this, callback);
                if (closeHandle != null) {
                    // A handle that is in use is given back and the request fails; nothing is
                    // deleted.
                    if (openFile.isInUse()) {
                        closeHandle.release();
                        callback.fail(RpcChecks.fileInUse("file handle is still in use"));
                    } else {
                        // An idle open file goes through the success close path instead of the
                        // storage delete.
                        scheduleClose(openFile, closeHandle);
                    }
                    return;
                }
            }

            // Reached when no entry exists or no close handle was obtained.
            this.openFileDelegate.deleteClosedFile(
                    identifier.toStringUtf8(),
                    persistentFormat,
                    ResponseHandler.fromCallback(callback),
                    OperationContext.create());
        } catch (ErrorResponseException e) {
            callback.fail(e.getErrorResponse());
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    //
    // File IO:

    /** Verifies the FileAccessCapability for the file with the given name and hands the file to the
     * storage stage.
     */
    public void deleteFile(
            ClientIdentity identity,
            String name,
            FILEDATAMODEL$PersistentFormat format,
            FILEDATAMODEL$FileAccessCapability capability,
            ResultHandler callback) {
        // A failed file id or capability check reaches the callback without touching storage.
        try {
            this.capabilityChecker.verifyFileId(identity, name, capability);
            this.openFileDelegate.deleteClosedFile(
                    name,
                    format,
                    ResponseHandler.fromCallback(callback),
                    OperationContext.create());
        } catch (ErrorResponseException e) {
            callback.fail(e.getErrorResponse());
        }
    }


    /** Close a file if it is locally open.
     *
     * Handles that are still in use are not closed.
     *
     * @param identifier to identify the OpenFile.
     * @param callback to signal the result of the close request.
     */
    public void closeFile(
            ByteString identifier,
            FILEDATAMODEL$PersistentFormat format,
            ResultHandler callback,
            OperationContext opCtx) {
        // Every ErrorResponseException on this path is turned into a callback failure, so
        // closeFile never throws it.
        try {
            OpenFile openFile = (OpenFile)this.openFiles.get(identifier);
            CloseHandle closeHandle = null;
            if (openFile != null) {
                // Waits up to acquireCloseHandleTimeoutMs. The result stays null if the entry is
                // absent or the handle could not be acquired.
                closeHandle = openFile.tryClose(this.acquireCloseHandleTimeoutMs, this, callback);
            }

            if (closeHandle == null) {
                // With no close handle, a plain lookup that skips all verification decides between
                // deleting the file on disk and reporting it in use. try-with-resources closes any
                // handle it finds and does nothing on null.
                try (FileHandle fileHandle = getOpenFileIfPresent(
                        null, identifier, null, null, opCtx)) {
                    if (fileHandle == null) {
                        // no such file open, directly delete it
                        this.openFileDelegate.deleteClosedFile(
                                identifier.toStringUtf8(),
                                format,
                                ResponseHandler.fromCallback(callback),
                                OperationContext.create());
                    } else {
                        callback.fail(RpcChecks.fileInUse("file handle is still in use"));
                    }
                }
            } else {
                // The close handle was acquired, but live references remain; the handle is
                // released so others can still use the entry.
                if (openFile.isInUse()) {
                    closeHandle.release();
                    callback.fail(RpcChecks.fileInUse("file handle is still in use"));
                } else {
                    scheduleClose(openFile, closeHandle);
                }
            }
        } catch (ErrorResponseException e) {
            callback.fail(e.getErrorResponse());
        }
    }

    /**
     * Marks the entry failed before trying to close it. Every path then reports exactly one result
     * to the callback, which clear() relies on because its aggregator counts one result per file.
     */
    private void closeFileWithError(
            OpenFile file,
            RPC$RPCHeader$ErrorResponse error,
            ResultHandler callback) {
        // REPLICA_SET_OUTDATED must not reach this path; this is checked only under -ea.
        assert error.getErrorType() != RPC$ErrorType.REPLICA_SET_OUTDATED;
        OperationContext opCtx = OperationContext.create();
        file.setFailure(-1, error, opCtx);
        try {
            CloseHandle closeHandle = file.tryClose(
                    this.acquireCloseHandleTimeoutMs,
                    this,
                    callback);
            // Without a close handle the result is reported as success at once, so the aggregator
            // is not left waiting.
            if (closeHandle == null) {
                callback.succeed(null);
            } else {
                if (file.isInUse()) {
                    closeHandle.release();
                    // Thrown into the catch block below, which turns it into a callback failure.
                    throw new ErrorResponseException(
                            RPC$ErrorType.RETRY, "File handle is still in use.");
                }
                // priorityClose is true, so the in-flight limit is skipped and tryCloseFile
                // returns true.
                boolean wasClosed = tryCloseFile(file, true, closeHandle);
                assert wasClosed;
            }
        } catch (ErrorResponseException e) {
            callback.fail(e.getErrorResponse());
        }
    }

    //
    // Closes all open files with a device unavailable error, waiting at most the shutdown timeout.
    //
    // This is synchronized to enforce a single caller.
    public synchronized void clear() {
        // One deadline covers all rounds. Each round snapshots the map, closes every entry with
        // the device-unavailable error, and waits up to the time left.
        long deadline = TimeSync.getMillis() + shutdownTimeout.getInMs();
        try {
            // The snapshot copy keeps iteration apart from the entries being removed while the
            // round runs.
            Collection files =
                    Collections.unmodifiableCollection(new ArrayList(this.openFiles.values()));
            while (!files.isEmpty() && deadline > TimeSync.getMillis()) {
                CompletionWaiter waiter = CompletionWaiter.create();
                // Expects exactly one result per file in this round.
                AggregatingHandler handler = new AggregatingHandler(files.size(), waiter);
                for (Object file : files) {
                    closeFileWithError((OpenFile)file, dataDeviceUnavailableError, handler);
                }
                // Clamped to at least 1 ms. For example, a deadline 0.4 ms away or already past
                // still waits 1 ms and does not pass zero or a negative value to await.
                final long timeout = Math.max(1L, deadline - TimeSync.getMillis());
                waiter.await(timeout);
                // Entries that did not close, or that were opened meanwhile, go into the next
                // round.
                files = Collections.unmodifiableCollection(
                        new ArrayList(this.openFiles.values()));
            }
        } catch (java.lang.InterruptedException e) {
            // Restores the interrupt flag. The loop is left, and the count below still reports
            // what remains.
            Thread.currentThread().interrupt();
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Open file table clear was interrupted, retrying...");
        }

        int remaining = openFiles.size();
        if (remaining > 0) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Closing all open files did not succeed in time. %d files remain open at " +
                    "device %s. Reopening these files will take longer than usual due to automatic" +
                    " ungraceful close recovery.", remaining, device.getDevice());
        }
    }

    /** Tries to close all files. If the provided identifier is non empty,
     * only this one file is closed. This method is only intended for use in
     * testing.
     *
     * When closing all files, this method waits until every close call has finished.
     */
    @SneakyThrows
    public void closeFiles(
            ByteString identifier) {
        // An empty identifier closes every entry and blocks until each started close has reported
        // back. Any other identifier closes only that entry.
        if (identifier.isEmpty()) {
            Collection files =
                Collections.unmodifiableCollection(new ArrayList(this.openFiles.values()));
            // Starts at the number of entries. It is decremented here for each file whose callback
            // will not run; otherwise the CountdownCallback holding the counter decrements it.
            AtomicInteger closeCalls = new AtomicInteger(files.size());
            for (Object file : files) {
                OpenFile openFile = (OpenFile)file;
                CloseHandle closeHandle = null;
                try {
                    closeHandle = openFile.tryClose(
                            acquireCloseHandleTimeout.getInMs(),
                            this,
                            new CountdownCallback(this, closeCalls, openFile));
                    // A handle that is in use is released and the file is skipped through the
                    // catch block below.
                    if (closeHandle != null && openFile.isInUse()) {
                        closeHandle.release();
                        throw new ErrorResponseException(
                                RPC$ErrorType.RETRY, "File handle is still in use.");
                    }
                } catch (ErrorResponseException e) {
                    Logging.logMessage(Logging.LEVEL_WARN, this, "Closing file (%s) failed %s",
                            openFile.getFileId(), e);
                    closeCalls.decrementAndGet();
                    continue;
                }
                // without a close handle the callback is not invoked
                if (closeHandle == null) {
                    closeCalls.decrementAndGet();
                    continue;
                }
                // A false result means the in-flight limit was hit and the handle released, so no
                // callback will come for this file.
                if (!tryCloseFile(openFile, false, closeHandle)) {
                    closeCalls.decrementAndGet();
                }
            }
            // Waits on the counter's own monitor, so whoever brings it to zero must notify on this
            // object for the wait to end.
            synchronized (closeCalls) {
                while (closeCalls.get() > 0) {
                    closeCalls.wait();
                }
            }
            Logging.logMessage(Logging.LEVEL_INFO, this, "Closed all files for testing");
        } else {
            OpenFile openFile = (OpenFile)this.openFiles.get(identifier);
            CloseHandle closeHandle = null;
            if (openFile == null) {
                return;
            }
            try {
                // Used as the close callback, so getResult below yields the close outcome for this
                // one file.
                CompletionWaiter waiter = CompletionWaiter.create();
                closeHandle = openFile.tryClose(
                        acquireCloseHandleTimeout.getInMs(),
                        this,
                        waiter);
                // If no handle was obtained, the method returns quietly without closing the file.
                if (closeHandle == null) {
                    return;
                }
                // Non-priority close, so it still counts against the in-flight limit.
                tryCloseFile(openFile, false, closeHandle);

                OperationResult result = waiter.getResult();
                // A close error is rethrown and then only logged by the catch below.
                if (result.error != null) {
                    throw new ErrorResponseException(
                            (RPC$RPCHeader$ErrorResponse)result.error);
                }
                Logging.logMessage(Logging.LEVEL_INFO, this, "Closed file: %s",
                        openFile.getFileId());
                return;
            } catch (ErrorResponseException e) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Closing file (%s) failed %s", openFile.getFileId(), e);
            }
        }
    }

    /**
     * Returns a map of collected details for all open file entries
     */
    public Map getOpenFileInfo() {
        // TreeMap orders the result by file id. The values are each entry's getDetails() map, read
        // without locking the table.
        Map details = new TreeMap();
        for (Object openFile : this.openFiles.values()) {
            Map info = ((OpenFile)openFile).getDetails();
            details.put(((OpenFile)openFile).getFileId(), info);
        }
        return details;
    }

    /**
     * Sets the automatic reference tracking to {@code value}.
     * The configured default stays enabled if it is set.
     */
    void setReferenceTracing(boolean value) {
        // OR-ed with the default, so a default of true keeps tracing on regardless of value.
        this.referenceTracing = value || referenceTracingDefault.get();
    }

    // -----------------------------------------------------------------------------------------------------------------
    //
    // Open file purging:

    /** Periodically purges the open file table and returns the desired interval to wait before the
     * next purge iteration. */
    long purge() {
        // One call is one round: close the entries isPurgeable selects, clean up expired replica
        // records, and return the wait until the next round based on table size.
        purgingRoundsCounter.increment();

        // Each cutoff is now minus its timeout. With now = 1,000,000 ms: smallStale = 999,900,
        // largeStale = 940,000, deletedBefore = 880,000, lockedBefore = 100,000 and danglingBefore
        // = -2,600,000. An access later than a cutoff keeps the file open.
        long now = TimeSync.getMillis();
        long deletedBefore = now - purgeDeletedTimeout.getInMs();
        long lockedBefore = now - purgeLockedTimeout.getInMs();
        long largeStale = now - purgeLargeFileTimeout.getInMs();
        long smallStale = now - purgeSmallFileTimeout.getInMs();
        long danglingBefore = now - purgeDanglingTimeout.getInMs();

        CloseHandle closeHandle;
        int closeCount = 0;

        // Visit and retain marks use microseconds, while the cutoffs above are in milliseconds.
        long nowMicros = TimeSync.getMicros();
        for (Object value : this.openFiles.values()) {
            OpenFile openFile = (OpenFile)value;
            openFile.markVisited(nowMicros);
            if (!isPurgeable(
                    openFile, deletedBefore, lockedBefore, largeStale, smallStale, danglingBefore)) {
                openFile.markRetained(nowMicros);
            } else {
                closeHandle = null;
                try {
                    // Timeout 0 with a null callback, so a busy entry is skipped at once instead
                    // of stalling the round.
                    closeHandle = openFile.tryClose(0, this, null);
                    if (closeHandle == null) {
                        continue;
                    }
                    // the file may have changed while the close handle was acquired
                    if (!isPurgeable(openFile, deletedBefore, lockedBefore, largeStale, smallStale,
                            danglingBefore)) {
                        closeHandle.release();
                        continue;
                    }
                    // An entry that is in use only gets here after the dangling timeout. It is
                    // logged and counted, and the assert below fails such a close when assertions
                    // are enabled.
                    if (openFile.isInUse()) {
                        String msg =
                                "Closed open file with dangling references at device %s. Clients" +
                                " may report stuck operations because of this.\n%s";
                        purgedWithDanglingRefsCounter.increment();
                        Logging.logMessage(Logging.LEVEL_WARN, this, msg, device.getDevice(),
                                Joiner.on("\n").withKeyValueSeparator(": ").join(
                                        openFile.getDetails()));
                        assert false : String.format(
                                "Closed open file with dangling references at device %s\n%s",
                                device.getDevice(), Joiner.on("\n").withKeyValueSeparator(": ").join(
                                        openFile.getDetails()));
                    }
                    // Locked entries are closed anyway once lockedBefore has passed; this is
                    // counted and logged.
                    if (openFile.hasLocks()) {
                        String msg =
                                "Closed open file with non-empty lock list at device %s. Clients" +
                                " may report lost lock errors because of this.\n%s";
                        purgedWithLocksCounter.increment();
                        Logging.logMessage(Logging.LEVEL_WARN, this, msg, device.getDevice(),
                                Joiner.on("\n").withKeyValueSeparator(": ").join(
                                        openFile.getDetails()));
                    }
                    // Priority close, which skips the in-flight limit, applies once the table
                    // holds at least 25000 entries. A false result means the limit was hit, and
                    // the round ends early.
                    if (!tryCloseFile(
                            openFile,
                            this.openFiles.size() >= priorityPurgeThreshold.get(),
                            closeHandle)) {
                        if (Logging.isDebug()) {
                            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                                    "Too many files to close, open file table purging interrupted" +
                                    " (Queue overflow on f:%s)", openFile.getFileId());
                        }
                        break;
                    }
                } catch (ErrorResponseException e) {
                    if (Logging.isDebug()) {
                        Logging.logMessage(Logging.LEVEL_DEBUG, this,
                                "Purging file %s was aborted %s", openFile.getFileId(), e);
                    }
                    continue;
                }
                // Counts only closes that were started, not those that finished.
                closeCount += 1;
            }
        }

        this.purgedFilesRecorder.record(closeCount);
        // Expiry is passed in seconds, matching the blacklist time written in
        // blacklistLocalReplica.
        this.localReplicaStore.purgeExpired(now / 1000);

        long timeout;
        // Thresholds are checked from highest to lowest, so the first match wins. For example,
        // 26000 entries give highPurgeInterval.
        if (this.openFiles.size() >= this.veryHighPurgeThreshold.get()) {
            timeout = this.veryHighPurgeInterval.getInMs();
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "Large number of open files, reduced" +
                        " close timeout (count: %d, next iteration in %d ms)",
                        this.openFiles.size(), timeout);
            }
        } else if (this.openFiles.size() >= this.highPurgeThreshold.get()) {
            timeout = this.highPurgeInterval.getInMs();
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "Reducing close timeout due to open file count"
                                + " (count: %d, next iteration in %d ms)",
                        this.openFiles.size(), timeout);
            }
        } else if (this.openFiles.size() >= this.purgeThreshold.get()) {
            timeout = this.mediumPurgeInterval.getInMs();
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "Reducing close timeout due to open file count"
                                + " (count: %d, next iteration in %d ms)",
                        this.openFiles.size(), timeout);
            }
        } else {
            timeout = this.purgeInterval.getInMs();
        }
        return timeout;
    }

    /**
     * Removes {@code openFile} from the lookup table.
     *
     * This method must only be called on detached OpenFile instances.
     */
    void removeOpenFile(OpenFile openFile) {
        // The entry must already be detached. The removed value must be this same instance, or an
        // IllegalStateException is thrown. The global permit is released only after both checks
        // pass.
        Preconditions.checkArgument(openFile.isDetached());
        Preconditions.checkState(openFile == (OpenFile) openFiles.remove(openFile.getKey()));
        globalPermits.release();
    }

    /**
     * An entry that is in use is judged only by its last dangling access. Otherwise the checks run
     * in order, first match keeps the entry: accessed within the small-file timeout, large and
     * accessed within the large-file timeout, locked and within the lock timeout, deleted and
     * within the deleted timeout. Anything else is purgeable. Example: an idle 200 MiB file
     * accessed 30 s ago is kept; at 90 s with no locks it is purgeable.
     */
    static boolean isPurgeable(
            OpenFile openFile,
            long deletedBefore,
            long lockedBefore,
            long largeStale,
            long smallStale,
            long danglingBefore) {
        if (openFile.isInUse()) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, openFile,
                        "file still in use (pinned / pending operations), not closing (f:%s)",
                        openFile.getFileId());
            }
            // files in use are only purged after the dangling reference timeout
            if (openFile.getLastDanglingAccess() > danglingBefore) {
                // An entry that is in use and has no dangling access past the cutoff falls through
                // to true.
                return false;
            }
        } else if (openFile.getLastAccess() > smallStale) {
            return false;
        }
        else if (openFile.getSize() > purgeLargeFileThreshold.get()
                && openFile.getLastAccess() > largeStale) {
            return false;
        } else if (openFile.hasLocks() && openFile.getLastAccess() > lockedBefore) {
            return false;
        } else if (openFile.isDeleted() && openFile.getLastAccess() > deletedBefore) {
            return false;
        }
        return true;
    }
  
    /**
     * True only once initializeWithFlag has set both collaborators.
     */
    final boolean isInitialized() {
        return fleaseManager != null && cellManager != null;
    }

    /** Starts closing the given file asynchronously.
     * Returns false if too many close calls are in flight and the file was not closed.
     */
    private boolean tryCloseFile(
            OpenFile openFile,
            boolean priorityClose,
            CloseHandle closeHandle) {
        // A priority close skips the in-flight semaphore. A non-priority close that finds no
        // permit free releases the close handle and returns false, and no callback will be
        // invoked.
        if (!priorityClose) {
            if (!closeInFlightPermits.tryAcquire()) {
                // Too many close calls are active.
                closeHandle.release();
                return false;
            } else {
                // The permit goes with the handle instead of being released here.
                closeHandle.attachPermit(closeInFlightPermits);
            }
        }
        CapabilityRequest request = (CapabilityRequest) openFile;
        // A deleted file takes the success close path (scheduleClose) instead of the failure
        // notifications below.
        if (request.isDeleted()) {
            // deleted files are closed directly
            scheduleClose(openFile, closeHandle);
            return true;
        }

        // Count 2: one result from the capability handler and one from the replication stage, both
        // reported into the close handle.
        AggregatingHandler aggregator = new AggregatingHandler(2, closeHandle);
        // The capability handler call runs inside an execution context entered with 0 for priority
        // closes and -2 otherwise. The context is left before the replication stage is notified.
        try (ContextScope scope =
                ExecutionContext.enter(priorityClose ? 0 : -2)) {
            // The task the capability handler returns is attached to the close handle.
            closeHandle.attach(fleaseManager.handleFailure(request, aggregator));
        }
        // Only the capability handler's task is attached; the replication stage is expected to
        // return null here, which is checked only under -ea.
        TaskFuture stage2 = this.cellManager.handleFailure(request, aggregator);
        assert stage2 == null : "Canceling close flease cell runnables is not yet supported";

        return true;
    }

    /**
     * The success counterpart to tryCloseFile's failure path. It takes no in-flight permit itself,
     * and CloseCallback waits for the same two results.
     */
    private void scheduleClose(OpenFile openFile, CloseHandle closeHandle) {
        CapabilityRequest request = (CapabilityRequest) openFile;

        CloseCallback aggregator = new CloseCallback(this, 2, closeHandle);

        closeHandle.attach(fleaseManager.handleSuccess(request, aggregator));
        TaskFuture stage2 = this.cellManager.handleSuccess(request, aggregator);
        assert stage2 == null : "Canceling close flease cell runnables is not yet supported";
    }

    // -----------------------------------------------------------------------------------------------------------------
    //
    // utilities:

    // create a new OpenFile instance and register it, in case there is no OpenFile with identifier
    // in the current table. Returns null if the global open file limit is reached.
    private OpenFile createOpenFile(
            final ByteString identifier,
            final FILEDATAMODEL$OnDiskFormat format,
            final FILEDATAMODEL$ReplicaSet replicaSet,
            boolean preferSpread) {
        // An existing entry is returned without taking a permit. A new entry is built only when
        // none exists and a global permit can be acquired. If permits are exhausted and no entry
        // exists, null is returned.
        OpenFile result = (OpenFile)openFiles.get(identifier);
        if (result != null || !globalPermits.tryAcquire()) {
            return result;
        }
        // True only when spreading is preferred and the replica set lists more than one device.
        // For example, preferSpread with 3 devices gives true, and preferSpread with 1 device
        // gives false.
        boolean reducedGuardCycle =
            preferSpread && replicaSet.getDeviceIdCount() > 1;
        result = new CapabilityRequest(
                deviceMetrics,
                lockRequestMetric,
                identifier,
                device.getDevice(),
                format,
                replicaSet,
                reducedGuardCycle,
                perFileQueueLimit.get(),
                referenceTracing);
        // If another thread registered the identifier first, its entry is returned instead. The
        // permit taken here is released, and the UNKNOWN-state device gauge is decremented for the
        // discarded instance.
        OpenFile old = (OpenFile)openFiles.putIfAbsent(identifier, result);
        if (old == null) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "File opened (f:%s)",
                        identifier.toStringUtf8());
            }
        } else {
            result = old;
            globalPermits.release();
            deviceMetrics[FileState.UNKNOWN.ordinal()].decrement();
        }
        return result;
    }
}
