/*
 * Runs the primary side of a replicated file. On load it rebuilds the primary's replicated state,
 * either on a fast path for new files or from the states the replicas report. After that it checks
 * each client write, truncate, commit and freeze against fileState, records the change there and
 * forwards it to the backups through replicaRequester, in most cases with a majority quorum.
 * fileState and epochState are the state shared by all operations: versions, the truncate log and
 * commit ids come from the first, primary epochs and new versions from the second. Requests meant
 * only for backups are refused, and failures that call for a new reset go to resetCoordinator.
 */
package com.peldavik.data.replication2;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.capability.FileSession;
import com.peldavik.data.ondisk.BlockWriteData;
import com.peldavik.data.ondisk.LogicalSizeMismatchException;
import com.peldavik.data.ondisk.ObjectStoreErrors;
import com.peldavik.data.ondisk.StorageStage;
import com.peldavik.data.ondisk.loader.LoadCallback;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.data.ec.FileSizeUpdateTracker;
import com.peldavik.data.ec.ReplicationRpcs;
import com.peldavik.data.objectloader.ObjectVersionRef;
import com.peldavik.data.replication2.objectloader.RepairDispatcher;
import com.peldavik.data.objectloader.ReplicationMode;
import com.peldavik.foundation.ArrayMap;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability$Mode;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICE$GetObjectVersionsResponse$ObjectVersion;
import com.peldavik.proto.STORAGESERVICE$ReadEcOptions;
import com.peldavik.proto.STORAGESERVICE$WriteRequest$TruncateParameter;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupInitializationState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ObjectVersion;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicaState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicatedFileLockList;
import com.peldavik.proto.STORAGESERVICEREPLICATION$TruncateRecord;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.util.EndpointListFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import static com.peldavik.proto.Metrics$MetricDescription$Unit.NO_UNIT;

public class PrimaryReplicaHandler implements ReplicaConnection {
    /**
     * Counted each time an EC write targets an object beyond fileState's last object number and is
     * refused with the quota-exceeded response.
     */
    private final static Counter2 quotaExceededMetric = new Counter2(
            "/osd/storage/primary_quota_limit_exceeded", NO_UNIT,
            "An append write failed because the users quota limit has been exceeded.");
    /**
     * Started in loadState and kept in loadStateTimer, so it spans the whole reset rather than a
     * single step.
     */
    private final static LatencyMetric primaryResetLatency = new LatencyMetric(
            "/osd/replication/primary_reset", "total latency for the primary reset operation",
            LatencyMetric.DEFAULT_UNIT);
    /**
     * Times the replica state query in loadState; the running timer is handed to
     * ReplicaStatesCallback.
     */
    private final static LatencyMetric primaryResetStateLatency = new LatencyMetric(
            "/osd/replication/primary_reset/get_state",
            "total latency for the primary reset operation get replica state step", LatencyMetric.DEFAULT_UNIT);
    /**
     * Times backup initialization on the fast path; started in startFullReset and handed to
     * FastResetHandler.
     */
    private final static LatencyMetric primaryResetInitBackupLatency = new LatencyMetric(
            "/osd/replication/primary_reset/init_backup",
            "total latency for the primary reset operation init backup step", LatencyMetric.DEFAULT_UNIT);
    final static LatencyMetric primaryResetFetchLatency = new LatencyMetric(
            "/osd/replication/primary_reset/fetch_objects",
            "total latency for the primary reset operation fetch object step", LatencyMetric.DEFAULT_UNIT);
    /**
     * Incremented in loadState when the local session reports a new file and startFullReset
     * replaces the replica state query.
     */
    private final static Counter2 fastResetCounter = new Counter2(
            "/osd/replication/primary_fast_reset_initialization", NO_UNIT,
            "Number of times the a primary reset took the fast path.");
    /**
     * Incremented by shouldApplyTruncate when a truncate arrives with an epoch lower than
     * fileState's truncate epoch.
     */
    private final static Counter2 reorderedTruncatesCounter = new Counter2(
            "/osd/replication/reordered_truncates", NO_UNIT,
            "Number of reorderings seen on concurrent truncate operations");
    /**
     * Incremented when a truncate repeats the current truncate epoch and is not a repair
     * overwrite.
     */
    private final static Counter2 retriedTruncatesCounter = new Counter2(
            "/osd/replication/retried_truncates", NO_UNIT,
            "Number of retried truncate operations");
    /**
     * Shared reply for every request meant only for backups; its error type is
     * RETRY_OTHER_IMMEDIATELY rather than a permanent failure.
     */
    private final static RPC$RPCHeader$ErrorResponse backupNotAllowedError = RpcChecks.getErrorResponse(
            RPC$ErrorType.RETRY_OTHER_IMMEDIATELY,
            "Backup operation not allowed on primary.");
    /**
     * Sent by fetchTruncateLog when the newest local truncate version is below the version the
     * caller asks for.
     */
    private final static RPC$RPCHeader$ErrorResponse truncateLogUnavailableError = RpcChecks.getErrorResponse(
            RPC$ErrorType.RETRY_OTHER_IMMEDIATELY,
            "Truncate log version not available locally.");
    /**
     * Sent by initReset when the response map holds no state for this device.
     */
    private final static RPC$RPCHeader$ErrorResponse noLocalResponseError = RpcChecks.getErrorResponse(
            RPC$ErrorType.RETRY_OTHER_IMMEDIATELY,
            "No local response available.");
    final static RPC$RPCHeader$ErrorResponse checksumMismatchError = RpcChecks.getErrorResponse(
            RPC$ErrorType.OBJECT_CHECKSUM_MISMATCH,
            "object has persistent CRC errors and cannot be recovered from other replicas");

    final static ImmutableSet<RPC$ErrorType> transientErrorTypes = ImmutableSet.of(
            RPC$ErrorType.OUT_OF_QUOTA,
            RPC$ErrorType.OBJECT_VERSION_MISMATCH,
            RPC$ErrorType.DEVICE_FULL,
            RPC$ErrorType.COMMIT_ID_MISMATCH,
            RPC$ErrorType.QUEUE_FULL,
            RPC$ErrorType.BLOCK_VERSION_MISMATCH,
            RPC$ErrorType.INVALID_ARGUMENTS,
            RPC$ErrorType.INCONSISTENT_FILESIZE,
            RPC$ErrorType.INTERNAL_SERVER_ERROR);

    /**
     * Triggers background resets when operations fail.
     */
    private final ReplicationStage resetCoordinator;
    /**
     * Handles all requests for replicas and replicas states.
     */
    final ReplicationRpcs replicaRequester;
    /**
     * Responsible for re-fetching objects from replicas.
     */
    final RepairDispatcher repairDispatcher;
    /**
     * True when initialization is complete.
     */
    volatile boolean initialized;
    /**
     * Tracks the primary epoch and hands out versions for primary operations.
     */
    EpochCounter epochState;
    /**
     * Replicated file state used on the primary. It tracks object versions, the
     * truncate log, and performs consistency checks on writes and truncates.
     */
    volatile ReplicatedFileState2 fileState;

    /**
     * Kept as a field, unlike the step timers that are passed to callbacks, so the timing of the
     * whole reset outlives the return of loadState.
     */
    LatencyTimer loadStateTimer;
    /**
     * True when the file state was marked invalid.
     */
    volatile boolean stateInvalid;

    /**
     * Only wires in the collaborators; fileState and epochState stay null and initialized stays
     * false until loadState starts a reset.
     */
    PrimaryReplicaHandler(
            final ReplicationStage resetCoordinator,
            final ReplicationRpcs replicaRequester,
            final RepairDispatcher dispatcher) {
        this.resetCoordinator = resetCoordinator;
        this.replicaRequester = replicaRequester;
        this.repairDispatcher = dispatcher;
    }

    @Override
    public FileState getReplicaType() {
        return FileState.PRIMARY;
    }

    /**
     * Entry point of a primary reset and must run before initialization (asserted). It either
     * takes the fast path for a new file or asks the replicas for their state and continues
     * asynchronously, so the handler is not ready when this method returns.
     */
    @Override
    public void loadState(FileLocation location, ExecutionHandler execution, OperationContext ctx) {
        assert !initialized;
        // Read before any asynchronous step, so the callbacks get the replica set version seen at
        // the start of the reset.
        final long replicaSetVersion = location.getFile().getReplicaSetVersion();

        loadStateTimer = primaryResetLatency.start();
        ExecutionContext.traceCurrent("ReplSt:PrimOpH:loadState");

        // The session is only used to ask whether the file is new; with try-with-resources it
        // stays open while startFullReset runs and is closed on return.
        try (FileSession session = location.getFile().openSession()) {
            if (session.isNewFile(true)) {
                // State is empty already, skip full initialization.
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "New file, skip full reset (f:%s)", location.getFile().getFileId());
                fastResetCounter.increment();
                startFullReset(location, replicaSetVersion, execution, ctx);
                return;
            }
        }

        // A null list is treated as an outdated replica set and ends the reset with that error.
        final List<ConfigHelper> replicas = location.getFile().getReplicas();
        if (replicas == null) {
            execution.onFailure(replicaSetOutdatedError, ctx);
            return;
        }

        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Request replica state (f:%s)",
                location.getFile().getFileId());
        final LatencyTimer timer = primaryResetStateLatency.start();
        // Counts the replicas plus this device. Example: two replicas give 3 expected responses
        // and quorumSize(3) = 2, so the query is asked for a quorum of two.
        final int expectedResponses = replicas.size() + 1;
        // ReplicaStatesCallback receives the timer, the replica set version read at the start and
        // the expected response count along with the execution handler.
        replicaRequester.collectReplicaState(location.getFile(), replicas,
                quorumSize(expectedResponses), true,
                new ReplicaStatesCallback(this, timer, location, execution,
                        replicaSetVersion, expectedResponses), ctx);
    }

    /**
     * Starts a full initialization for a new file. Creates fresh state for the primary
     * and all backups.
     */
    private void startFullReset(
            FileLocation location,
            long replicaSetVersion,
            final ExecutionHandler execution,
            final OperationContext ctx) {
        assert !initialized;
        assert epochState == null;
        // A fresh, empty state sized from the layout's object and block sizes; no replica state is
        // read on this path.
        fileState = new ReplicatedFileState2(location.getFile().getLayout().getObjectSizeBytes(),
                location.getFile().getLayout().getBlockSizeBytes());
        // Created without a starting epoch, unlike initReset, which seeds the counter from the
        // epoch the replicas report.
        epochState = new EpochCounter();

        // Checked after fileState and epochState were assigned, so on an outdated replica set both
        // stay set while the handler remains uninitialized.
        final List<ConfigHelper> replicas = location.getFile().getReplicas();
        if (replicas == null) {
            execution.onFailure(replicaSetOutdatedError, ctx);
            return;
        }

        LatencyTimer timer = primaryResetInitBackupLatency.start();
        // Needs quorumSize(n + 1) - 1 backup acks because the primary counts itself. Example: 2
        // replicas give quorumSize(3) - 1 = 1 backup ack. FastResetHandler is the completion
        // target.
        PrimaryState primaryState = new PrimaryState(location.getFile().getFileId(), replicas.size(),
                quorumSize(replicas.size() + 1) - 1,
                new FastResetHandler(this, timer, location, execution, replicaSetVersion));
        FileLocation backupFile = null;
        try {
            // A backup location is opened only when there are replicas, and the loop below is then
            // its only user, so backupFile is not dereferenced while null.
            if (!replicas.isEmpty()) {
                backupFile = location.getFile().getLocation(false);
            }
            // The new primary epoch and the authority held by primaryState are sent before any
            // backup initialization state.
            replicaRequester.sendPrimaryEpoch(location.getFile(), epochState.getPrimaryEpoch(),
                    primaryState.getAuthority(), ctx);

            // Every backup gets the same initialization state, which carries only the new primary
            // epoch.
            STORAGESERVICEREPLICATION$BackupInitializationState state = STORAGESERVICEREPLICATION$BackupInitializationState.newBuilder()
                    .setPrimaryEpoch(epochState.getPrimaryEpoch())
                    .build();
            // Each backup answers through its own completion callback from primaryState, so the
            // answers are told apart per replica.
            for (ConfigHelper replica : replicas) {
                replicaRequester.forwardBackupStateAt(backupFile.getFile(), state, replica,
                        primaryState.createCompletionCallback(replica));
            }
        } finally {
            // Closed in finally, so the backup location is released even if a send throws.
            if (backupFile != null) {
                backupFile.close();
            }
        }
    }

    /**
     * Resets the primary and backups from the replica states queried by the caller
     * and sets up a new primary epoch.
     */
    void initReset(final FileLocation location, long replicaSetVersion, ExecutionHandler execution,
            ArrayMap<ConfigHelper, STORAGESERVICEREPLICATION$ReplicaState> responses, int expectedResponses,
            final OperationContext ctx) {
        assert !initialized;
        assert epochState == null;

        ExecutionContext.traceCurrent("ReplSt:PrimOpH:initReset");
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Primary initiated local reset (f:%s responses:%d)",
                    location.getFile().getFileId(), responses.size());
        }

        // The local device's own answer is required because it seeds fileState; without it the
        // reset fails with noLocalResponseError.
        STORAGESERVICEREPLICATION$ReplicaState localState = responses.get(location.getFile().getDevice());
        if (localState == null) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "No local response available: %s", location.getFile());
            execution.onFailure(noLocalResponseError, ctx);
            return;
        }
        // fileState comes from the local answer only, while remoteState below merges all
        // responses; its flag is true only when every expected device answered.
        fileState = new ReplicatedFileState2(location.getFile().getLayout().getObjectSizeBytes(),
                location.getFile().getLayout().getBlockSizeBytes(), localState);

        ReplicatedFileState remoteState = new ReplicatedFileState(location.getFile().getFileId(),
                responses, responses.size() == expectedResponses);
        // Without a primary epoch in the merged responses the reset cannot go on. The local device
        // is left out of the device list so the error can tell whether any remote replica
        // answered.
        if (!remoteState.hasPrimaryEpoch()) {
            List<ConfigHelper> errorDevices = new ArrayList<>(responses.size() - 1);
            for (ConfigHelper device : responses.keySet()) {
                if (device.equals(location.getFile().getDevice())) {
                    continue;
                }
                assert !errorDevices.contains(device) : "duplicate response from " + device;
                errorDevices.add(device);
            }
            RPC$RPCHeader$ErrorResponse answer;
            // An empty list means only this device answered, so the corruption is reported for
            // this device alone; otherwise the message names every remote device that answered.
            if (errorDevices.isEmpty()) {
                answer =
                        RpcChecks.getErrorResponse(RPC$ErrorType.OBJECT_CHECKSUM_MISMATCH,
                                "UNRECOVERABLE DATA CORRUPTION. Metadata was corrupted for "
                                        + "file %s on device %s.",
                                location.getFile().getFileId(), location.getFile().getDevice());
            } else {
                answer =
                        RpcChecks.getErrorResponse(RPC$ErrorType.MAJORITY_INACCESSIBLE,
                                "UNRECOVERABLE DATA CORRUPTION. Master epoch "
                                        + "was corrupted on all replicas! Please fix by recovering "
                                        + "primary epoch from object versions. Affected fileId: %s, "
                                        + "device: %s, remote devices: %s",
                                location.getFile().getFileId(), location.getFile().getDevice(),
                                errorDevices);
            }
            Logging.logMessage(Logging.LEVEL_ERROR, this, answer.getErrorMessage());
            execution.onFailure(answer, ctx);
            return;
        }

        // The counter starts from the epoch chosen across the responses, so later versions and
        // epochs build on it.
        epochState = new EpochCounter(remoteState.getPrimaryEpoch());

        // Locks reported by the replicas are applied to the file state; the assertion expects the
        // lock list version to carry an epoch lower than the chosen primary epoch.
        STORAGESERVICEREPLICATION$ReplicatedFileLockList lockList = remoteState.getLocks();
        if (lockList != null) {
            location.getFile().getState().applyLocks(lockList);
            assert EpochCounter.extractEpoch(lockList.getVersion()) < remoteState.getPrimaryEpoch()
                    : String.format("Primary epoch (%d) too low for lock list "
                            + "(version %d, epoch %d)", remoteState.getPrimaryEpoch(),
                    lockList.getVersion(), EpochCounter.extractEpoch(lockList.getVersion()));
        }

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "New primary epoch (f:%s primary_epoch:%d count:%d)",
                    location.getFile().getFileId(), epochState.getPrimaryEpoch(),
                    remoteState.getPrimaryEpochVotes());
        }

        final List<ConfigHelper> replicas = location.getFile().getReplicas();
        if (replicas == null) {
            execution.onFailure(replicaSetOutdatedError, ctx);
            return;
        }
        // Zero means no backup ack is required. When fewer devices than a quorum voted for the
        // epoch, quorumSize(n + 1) - 1 backup acks are needed. Example: 3 replicas give
        // quorumSize(4) = 3; with 2 votes the reset needs 2 backup acks, with 3 votes it needs
        // none.
        int quorumSize = 0;
        if (remoteState.getPrimaryEpochVotes() < quorumSize(replicas.size() + 1)) {
            quorumSize = quorumSize(replicas.size() + 1) - 1;
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "Master epoch requires quorum ack (f:%s up-to-date:%d)",
                        location.getFile().getFileId(), remoteState.getPrimaryEpochVotes());
            }
        }
        // Here execution itself is the completion target, unlike the fast path, which wraps it in
        // FastResetHandler.
        PrimaryState primaryState = new PrimaryState(location.getFile().getFileId(), replicas.size(),
                quorumSize, execution);

        FileLocation backupFile = null;
        try {
            if (!replicas.isEmpty()) {
                backupFile = location.getFile().getLocation(false);
            }
            // The local store is reset first, from remoteState shaped against localState;
            // InitResetCallback also receives primaryState, remoteState, the replica list and the
            // start version.
            applyBackupReset(location, remoteState.toResetState(localState),
                    new InitResetCallback(this, location, primaryState, remoteState, replicas, replicaSetVersion), ctx);
            // Each backup gets an initialization state computed from its own answer; a replica
            // that did not answer is treated as having the default, empty replica state.
            for (ConfigHelper replica : replicas) {
                STORAGESERVICEREPLICATION$ReplicaState replicaState = responses.getOrDefault(replica,
                        STORAGESERVICEREPLICATION$ReplicaState.getDefaultInstance());
                replicaRequester.forwardBackupStateAt(backupFile.getFile(),
                        remoteState.toInitializationState(replicaState),
                        replica, primaryState.createCompletionCallback(replica));
            }
        } finally {
            if (backupFile != null) {
                backupFile.close();
            }
        }
    }

    /**
     * Returns the size of a quorum for this sized replica set.
     * @param expectedResponses The number of replicas and this OSD (i.e. replica
     *                          set size).
     * @return The size of the quorum.
     */
    public static int quorumSize(int expectedResponses) {
        assert expectedResponses > 0;
        // Majority of the set: ceil((n + 1) / 2). Examples: n = 1 gives 1, n = 2 gives 2, n = 3
        // gives 2, n = 4 gives 3, n = 5 gives 3. The double arithmetic keeps the half before
        // rounding up; callers subtract 1 when the primary's own ack is already counted.
        return (int) Math.ceil((expectedResponses + 1D) / 2D);
    }

    /**
     * Applies the reset state locally and sends it on, fetching missing objects first
     * if there are any.
     */
    private void applyBackupReset(
            FileLocation location,
            STORAGESERVICEREPLICATION$BackupResetState state,
            com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        assert !initialized;
        // Apply the truncate log, truncate epoch, and EC state of the reset state.
        fileState.replayTruncateLog(state.getTruncateLogList());
        fileState.updateTruncateEpoch(state.getTruncateEpoch());
        fileState.applyEcState(state.getReplicatedEcState());
        // The freeze flag is only ever set here, never cleared; a reset state without it leaves
        // fileState's frozen flag as it was.
        if (state.getFreeze()) {
            fileState.freeze();
        }

        // When objects are missing, they are handled before continuing.
        com.peldavik.data.ResponseHandler responseHandler = sender;
        // With an empty missing-object list no wrapper is created and sender gets the reply
        // directly; otherwise MissingObjectsHandler sits in front of sender and receives the state
        // as well.
        if (!state.getMissingObjectsList().isEmpty()) {
            responseHandler = new MissingObjectsHandler(this, location, sender, state);
        }
        // fileState was already updated above, before this forward to the local store, so
        // fileState does not wait for the store's answer.
        replicaRequester.forwardBackupReset(location.getFile(), state, responseHandler, ctx);
    }

    /**
     * Writes an object on the primary and forwards the write to the backups.
     */
    @Override
    public void write(FileLocation location, long objectNumber, boolean shouldCommit,
            boolean ccmStyleWrite, boolean transactional, boolean preserveTimestamps,
            List blocks,
            ReusableBuffer buffer, EcOptions ecOptions, GlobalTypes$OSDWriteResponse osdWriteResponseCap,
            STORAGESERVICE$WriteRequest$TruncateParameter truncateParameter,
            ExecutionHandler execution, OperationContext ctx) {
        assert initialized;
        assert objectNumber >= 0;
        // Repair overwrites are the only writes allowed on a frozen file; a null ecOptions counts
        // as not a repair.
        if ((ecOptions == null || !ecOptions.isRepairOverwrite())
                && fileState.isFrozen()) {
            execution.onFailure(RpcChecks.getErrorResponse(RPC$ErrorType.FILE_IS_FROZEN,
                    "File %s is frozen and must not be written.",
                    location.getFile().getFileId()), ctx);
            return;
        }

        final List<ConfigHelper> replicas = location.getFile().getReplicas();
        if (replicas == null) {
            execution.onFailure(replicaSetOutdatedError, ctx);
            return;
        }

        // An EC file is not grown by writing past its last object: such a write is refused as a
        // quota error. Example: with last object 7, a write to object 8 fails.
        if (location.getFile().isEcFile() && objectNumber > fileState.getLastObjectNumber()) {
            quotaExceededMetric.increment();
            execution.onFailure(StorageStage.quotaExceededResponse, ctx);
            return;
        }

        // Repair overwrites skip the commit-id staleness check and are recorded with the repair
        // flag further down.
        final boolean isRepairOverwrite = ecOptions != null && ecOptions.isRepairOverwrite();
        if (ecOptions != null && !isRepairOverwrite
                && fileState.isCommitIdStale(objectNumber, ecOptions.getCommitId())) {
            execution.onFailure(RpcChecks.getErrorResponse(RPC$ErrorType.CONCURRENT_MODIFICATION,
                    "Received outdated EC object commit ID %d during write for file '%s' (o:%d)",
                    ecOptions.getCommitId(), location.getFile().getFileId(), objectNumber), ctx);
            return;
        }

        // A request with a truncate parameter is fully handled by writeWithTruncate, failures
        // included; the plain path below runs only when it returns false.
        if (writeWithTruncate(location, objectNumber, blocks, buffer, truncateParameter, ecOptions,
                shouldCommit, replicas, execution, ctx)) {
            // Write & truncate was handled there.
            return;
        }

        // Reserves one version per block from the epoch counter. A RETRY_OTHER_IMMEDIATELY failure
        // is also reported to the reset coordinator, and in every failure case the client gets the
        // error.
        BlockWriteData writeData;
        try {
            writeData = new BlockWriteData(objectNumber, blocks, location.getFile().getLayout(),
                    epochState.reserveVersions(blocks.size()), buffer, preserveTimestamps);
        } catch (ErrorResponseException e) {
            if (e.getErrorType() == RPC$ErrorType.RETRY_OTHER_IMMEDIATELY) {
                failWithError(location, e.getErrorResponse(), ctx);
            }
            execution.onFailure(e.getErrorResponse(), ctx);
            return;
        }
        // Writes covering only part of a stripe are refused with a concurrent-modification error
        // whose message lists size, object, first block, block size and byte count.
        if (fileState.isPartialStripeWrite(writeData)) {
            execution.onFailure(RpcChecks.getErrorResponse(
                    RPC$ErrorType.CONCURRENT_MODIFICATION,
                    "Received non-aligned block write for file '%s' "
                            + "(s:%d o:%d b#:%d bs:%d byte_count:%d): %s",
                    location.getFile().getFileId(), fileState.getFileSize(),
                    writeData.getObjectNumber(),
                    writeData.getFirstBlock().getNumber(),
                    writeData.getFirstBlock().getBlockSize(),
                    buffer.remaining(), EndpointListFormatter.format(blocks)),
                    ctx);
            return;
        }

        // Do not allow deallocate behind when (possibly) extending the object length.
        if (writeData.containsDeallocations() && fileState.extendsPastObjectEnd(writeData)) {
            execution.onFailure(RpcChecks.getErrorResponse(
                    RPC$ErrorType.CONCURRENT_MODIFICATION,
                    "Deallocate behind EoF is not supported for file %s " + "with current size of %d bytes.",
                    location.getFile().getFileId(), fileState.getFileSize()), ctx);
            return;
        }

        // -1 marks an initial write that expects no existing object; otherwise the backups are
        // checked against the version fileState records for the object.
        long expectedVersion = writeData.isInitialWrite() ? -1 : fileState.getObjectVersion(objectNumber);
        // Backups get the majority quorum, the last truncate version and the primary epoch. When
        // sendUpdate returns false the method returns without recording anything in fileState.
        if (!replicaRequester.sendUpdate(location.getFile(), true,
                replicas, quorumSize(replicas.size() + 1), writeData, expectedVersion,
                ReplicatedFileState2.getLastTruncateVersion(fileState.getTruncateLog()),
                -1,
                shouldCommit, ccmStyleWrite, transactional, preserveTimestamps,
                buffer, ecOptions, osdWriteResponseCap, epochState.getPrimaryEpoch(),
                new WriteCallback(this, execution, location, objectNumber), ctx)) {
            return;
        }

        // Recorded locally only after the update was handed to replicaRequester, with commit id 0
        // for non-EC writes.
        fileState.applyObjectWrite(writeData, ecOptions == null ? 0 : ecOptions.getCommitId(),
                isRepairOverwrite);
        if (ecOptions != null && !ecOptions.isRepairOverwrite()) {
            // EC writes always modify data
            fileState.markDirty();
        }
    }

    /**
     * Handles a write with a piggy-backed truncate.
     *
     * @param objectNumber of object that includes EoF.
     * @param blocks updated by request
     * @param buffer of last object
     * @param parameter of the original client write&truncate request
     * @param ecOptions incl. commit ID and repair flag
     * @param replicas of the current file
     * @return false if there is no truncate parameter, true if the operation was
     * answered or forwarded by this method
     */
    private boolean writeWithTruncate(
            FileLocation location, final long objectNumber, List blocks,
            ReusableBuffer buffer, STORAGESERVICE$WriteRequest$TruncateParameter parameter,
            EcOptions ecOptions, boolean shouldCommit,
            final List<ConfigHelper> replicas, ExecutionHandler execution, OperationContext ctx) {
        // No truncate parameter means a plain write, so the caller continues on its own path.
        if (parameter == null) {
            return false;
        }

        // When there are no replicas this branch is skipped even for a repeated epoch, and
        // shouldApplyTruncate answers the repeat instead. Otherwise the write is not applied
        // again: the backups are forced through a reset carrying the truncate log and the EoF
        // object's version as missing, and the client later gets cap, the state captured before
        // the reset.
        if (parameter.getTruncateEpoch() == fileState.getTruncateEpoch()
                && !replicas.isEmpty()) {
            // Repeated truncate epoch: bring the backups up to date with a backup reset.
            GlobalTypes$OSDWriteResponse cap = fileState.toOsdWriteResponse();
            // Throws IllegalArgumentException when the EoF object has no positive version, because
            // the truncate log would then name an object that no longer exists.
            Preconditions.checkArgument(fileState.getObjectVersion(objectNumber) > 0,
                    "File %s has an inconsistent truncate history. The latest "
                            + "truncates EoF object does not exist anymore: %s", location.getFile().getFileId(),
                    fileState.getTruncateLog());

            STORAGESERVICEREPLICATION$BackupResetState state = STORAGESERVICEREPLICATION$BackupResetState.newBuilder()
                    .setTruncateEpoch(parameter.getTruncateEpoch())
                    .addAllTruncateLog(fileState.getTruncateLog())
                    .addMissingObjects(STORAGESERVICEREPLICATION$ObjectVersion.newBuilder()
                            .setObjectNumber(objectNumber)
                            .setObjectVersion(fileState.getObjectVersion(objectNumber)))
                    .build();
            // Requires quorumSize(n + 1) - 1 backup acks. Example: 4 replicas give quorumSize(5) -
            // 1 = 2.
            replicaRequester.sendForceBackupReset(location.getFile(), replicas,
                    quorumSize(replicas.size() + 1) - 1, state,
                    new WriteAndTruncateCallback(this, execution, cap, location, objectNumber), ctx);
            return true;
        }

        // Older or repeated truncate epochs are answered inside shouldApplyTruncate, and the
        // request ends there.
        if (!shouldApplyTruncate(parameter.getTruncateEpoch(), parameter.getNewFileSize(),
                ecOptions, location, execution, ctx)) {
            return true;
        }

        final long newFileSize = parameter.getNewFileSize();
        // Zero is refused up front: (0 - 1) / objectSize is 0 under Java's integer division, so
        // the object check below would accept object 0.
        if (newFileSize == 0) {
            execution.onFailure(RpcChecks.getErrorResponse(
                    RPC$ErrorType.INVALID_ARGUMENTS,
                    "Invalid file size for write and truncate '0'."),
                    ctx);
            return true;
        }
        // The write must target the object that holds the new last byte. Example: with 4096-byte
        // objects, size 8192 gives 8191 / 4096 = object 1 and size 8193 gives object 2.
        if (objectNumber != (newFileSize - 1) / location.getFile().getLayout().getObjectSizeBytes()) {
            execution.onFailure(RpcChecks.getErrorResponse(
                    RPC$ErrorType.INVALID_ARGUMENTS,
                    "Invalid piggy-back truncate not targeted at the updated object "
                            + "(o: %d, size: %d", objectNumber, newFileSize),
                    ctx);
            return true;
        }

        // getCount may fail with an ErrorResponseException; a RETRY_OTHER_IMMEDIATELY failure is
        // also reported to the reset coordinator before the client is answered.
        long newPrimaryEpoch;
        try {
            newPrimaryEpoch = epochState.getCount();
        } catch (ErrorResponseException e) {
            if (e.getErrorType() == RPC$ErrorType.RETRY_OTHER_IMMEDIATELY) {
                failWithError(location, e.getErrorResponse(), ctx);
            }
            execution.onFailure(e.getErrorResponse(), ctx);
            return true;
        }

        BlockWriteData writeData;
        try {
            // Here the whole epochState is passed, unlike write, which reserves one version per
            // block; timestamps are never preserved for write and truncate.
            writeData = new BlockWriteData(objectNumber, blocks, location.getFile().getLayout(),
                    epochState, buffer, /* preserveTimestamps */ false);
        } catch (ErrorResponseException e) {
            if (e.getErrorType() == RPC$ErrorType.RETRY_OTHER_IMMEDIATELY) {
                failWithError(location, e.getErrorResponse(), ctx);
            }
            execution.onFailure(e.getErrorResponse(), ctx);
            return true;
        }

        // Only a conditional write or an EC write may carry a truncate.
        if (!writeData.isConditional() && ecOptions == null) {
            execution.onFailure(RpcChecks.getErrorResponse(
                    RPC$ErrorType.INVALID_ARGUMENTS,
                    "Unconditional write + truncate combination is not supported."),
                    ctx);
            return true;
        }

        // Do not allow deallocate behind when (possibly) extending the object length.
        if (writeData.containsDeallocations() && fileState.extendsPastObjectEnd(writeData)) {
            execution.onFailure(RpcChecks.getErrorResponse(
                    RPC$ErrorType.INVALID_ARGUMENTS,
                    "Deallocate behind EoF is not supported for file %s "
                            + "with size %d.", location.getFile().getFileId(), fileState.getFileSize()),
                    ctx);
            return true;
        }

        // Read before fileState is changed below, so the backups are checked against the version
        // from before this operation.
        long expectedVersion = writeData.isInitialWrite() ? -1 : fileState.getObjectVersion(objectNumber);

        // Three cases by new size. A size at or above the current one uses extendFile; a smaller
        // size for which isInSameStripe holds uses extendWithObject; any other smaller size
        // truncates with the written object and newPrimaryEpoch.
        if (newFileSize >= fileState.getFileSize()) {
            fileState.extendFile(objectNumber, writeData.getObjectVersion(),
                    ecOptions == null ? 0 : ecOptions.getCommitId(), newFileSize, parameter.getTruncateEpoch());
        } else if (fileState.isInSameStripe(newFileSize)) {
            fileState.extendWithObject(objectNumber, writeData.getObjectVersion(),
                    ecOptions == null ? 0 : ecOptions.getCommitId(), newFileSize, parameter.getTruncateEpoch());
        } else {
            assert newFileSize < fileState.getFileSize();
            fileState.truncateWithObject(newPrimaryEpoch, newFileSize,
                    parameter.getTruncateEpoch(), writeData,
                    ecOptions == null ? 0 : ecOptions.getCommitId());
        }

        if (ecOptions != null && !ecOptions.isRepairOverwrite()) {
            // EC modifications always writes and/or truncate
            fileState.markDirty();
        }

        // fileState already holds the new size and truncate log, so the log sent here includes
        // this operation; ReplicatedWriteOp receives the request inputs, the write data and the
        // object number.
        replicaRequester.sendTruncateWrite(location.getFile(),
                expectedVersion, newFileSize, parameter.getTruncateEpoch(),
                fileState.getTruncateLog(), writeData, buffer, ecOptions,
                shouldCommit,
                epochState.getPrimaryEpoch(),
                new ReplicatedWriteOp(this, replicas, execution, location,
                        expectedVersion, newFileSize, parameter, writeData, buffer, ecOptions,
                        objectNumber), ctx);
        // True also covers the asynchronous case, where the answer comes later through
        // ReplicatedWriteOp.
        return true;
    }

    /**
     * Backup operation; rejected on the primary.
     */
    @Override
    public void forceBackupReset(FileLocation location, STORAGESERVICEREPLICATION$BackupResetState state,
            ReplicationMode mode, com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        // Only logs and refuses; a primary never accepts a forced backup reset.
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "primary received backup force reset request (f:%s)",
                    location.getFile().getFileId());
        }
        sender.sendError(backupNotAllowedError, ctx);
    }

    /**
     * Like every reject method in this class, answers at once with backupNotAllowedError without
     * looking at its arguments.
     */
    @Override
    public void rejectBackupWrite(FileLocation location, BlockWriteData writeData,
            long expectedVersion, long truncateVersion,
            long truncateFileSize, boolean shouldCommit,
            boolean ccmStyleWrite, boolean transactional,
            ReusableBuffer buffer, EcOptions ecOptions,
            int primaryEpoch,
            com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        sender.sendError(backupNotAllowedError, ctx);
    }

    @Override
    public void rejectBackupRepair(FileLocation location, long objectNumber,
            long version, long truncateVersion,
            List modifiedRegions,
            BlockWriteData responseCapWriteData,
            ReusableBuffer buffer, EcOptions ecOptions,
            int primaryEpoch,
            com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        sender.sendError(backupNotAllowedError, ctx);
    }

    @Override
    public void queryReplicaState(FileLocation location, com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        assert initialized;
        // Frozen files skip the replica list query and only check the primary epoch with the
        // replicas, with ResponseForwarder relaying the result; otherwise the replica list is
        // queried with a majority quorum.
        if (fileState.isFrozen()) {
            // Perform epoch check to ensure the response is up-to-date.
            replicaRequester.sendEpochCheck(location.getFile(), epochState.getPrimaryEpoch(),
                    new ResponseForwarder(this, sender), ctx);
            return;
        }
        final List<ConfigHelper> replicas = location.getFile().getReplicas();
        if (replicas == null) {
            sender.sendError(replicaSetOutdatedError, ctx);
            return;
        }
        replicaRequester.queryReplicaList(location.getFile(), replicas,
                quorumSize(replicas.size() + 1), new DelegatingForwarder(this, sender), ctx);
    }

    @Override
    public boolean isReady() {
        // Ready only after initialization and as long as markStateInvalid was not called; this
        // class never clears stateInvalid.
        return !stateInvalid && initialized;
    }

    @Override
    public void readObject(FileLocation location, long objectNumber,
            long offsetInObject, int blockSize,
            boolean shortCircuit,
            boolean immediacyFilesystem,
            STORAGESERVICE$ReadEcOptions ecOption, GlobalTypes$OSDWriteResponse readModeCap,
            FILEDATAMODEL$FileAccessCapability$Mode mode, com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        assert initialized;
        // Mode and freeze state must agree: a frozen file is readable only with READ_ONLY_FROZEN,
        // and that mode is refused on a file that is not frozen.
        if (fileState.isFrozen() && mode != FILEDATAMODEL$FileAccessCapability$Mode.READ_ONLY_FROZEN) {
            sender.sendError(
                    RpcChecks.getErrorResponse(RPC$ErrorType.FILE_IS_FROZEN,
                            "File %s is frozen and can only be "
                                    + "accessed using a capability of mode %s.",
                            location.getFile().getFileId(), FILEDATAMODEL$FileAccessCapability$Mode.READ_ONLY_FROZEN),
                    ctx);
            return;
        } else if (!fileState.isFrozen() && mode == FILEDATAMODEL$FileAccessCapability$Mode.READ_ONLY_FROZEN) {
            sender.sendError(
                    RpcChecks.getErrorResponse(RPC$ErrorType.FILE_IS_NOT_FROZEN,
                            "File %s is not frozen, but assumed frozen by the " + "client.",
                            location.getFile().getFileId()),
                    ctx);
            return;
        }

        // Reads go through replicaRequester with the primary epoch; ReadCallback gets location and
        // object number for handling the reply.
        replicaRequester.sendRead(location.getFile(), objectNumber, offsetInObject,
                blockSize, shortCircuit, immediacyFilesystem, ecOption, readModeCap,
                epochState.getPrimaryEpoch(),  new ReadCallback(this, sender, location, objectNumber), ctx);
    }

    /**
     * Repairs a local object by fetching it from the other replicas.
     */
    private void repairObject(FileLocation location, long currentObjectNumber, com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        // An invalidated state is not used for repair, and the caller gets stateInvalidError.
        if (stateInvalid) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "Primary:Repair object aborted, replicated file state is invalid (f:%s d:%s)",
                    location.getFile().getFileId(), location.getFile().getDevice());
            sender.sendError(stateInvalidError, ctx);
            return;
        }

        // Version 0 means fileState has no version for the object, so there is no exact version to
        // request from the replicas.
        long version = fileState.getObjectVersion(currentObjectNumber);
        if (version == 0) {
            Collection<ConfigHelper> replicas =
                    location.getFile().getReplicas();
            // A null replica list is answered as an outdated replica set and only debug-logged.
            if (replicas == null) {
                if (Logging.isDebug()) {
                    Logging.logMessage(Logging.LEVEL_DEBUG, this, "Error on deleted object, ignore (f:%s)",
                            location.getFile().getFileId());
                }
                sender.sendError(replicaSetOutdatedError, ctx);
                return;
            }
            if (replicas.isEmpty()) {
                // Not replicated, nothing to recover from.
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "local object cannot be recovered from other replicas (f:%s o#:%d)",
                        location.getFile().getFileId(), currentObjectNumber);
                sender.sendError(RpcChecks.getErrorResponse(
                        RPC$ErrorType.ENTITY_UNREADABLE,
                        "Object number %d with unknown version is not replicated.",
                        currentObjectNumber),
                        ctx);
                return;
            }

            // With replicas present but no known version, the failure also goes to the reset
            // coordinator before the caller is answered.
            RPC$RPCHeader$ErrorResponse errorResponse = RpcChecks.error(
                    "Local object number " + currentObjectNumber
                            + " cannot be recovered on the flight because its version is "
                            + "unknown.");
            failWithError(location, errorResponse, ctx);
            sender.sendError(errorResponse, ctx);
            return;
        }
        assert version > 0;

        // Only the exact version recorded locally is requested; RecoveryCallback receives the
        // sender, location and object number.
        ObjectVersionRef ref = new ObjectVersionRef(currentObjectNumber, version);
        RecoveryCallback callback = new RecoveryCallback(this, sender, location,
                currentObjectNumber);
        repairDispatcher.loadObjects(location.getFile(), callback, ReplicationMode.DEFAULT, ref);
    }

    /**
     * Truncates or extends the file on the primary and forwards the operation to the
     * backups.
     *
     * @param sender           to reply to
     * @param truncateFileSize new file size
     * @param truncateEpoch    sent in request
     * @param ecOptions        incl. commit IDs for EC object
     * @param ctx
     */
    @Override
    public void truncate(
            FileLocation location, long truncateFileSize,
            long truncateEpoch, EcOptions ecOptions,
            ExecutionHandler sender, OperationContext ctx) {
        assert initialized;
        assert truncateFileSize >= 0;
        assert truncateEpoch >= 0;
        // Frozen files take only repair-overwrite truncates; a null ecOptions counts as not a
        // repair.
        if ((ecOptions == null || !ecOptions.isRepairOverwrite())
                && fileState.isFrozen()) {
            sender.onFailure(RpcChecks.getErrorResponse(RPC$ErrorType.FILE_IS_FROZEN,
                    "File %s is frozen and must not be truncated.",
                    location.getFile().getFileId()), ctx);
            return;
        }
        // Reordered or repeated truncate epochs are answered inside shouldApplyTruncate.
        if (!shouldApplyTruncate(truncateEpoch, truncateFileSize,
                ecOptions, location, sender, ctx)) {
            return;
        }

        final long replicaSetVersion = location.getFile().getReplicaSetVersion();
        final List<ConfigHelper> replicas = location.getFile().getReplicas();
        if (replicas == null) {
            sender.onFailure(replicaSetOutdatedError, ctx);
            return;
        }
        // A failure here ends the truncate, and a RETRY_OTHER_IMMEDIATELY failure is also reported
        // to the reset coordinator.
        long primaryEpoch;
        try {
            primaryEpoch = epochState.getCount();
        } catch (ErrorResponseException e) {
            if (e.getErrorType() == RPC$ErrorType.RETRY_OTHER_IMMEDIATELY) {
                failWithError(location, e.getErrorResponse(), ctx);
            }
            sender.onFailure(e.getErrorResponse(), ctx);
            return;
        }

        // Size 0 always takes the shrink path, as does any size below the current one; the else-if
        // condition below always holds when reached. Example: at 10000 bytes, 5000 shrinks and
        // 20000 extends.
        if (truncateFileSize == 0 || truncateFileSize < fileState.getFileSize()) {
            // Obsolete commit IDs are applied immediately.
            if (ecOptions != null && ecOptions.isObsoleteCommit()) {
                // An obsolete commit is applied to fileState first, with truncate version -1; if
                // it fails, the caller is answered before any size change.
                try {
                    fileState.commitStripe(ecOptions.getCommitId(),
                            ecOptions.isAllObjectsRestored(),
                            ecOptions.getExpectedObjectCommitIdList(),  /* truncateVersion */-1);
                } catch (ErrorResponseException e) {
                    sender.onFailure(e.getErrorResponse(), ctx);
                    return;
                }
            }
            // fileState changes before the backups answer; TruncateCallback receives primaryEpoch,
            // the truncate parameters and the replica set version read above.
            fileState.truncateFile(primaryEpoch, truncateFileSize,
                    truncateEpoch, ecOptions);
            if (ecOptions != null && !ecOptions.isRepairOverwrite()) {
                // EC modifications always writes and/or truncate
                fileState.markDirty();
            }
            replicaRequester.sendTruncateShrink(location.getFile(), replicas,
                    quorumSize(replicas.size() + 1), fileState.getTruncateLog(), ecOptions,
                    epochState.getPrimaryEpoch(),
                    new TruncateCallback(this, location, replicas, primaryEpoch, sender,
                            truncateEpoch, truncateFileSize, replicaSetVersion), ctx);
        } else if (truncateFileSize >= fileState.getFileSize()) {
            // The new EoF object. Example: with 4096-byte objects, size 20000 gives 19999 / 4096 =
            // object 4.
            long objectNumber = (truncateFileSize - 1) /
                    location.getFile().getLayout().getObjectSizeBytes();
            // Object version, last truncate version and allowUpdateOnly are read before extendFile
            // changes fileState and are handed to ExtendCallback; allowUpdateOnly is false only
            // when the file was empty.
            long objectVersion = fileState.getObjectVersion(objectNumber);
            long lastTruncateVersion =
                    ReplicatedFileState2.getLastTruncateVersion(
                            fileState.getTruncateLog());
            boolean allowUpdateOnly = fileState.getFileSize() != 0;

            // Obsolete commit IDs are applied immediately.
            if (ecOptions != null && ecOptions.isObsoleteCommit()) {
                try {
                    fileState.commitStripe(ecOptions.getCommitId(),
                            ecOptions.isAllObjectsRestored(),
                            ecOptions.getExpectedObjectCommitIdList(),  /* truncateVersion */-1);
                } catch (ErrorResponseException e) {
                    sender.onFailure(e.getErrorResponse(), ctx);
                    return;
                }
            }

            // The EoF object is recorded with primaryEpoch as its version.
            fileState.extendFile(objectNumber, primaryEpoch,
                    ecOptions == null ? 0 : ecOptions.getCommitId(),
                    truncateFileSize, truncateEpoch);
            if (ecOptions != null && !ecOptions.isRepairOverwrite()) {
                // EC modifications always writes and/or truncate
                fileState.markDirty();
            }
            // Unlike the shrink path, no replica list or quorum size is passed here, only the old
            // object version and the new size.
            replicaRequester.sendExtend(location.getFile(), objectVersion,
                    primaryEpoch, truncateEpoch, truncateFileSize, ecOptions,
                    epochState.getPrimaryEpoch(),
                    new ExtendCallback(this, location, sender,
                            objectNumber, primaryEpoch, objectVersion,
                            lastTruncateVersion, truncateEpoch, allowUpdateOnly, ecOptions), ctx);
        }
    }

    /**
     * Checks if a truncate is still in order against the current truncate epoch.
     *
     * @param truncateEpoch the epoch sent with the request.
     * @param ecOptions of original operation to check for repair mode
     * @return true if the truncate should be applied, false if the client was
     * already answered.
     */
    private boolean shouldApplyTruncate(long truncateEpoch, long truncateFileSize,
            EcOptions ecOptions,
            FileLocation location, ExecutionHandler sender, OperationContext ctx) {
        // An older epoch means a newer truncate already took effect, so the client gets success
        // with the current state and nothing changes. Example: current epoch 5, request epoch 4.
        if (truncateEpoch < fileState.getTruncateEpoch()) {
            reorderedTruncatesCounter.increment();
            sender.onSuccess(fileState.toOsdWriteResponse(), ctx);
            return false;
        }

        // The same epoch without repair is a retry; a differing size is only logged, never
        // applied.
        if (truncateEpoch == fileState.getTruncateEpoch()
                && (ecOptions == null || !ecOptions.isRepairOverwrite())) {
            retriedTruncatesCounter.increment();
            if (truncateFileSize != fileState.getFileSize()) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "Repeated truncate on file %s with tr:%d and "
                        + "size:%d, which is different from current size %d; truncate "
                        + "operation is ignored.",
                        location.getFile().getFileId(), truncateEpoch, truncateFileSize,
                        fileState.getFileSize());
            } else if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "Repeated truncate on file %s with tr:%d and size:%d",
                        location.getFile().getFileId(), truncateEpoch, truncateFileSize);
            }
            // A retried obsolete commit newer than fileState's commit id is still committed
            // through commitModified, which then answers sender.
            if (ecOptions != null && ecOptions.isObsoleteCommit()
                    && fileState.getCommitId() < ecOptions.getCommitId()) {
                commitModified(location, ecOptions.getCommitId(),
                        ecOptions.isRepairOverwrite(),
                        ecOptions.isAllObjectsRestored(),
                        ecOptions.getExpectedObjectCommitIdList(),
                        -1,
                        sender, ctx);
            } else {
                sender.onSuccess(fileState.toOsdWriteResponse(), ctx);
            }
            return false;
        }
        // Reached for a newer epoch, or for the same epoch on a repair overwrite.
        return true;
    }

    /**
     * Purges the truncate log once all replicas and this OSD have acknowledged.
     */
    void purgeTruncateLog(CapabilityRequest context, FileSizeUpdateTracker progress,
            List<ConfigHelper> replicas, long lastPurgedEpoch, OperationContext ctx) {
        if (stateInvalid) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "Primary:Purge truncate log aborted, replicated file state is invalid (f:%s d:%s)",
                    context.getFileId(), context.getDevice());
            return;
        }
        // Purging needs acks from every replica and from this device. Example: 2 replicas need 3
        // acks; with fewer the log stays untouched.
        if (progress.getAckCount() < replicas.size() + 1) {
            return;
        }
        // An inactive context also skips the purge without answering anyone.
        if (!ctx.isActive()) {
            return;
        }
        purgeTruncateLogEntries(context, replicas, lastPurgedEpoch, ctx);
    }

    /**
     * Trims the local truncate log and sends the purge to the replicas.
     */
    private void purgeTruncateLogEntries(CapabilityRequest context,
            List<ConfigHelper> replicas, long lastPurgedEpoch,
            OperationContext ctx) {
        // null from trimTruncateLog means nothing was trimmed, so no purge is sent.
        final List<STORAGESERVICEREPLICATION$TruncateRecord> purgedLog = fileState.trimTruncateLog(lastPurgedEpoch);
        if (purgedLog == null) {
            return;
        }
        // The location opened here is not closed in this method; it is handed to
        // StoreClosingCallback.
        FileLocation replicaTargets = context.getLocation(true);
        replicaRequester.sendPurgeTruncateLog(context, replicas,
                epochState.getPrimaryEpoch(), purgedLog,
                new StoreClosingCallback(replicaTargets), ctx);
    }

    @Override
    public void rejectBackupStateChange(
            FileLocation location,
            List modifiedRegions,
            EcOptions ecOptions,
            int primaryEpoch, com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        sender.sendError(backupNotAllowedError, ctx);
    }

    @Override
    public void rejectBackupList(
            FileLocation location, int primaryEpoch,
            List modifiedRegions,
            com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        sender.sendError(backupNotAllowedError, ctx);
    }

    @Override
    public void getReplicaState(
            FileLocation location, STORAGESERVICEREPLICATION$ReplicaState requestState,
            com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        assert initialized;
        // Built from fileState and the current primary epoch; the authority is included only when
        // the file has one, and toResetState shapes the answer against the requester's state.
        sender.send(new ReplicatedFileState(fileState, epochState.getPrimaryEpoch(),
                location.getFile().hasAuthority()
                        ? location.getFile().getState().getAuthority()
                        : null)
                .toResetState(requestState), ctx);
    }

    @Override
    public void updateReplicaSetVersion(FileLocation location, com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        assert initialized;
        // A null replica list fails with the outdated error; otherwise the reply carries no
        // payload.
        if (location.getFile().getReplicas() == null) {
            sender.sendError(replicaSetOutdatedError, ctx);
            return;
        }
        location.getFile().setReplicaSetVersion(location.getFile().getReplicaSetVersion());
        sender.send(null, ctx);
    }

    @Override
    public void sendBackupInfo(FileLocation location, com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        assert initialized;
        // The reply waits for an epoch check with the replicas; BackupInfoCallback receives
        // location and sender.
        replicaRequester.sendEpochCheck(location.getFile(), epochState.getPrimaryEpoch(),
                new BackupInfoCallback(this, location, sender), ctx);
    }

    @Override
    public void setFreezeState(FileLocation location, boolean freeze, com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        assert initialized;
        // Sent with the primary epoch; fileState is not changed here, unlike freezeFile, which
        // freezes locally first.
        replicaRequester.sendFreeze(location.getFile(), freeze, epochState.getPrimaryEpoch(),
                new ResultWrappingCallback(this, sender), ctx);
    }

    @Override
    public void initializeBackups(FileLocation location, Collection<ConfigHelper> backups,
            ExecutionHandler execution, OperationContext ctx) {
        assert initialized;
        // New backups get the full current state as a forced reset, computed against the default
        // replica state, so nothing is assumed present on them.
        ReplicatedFileState currentState = new ReplicatedFileState(fileState, epochState.getPrimaryEpoch(),
                location.getFile().hasAuthority()
                        ? location.getFile().getState().getAuthority()
                        : null);
        STORAGESERVICEREPLICATION$BackupResetState state = currentState.toResetState(STORAGESERVICEREPLICATION$ReplicaState.getDefaultInstance());
        // A reset with no field set would carry no epoch, log or EC state to the new backups; the
        // assertion checks for that.
        assert !isEmptyState(state) : "Invalid auth state for new backup reset: " + currentState;
        try (ContextScope scope = ExecutionContext.openScope(-2)) {
            // Required ack count is 0 and execution is the completion target; the send runs inside
            // a ContextScope opened with -2.
            replicaRequester.sendForceBackupReset(location.getFile(), backups, 0, state, execution, ctx);
        }
    }

    @Override
    public void onObjectLoaded(FileLocation location, BlockWriteData writeData, long objectCommitId,
            LoadCallback callback) throws LogicalSizeMismatchException, ErrorResponseException, IOException {
        // An invalid state lets the load proceed with no version checks and nothing recorded.
        if (stateInvalid) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "Object loaded for replica that is not initialized: %s",
                        location.getFile().toString());
            }
            callback.proceed();
            return;
        }
        // fileState can still be null while a reset is under way; the load is then refused with
        // RETRY.
        if (fileState == null) {
            throw new ErrorResponseException(RPC$ErrorType.RETRY,
                    "Object cannot be loaded during replica primary state initialization");
        }
        long objectNumber = writeData.getObjectNumber();
        long objectVersion = writeData.getObjectVersion();
        // A remote copy older than the local version is refused. Example: local version 9, loaded
        // version 7.
        if (fileState.getObjectVersion(objectNumber) > objectVersion) {
            throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR,
                    "Outdated remote object version %d; local version is %d", objectVersion,
                    fileState.getObjectVersion(objectNumber));
        }
        // Example with 4096-byte objects: object 2 loaded at version 5 and a record of version 7
        // with last object 2 and size 10000; 10000 % 4096 = 1808, so the copy is refused. With
        // size 12288 the record ends on the object boundary and the copy is kept.
        for (STORAGESERVICEREPLICATION$TruncateRecord record : (List<STORAGESERVICEREPLICATION$TruncateRecord>) fileState.getTruncateLog()) {
            // A newer truncate removed this object or cut it within the object.
            if (record.getVersion() > objectVersion && (record.getLastObjectNumber() < objectNumber
                    || record.getLastObjectNumber() == objectNumber
                    && record.getFileSizeInBytes() % location.getFile().getLayout().getObjectSizeBytes() != 0)) {
                if (Logging.isDebug()) {
                    Logging.logMessage(Logging.LEVEL_DEBUG, this, "discarding already truncated object (f:%s d:%s o:%d v:%d)",
                            location.getFile().getFileId(), location.getFile().getDevice(), objectNumber,
                            objectVersion);
                }
                throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR,
                        "Outdated remote truncate version");
            }
        }
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Primary:Object loaded, writing to disk (f:%s d:%s o:%d v:%d ocid:%d)",
                    location.getFile().getFileId(), location.getFile().getDevice(), objectNumber, objectVersion,
                    objectCommitId);
        }
        // proceed runs before the write is recorded, so fileState reflects the object only when
        // the callback returns without throwing.
        callback.proceed();
        fileState.applyObjectWrite(writeData, objectCommitId, false);
    }

    @Override
    public void rejectBackupInit(FileLocation location, STORAGESERVICEREPLICATION$BackupInitializationState state,
            com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        sender.sendError(backupNotAllowedError, ctx);
    }

    @Override
    public void fetchTruncateLog(long minTruncateVersion, com.peldavik.data.ResponseHandler sender,
            OperationContext ctx) {
        assert initialized;
        List<STORAGESERVICEREPLICATION$TruncateRecord> truncateLog = fileState.getTruncateLog();
        // The whole local log is sent, not only entries from minTruncateVersion on; it is refused
        // only when its last version is below that minimum.
        if (ReplicatedFileState2.getLastTruncateVersion(truncateLog) < minTruncateVersion) {
            sender.sendError(truncateLogUnavailableError, ctx);
        } else {
            sender.send(truncateLog, ctx);
        }
    }

    @Override
    public void commitModified(FileLocation location, long commitId, boolean isRepairOverwrite,
            boolean allObjectsRestored, List<Long> expectedObjectCommitIds, long truncateVersion,
            ExecutionHandler execution, OperationContext ctx) {
        assert initialized;
        assert commitId > 0 || isRepairOverwrite && expectedObjectCommitIds.isEmpty()
                : "Invalid EC commit id " + commitId;
        if (!isRepairOverwrite && fileState.isFrozen()) {
            execution.onFailure(RpcChecks.getErrorResponse(RPC$ErrorType.FILE_IS_FROZEN,
                    "File %s is frozen and must not be committed modified except for repairs.",
                    location.getFile().getFileId()), ctx);
            return;
        }
        // An older commit id is refused; an equal one passes and is committed again.
        if (commitId < fileState.getCommitId()) {
            execution.onFailure(RpcChecks.getErrorResponse(RPC$ErrorType.COMMIT_ID_MISMATCH,
                    "The current commit id (%d) is newer than the proposed one (%d).",
                    fileState.getCommitId(), commitId), ctx);
            return;
        }
        final long replicaSetVersion = location.getFile().getReplicaSetVersion();
        final List<ConfigHelper> replicas = location.getFile().getReplicas();
        if (replicas == null) {
            execution.onFailure(replicaSetOutdatedError, ctx);
            return;
        }
        try {
            // Committed locally first; a failure stops before anything is sent to the replicas.
            fileState.commitStripe(commitId, allObjectsRestored, expectedObjectCommitIds, truncateVersion);
        } catch (ErrorResponseException e) {
            execution.onFailure(e.getErrorResponse(), ctx);
            return;
        }
        // CommitCallback receives the replica set version read before sending and the commit id.
        replicaRequester.forwardEcCommitState(location.getFile(), commitId, isRepairOverwrite, allObjectsRestored,
                replicas, quorumSize(replicas.size() + 1), epochState.getPrimaryEpoch(),
                new CommitCallback(this, execution, location, replicaSetVersion, commitId), ctx);
    }

    @Override
    public void truncateToEmpty(FileLocation location, long truncateEpoch, ExecutionHandler execution,
            OperationContext ctx) {
        assert initialized;
        final long replicaSetVersion = location.getFile().getReplicaSetVersion();
        final List<ConfigHelper> replicas = location.getFile().getReplicas();
        if (replicas == null) {
            execution.onFailure(replicaSetOutdatedError, ctx);
            return;
        }
        long newPrimaryEpoch;
        try {
            newPrimaryEpoch = epochState.getCount();
        } catch (ErrorResponseException e) {
            if (e.getErrorType() == RPC$ErrorType.RETRY_OTHER_IMMEDIATELY) {
                failWithError(location, e.getErrorResponse(), ctx);
            }
            execution.onFailure(e.getErrorResponse(), ctx);
            return;
        }
        // The size is zeroed before truncateFile records the truncate with an EcOptions built from
        // -2, while the backups receive null EC options.
        fileState.setFileSize(0);
        fileState.truncateFile(newPrimaryEpoch, 0, truncateEpoch, new EcOptions(-2));
        replicaRequester.sendTruncateShrink(location.getFile(), replicas,
                quorumSize(replicas.size() + 1), fileState.getTruncateLog(), null,
                epochState.getPrimaryEpoch(),
                new WriteCallback(this, execution, location, replicaSetVersion), ctx);
    }

    @Override
    public void freezeFile(FileLocation location, long expectedCommitId, ExecutionHandler execution,
            OperationContext ctx) {
        assert initialized;
        // Freezing a frozen file is not an error: only an epoch check with the replicas runs,
        // answered through AlreadyFrozenCallback.
        if (fileState.isFrozen()) {
            replicaRequester.sendEpochCheck(location.getFile(), epochState.getPrimaryEpoch(),
                    new AlreadyFrozenCallback(this, execution), ctx);
            return;
        }
        if (fileState.isFreezeBlocked()) {
            execution.onFailure(ObjectStoreErrors.FREEZE_BLOCKED, ctx);
            return;
        }
        // The caller must name the current commit id exactly, and the file must not be dirty, so
        // only committed state is frozen.
        if (expectedCommitId != fileState.getCommitId()) {
            execution.onFailure(RpcChecks.getErrorResponse(RPC$ErrorType.COMMIT_ID_MISMATCH,
                    "The current commit id (%d) does not match the expected one (%d).",
                    fileState.getCommitId(), expectedCommitId), ctx);
            return;
        }
        if (fileState.isDirty()) {
            execution.onFailure(RpcChecks.getErrorResponse(RPC$ErrorType.COMMIT_ID_MISMATCH,
                    "This EC file currently dirty and may not be frozen until it was committed."), ctx);
            return;
        }
        final long replicaSetVersion = location.getFile().getReplicaSetVersion();
        final List<ConfigHelper> replicas = location.getFile().getReplicas();
        if (replicas == null) {
            execution.onFailure(replicaSetOutdatedError, ctx);
            return;
        }
        // Frozen locally before the backups answer, so writes and truncates arriving meanwhile are
        // already refused by the frozen checks.
        fileState.freeze();
        replicaRequester.sendFreezeFile(location.getFile(), replicas, quorumSize(replicas.size() + 1),
                epochState.getPrimaryEpoch(), new WriteCallback(this, execution, location, replicaSetVersion), ctx);
    }

    @Override
    public void rejectBackupOp(
            FileLocation location, int primaryEpoch,
            com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        sender.sendError(backupNotAllowedError, ctx);
    }

    @Override
    public void compareObjectCommit(
            FileLocation location, long objectNumber, long expectedCommitId,
            long newCommitId, boolean isRepairOverwrite, ExecutionHandler execution,
            OperationContext ctx) {
        assert initialized;
        final List<ConfigHelper> replicas = location.getFile().getReplicas();
        if (replicas == null) {
            execution.onFailure(replicaSetOutdatedError, ctx);
            return;
        }
        // Only an object whose commit id equals expectedCommitId goes on to the replicas. The
        // others are answered here.
        long currentCommitId = fileState.getObjectCommitId(objectNumber);
        if (currentCommitId != expectedCommitId) {
            // A current id already equal to newCommitId means the change is in place, so the call
            // succeeds with no payload.
            if (currentCommitId == newCommitId) {
                execution.onSuccess(null, ctx);
            } else {
                execution.onFailure(RpcChecks.getErrorResponse(
                        RPC$ErrorType.COMMIT_ID_MISMATCH,
                        "Current object commit id %d does not match the expected "
                                + "object commit id %d for object number %d [file: %s]",
                        currentCommitId, expectedCommitId, objectNumber,
                        location.getFile().getFileId()), ctx);
            }
            return;
        }

        // The frozen check runs only after the commit ids matched, so a repeated request on a
        // frozen file still gets its success or mismatch answer.
        if (!isRepairOverwrite && fileState.isFrozen()) {
            execution.onFailure(RpcChecks.getErrorResponse(
                    RPC$ErrorType.FILE_IS_FROZEN,
                    "File %s is frozen and must not be modified except for repairs.",
                    location.getFile().getFileId()), ctx);
            return;
        }

        long newPrimaryEpoch;
        try {
            newPrimaryEpoch = epochState.getCount();
        } catch (ErrorResponseException e) {
            if (e.getErrorType() == RPC$ErrorType.RETRY_OTHER_IMMEDIATELY) {
                failWithError(location, e.getErrorResponse(), ctx);
            }
            execution.onFailure(e.getErrorResponse(), ctx);
            return;
        }

        long version = fileState.getObjectVersion(objectNumber);
        // The local version is replaced with newPrimaryEpoch and newCommitId only when
        // sendCompareCommit returns true; the replicas are checked against the version read just
        // before.
        if (replicaRequester.sendCompareCommit(location.getFile(), objectNumber, replicas,
                quorumSize(replicas.size() + 1), version,
                ReplicatedFileState2.getLastTruncateVersion(fileState.getTruncateLog()),
                newPrimaryEpoch,
                newCommitId,
                epochState.getPrimaryEpoch(), new WriteCallback(this, execution, location,
                        objectNumber), ctx)) {
            fileState.replaceObjectVersion(objectNumber, newPrimaryEpoch,
                    newCommitId, expectedCommitId);
        }
    }

    @Override
    public void rejectBackupObject(FileLocation location, long currentObjectNumber, long currentObjectVersion, long currentTruncateVersion, long currentCommitId, long primaryEpoch, com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        sender.sendError(backupNotAllowedError, ctx);
    }

    @Override
    public void rejectBackupFlag(FileLocation location, long currentObjectNumber, boolean setFlag, boolean allowUnfreeze, int primaryEpoch, com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        sender.sendError(backupNotAllowedError, ctx);
    }

    @Override
    public void listObjectVersions(long fetchVersionsAfter,
            com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        assert initialized;
        List<STORAGESERVICE$GetObjectVersionsResponse$ObjectVersion> returnList = new ArrayList<>();
        for (Map.Entry<Long, ObjectVersion> entry : fileState.getObjectVersions().entrySet()) {
            // Only versions strictly greater than fetchVersionsAfter are returned. Example:
            // versions 3, 7 and 9 with fetchVersionsAfter 7 give only 9.
            if (entry.getValue().version <= fetchVersionsAfter) {
                continue;
            }
            returnList.add(STORAGESERVICE$GetObjectVersionsResponse$ObjectVersion.newBuilder()
                    .setObjectNumber(entry.getKey())
                    .setObjectVersion(entry.getValue().version)
                    .build());
        }
        sender.send(returnList, ctx);
    }

    ReplicatedFileState2 getFileState() {
        return fileState;
    }

    @Override
    public EpochCounter getEpochState() {
        return epochState;
    }

    @Override
    public void markStateInvalid() {
        // Only sets the flag; repairObject, purgeTruncateLog and onObjectLoaded then skip their
        // normal work and isReady turns false.
        stateInvalid = true;
    }

    /**
     * Reports the failure to the reset coordinator.
     */
    private void failWithError(FileLocation location, RPC$RPCHeader$ErrorResponse answer, OperationContext ctx) {
        // Passes -1 in place of an object number; outdated replica set errors are not sent this
        // way (asserted).
        assert answer.getErrorType() != RPC$ErrorType.REPLICA_SET_OUTDATED;
        sendError(location, -1L, answer, ctx);
    }

    private void sendError(FileLocation location, long objectNumber, RPC$RPCHeader$ErrorResponse answer, OperationContext ctx) {
        // The coordinator receives this handler along with the file, the object number and the
        // error.
        resetCoordinator.handleOperationFailure(location.getFile(),
                objectNumber, answer, this, ctx);
    }

    /**
     * Checks if the reset state is empty.
     */
    static boolean isEmptyState(STORAGESERVICEREPLICATION$BackupResetState state) {
        // True only when every optional field is unset and both lists are empty; initializeBackups
        // asserts that its reset state is not like this.
        return !state.hasFreeze() && !state.hasLocks() && !state.hasPrimaryEpoch()
                && !state.hasReplicatedEcState() && !state.hasTruncateEpoch()
                && state.getMissingObjectsList().isEmpty() && state.getTruncateLogList().isEmpty();
    }
}
