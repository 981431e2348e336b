/*
 * Coordinates per-file replication on one storage device. It reacts to lease outcomes (onResult,
 * onFailure), to the close and delete hooks, and to incoming operations through executeOrOpen. A
 * file's current state lives in the ReplicaConnection from request.getOperations(). Every
 * transition goes through request.setOperations with an expected old state, so a false return
 * means another thread changed it first. Work runs as tasks on one Scheduler2. Operation errors,
 * quorum checks and lease loss all end in failReplicatedFile, which installs a failed connection
 * and fails the queued operations.
 */
package com.peldavik.data.replication2;

import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.data.DeviceAvailability;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.CapabilityHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.capability.FileLocationRef;
import com.peldavik.data.capability.OpenFileTable;
import com.peldavik.data.ec.ReplicationRpcs;
import com.peldavik.data.replication2.objectloader.FileRegistry;
import com.peldavik.data.replica.ReplicationOperation;
import com.peldavik.flease.FleaseCallback;
import com.peldavik.flease.FleaseService;
import com.peldavik.flease.Lease;
import com.peldavik.flease.proposer.FailureReason;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.concurrent.Scheduler2;
import com.peldavik.foundation.concurrent.TaskFuture;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.monitoring.metrics.Metric;
import com.peldavik.instrumentation.metrics.MetricFamily;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ReplicationStage implements FleaseCallback, CapabilityHandler {
    /**
     * Passed as the replica set version where none applies, for example when the device is
     * unavailable or a lease is lost.
     */
    public static final int NO_REPLICA_SET_VERSION = -1;

    /**
     * Error stored in the failed connection that handleSuccess installs when the file is deleted.
     */
    public static final RPC$RPCHeader$ErrorResponse replicaDeletedError = RpcChecks.getErrorResponse(RPC$ErrorType.REPLICA_SET_OUTDATED, "Replica has just been deleted from the set.");
    /** Failure reason of a file whose local replica was blacklisted (removed from the replica set). */
    public static final RPC$RPCHeader$ErrorResponse BLACKLISTED = RpcChecks.getErrorResponse(RPC$ErrorType.REPLICA_SET_OUTDATED, "Local replica was removed from the replica set.");
    /**
     * failOperation uses this in place of the given error whenever the replica set reports a
     * quorum of devices unreachable.
     */
    private static final RPC$RPCHeader$ErrorResponse majorityInaccessibleError = RpcChecks.getErrorResponse(RPC$ErrorType.MAJORITY_INACCESSIBLE, "A majority of the replica set devices are inaccessible.");

    /**
     * Incremented once per lease failure callback. The next counter is incremented once per open
     * attempt in tryOpenOrFastPath, retries included.
     */
    private static final Counter2 leaseFailureMetric = new Counter2("/osd/replication/lease_failure", Metrics$MetricDescription$Unit.NO_UNIT, "Number of lease coordination failures");
    private static final Counter2 leaseOpenCellMetric = new Counter2("/osd/replication/lease_open_cell", Metrics$MetricDescription$Unit.NO_UNIT, "Number of lease coordination attempts");
    /**
     * Labeled per device in the constructor and incremented only after failReplicatedFile actually
     * switches a file to failed.
     */
    private static final MetricFamily fileFailuresMetric = new Metric(
            "/data/replication/file_failures", Metrics$MetricDescription$Unit.NO_UNIT,
            "number of file failures encountered in the replication stage");

    private static final String REGULAR_TYPE = "type=regular";
    /**
     * Recorded as the request's open type when the fast lease path is taken; the regular path
     * resets it to null when it must retry.
     */
    private static final String FAST_TYPE = "type=fast";

    /**
     * Default true. executeOrOpen checks it, and tryOpenOrFastPath reads it again directly when
     * choosing the fast path.
     */
    private static final BooleanConstant fastFleaseOpenEnabled =
            new BooleanConstant("data.rwre.fastFleaseOpenEnabled", true);
    /**
     * Maximum number of queued operations executeOperations runs per pass, default 2; whatever is
     * left goes to a refresh task.
     */
    private static final IntegerConstant fileOperationDequeueLimit =
            new IntegerConstant("data.rwre.fileOperationDequeueLimit", 2);

    final StorageDevice device;
    final ReplicaConnectionFactory stateFactory;
    /**
     * Lease service used to set flags, send messages, and look up or remove cells. The callbacks
     * and tasks also reach it through this package-visible field.
     */
    final FleaseService transport;
    /**
     * Callback for failures that give up the lease; primaryOpenCallback is the one used when the
     * failure returns the lease for a retry.
     */
    final FileAction openCallback;

    private final FileAction primaryOpenCallback;
    private final ReplicationRpcs replicaSet;
    private final FileRegistry fileRegistry;
    final OpenFileTable fileTable;
    private final Scheduler2 executor;

    private final Counter2 failureMetric;

    /**
     * Builds its own ReplicaConnectionFactory. It uses BackupOpenCallback (flag false) and
     * PrimaryOpenCallback (flag true) as the two failure callbacks.
     */
    public ReplicationStage(StorageDevice device,
            FleaseService transport,
            FileRegistry fileRegistry, OpenFileTable fileTable,
            ReplicationRpcs replicaSet, Scheduler2 replicationExecutor) {
        this.device = device;
        this.fileTable = fileTable;
        this.transport = transport;
        this.replicaSet = replicaSet;
        this.fileRegistry = fileRegistry;
        this.executor = replicationExecutor;
        this.stateFactory = new ReplicaConnectionFactory(this, replicaSet,
                fileRegistry);
        this.failureMetric = fileFailuresMetric.withLabels("device-id=" +
                device.getIdentity().getDeviceId());
        openCallback = new BackupOpenCallback(this, transport);
        primaryOpenCallback = new PrimaryOpenCallback(this, transport);
    }

    /**
     * Takes an injected connection factory. Its failure callbacks are SecondaryOpenCallback and
     * ReplicaCloseCallback, which set the flag to false and true just as the other pair does.
     */
    ReplicationStage(StorageDevice device, FleaseService transport,
            FileRegistry fileRegistry, OpenFileTable fileTable,
            ReplicationRpcs replicaSet, Scheduler2 replicationExecutor, ReplicaConnectionFactory stateFactory) {
        this.device = device;
        this.fileTable = fileTable;
        this.transport = transport;
        this.replicaSet = replicaSet;
        this.fileRegistry = fileRegistry;
        this.executor = replicationExecutor;
        this.stateFactory = stateFactory;
        this.failureMetric = fileFailuresMetric.withLabels("device-id=" +
                device.getIdentity().getDeviceId());
        this.openCallback = new SecondaryOpenCallback(this, transport);
        primaryOpenCallback = new ReplicaCloseCallback(this, transport);
    }

    public DeviceAvailability getDevice() {
        return device;
    }

    public ReplicationRpcs getReplicaSet() {
        return replicaSet;
    }

    /**
     * Reads the device recorded in the file's lease cell and returns it only if it is a different
     * data device. A null or empty cell string, or one naming this device, yields null.
     */
    public ConfigHelper findOtherDevice(CapabilityRequest request) {
        String cell = transport.getCellInfo(request.getPrefixedFileId());
        if (cell == null || cell.isEmpty())
            return null;

        ConfigHelper otherDevice = new ConfigHelper(cell,
                DIRTYPES$ServiceOrDeviceType.DATA_DEVICE);
        if (device.getIdentity().equals(otherDevice)) {
            return null;
        }
        return otherDevice;
    }

    @Override
    public TaskFuture handleFailure(CapabilityRequest request, ResultHandler handler) {
        assert request.getFileId() != null;
        Preconditions.checkArgument(device.getIdentity().equals(request.getTargetDevice()),
                "invalid target device %s for replication stage of device %s", request.getTargetDevice(), device.getIdentity());
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "closed flease cell on file close (f:%s d:%s state:%s)",
                    request.getFileId(), request.getTargetDevice(), request.getOperations().getState());
        }
        // Closing while operations are queued is logged as an error, and the lease cell is removed
        // outright as well as going through the normal close below.
        if (request.queueSize() > 0) {
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                    "closed file with pending operations!!! (f:%s d:%s state:%s)",
                    request.getFileId(), request.getTargetDevice(), request.getOperations().getState());
            transport.removeCell(request.getPrefixedFileId());
        }

        CloseCallback callback = new CloseCallback(this, handler);
        try {
            if (request.setOperations(null, ReplicaConnectionFactory.createUnknown(),
                    callback)) {
                request.setPrimary((ConfigHelper) null);
                request.setOpenType(null);

                fileRegistry.release(request);
            }
        } catch (ErrorResponseException e) {
            assert e.getErrorType() == RPC$ErrorType.RETRY_OTHER_IMMEDIATELY : "Expected concurrent close error, but got " + e;
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "File close hook failed due exception (f:%s d:%s): %s",
                        request.getFileId(), request.getTargetDevice(), e);
            }
        }

        return null;
    }

    @Override
    public TaskFuture handleSuccess(CapabilityRequest request, ResultHandler handler) {
        assert request.getFileId() != null;
        Preconditions.checkArgument(device.getIdentity().equals(request.getTargetDevice()),
                "invalid target device %s for replication stage of device %s", request.getTargetDevice(), device.getIdentity());
        LeaseAcquireListener listener = new LeaseAcquireListener(this, handler);
        try {
            if (request.setOperations(null, stateFactory.createFailed(
                    replicaDeletedError), listener)) {
                request.setPrimary((ConfigHelper) null);
                request.setOpenType(null);
                if (Logging.isDebug()) {
                    Logging.logMessage(Logging.LEVEL_DEBUG, this,
                            "closed flease cell on delete (f:%s d:%s state:%s)",
                            request.getFileId(), request.getTargetDevice(), request.getOperations().getState());
                }
                fileRegistry.release(request);
            }
        } catch (ErrorResponseException e) {
            assert e.getErrorType() == RPC$ErrorType.RETRY_OTHER_IMMEDIATELY : "Expected concurrent close error, but got " + e;
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "File delete hook failed due exception (f:%s d:%s): %s",
                        request.getFileId(), request.getTargetDevice(), e);
            }
        }
        return null;
    }

    @Override
    public void handleGrant(CapabilityRequest request, List replicas) {
        Preconditions.checkArgument(device.getIdentity().equals(request.getTargetDevice()),
                "invalid target device %s for replication stage of device %s", request.getTargetDevice(), device.getIdentity());
        ReplicaSyncTask task;
        FileLocation location = request.getLocation(false);
        if (location == null) {
            return;
        } 
        task = new ReplicaSyncTask(this, request.getFileId(),
                new FileLocationRef(location), request, replicas, location);
        executor.schedule(task);
    }

    public void handleOperationFailure(CapabilityRequest request,
            long replicaSetVersion, RPC$RPCHeader$ErrorResponse error,
            ReplicaConnection replicaHandler, OperationContext ctx) {
        failOperation(request, replicaSetVersion, error, false, replicaHandler,
                ctx);
    }

    /**
     * Drives one request until it runs, is handed off or fails. A pass returns the
     * device-unavailable error, NO_REPLICAS_ERROR when the replica list is gone, or the error from
     * an ErrorResponseException. A failed file is first restarted as unknown. An unknown file
     * opens as primary when it has no primary or an outdated one, and as backup otherwise. The
     * loop repeats only when an open lost a state race. Any state that is neither unknown nor
     * ready returns null with no action.
     */
    public RPC$RPCHeader$ErrorResponse executeOrOpen(CapabilityRequest request,
                                                 OperationContext ctx) {
        for (;;) {
            boolean retry = false;
            {
                RPC$RPCHeader$ErrorResponse err = device.getUnavailableError();
                if (err != null) {
                    return err;
                }

                List replicas = request.getReplicas();
                if (replicas == null) {
                    return ReplicaConnection.NO_REPLICAS_ERROR;
                }

                try {
                    // restartIfFailed guarantees the state is not FAILED here, which the assertion
                    // below relies on.
                    ReplicaConnection handler = restartIfFailed(request, request.getOperations());
                    FileState state = handler.getState();
                    assert state != FileState.FAILED;
                    if (state == FileState.UNKNOWN) {
                        if (request.getPrimary() == null
                                || request.isPrimaryOutdated()) {
                            retry = tryOpenOrFastPath(request, state, replicas, fastFleaseOpenEnabled.get(), ctx);
                        } else {
                            retry = !openAsBackup(request, state, ctx);
                        }
                    } else if (handler.isReady()) {
                        assert !retry;
                        assert state == FileState.PRIMARY || state == FileState.BACKUP;
                        // Operations run inline only on the stage thread; any other caller
                        // schedules a ReplicaRefreshTask instead.
                        if (ctx.isStageThread()) {
                            executeOperations(request, handler, ctx);
                        } else {
                            scheduleOperations(request);
                        }
                    }
                } catch (ErrorResponseException e) {
                    return e.getErrorResponse();
                }
            }
            if (!retry) {
                return null;
            }
        }
    }

    /**
     * Counts the attempt, then picks a path. The fast path needs the constant enabled, no other
     * replicas and a lease already known for the cell; it marks the request FAST_TYPE and becomes
     * primary at once. Otherwise the file moves to opening with a ReplicaListCallback. Returns
     * true only when that transition loses a race; then the open type is cleared and the caller
     * retries.
     */
    private boolean tryOpenOrFastPath(CapabilityRequest request,
            FileState state, List replicas, boolean enableFastPath, OperationContext ctx)
            throws ErrorResponseException {
        assert state == FileState.BACKUP
                || state == FileState.UNKNOWN;
        assert !enableFastPath || state == FileState.UNKNOWN;

        leaseOpenCellMetric.increment();
        request.recordOpenAttempt();
        Lease cellValue = null;
        if (fastFleaseOpenEnabled.get() && replicas.isEmpty()
                && (cellValue = transport.lookupCell(request
                        .getPrefixedFileId())) != null) {
            request.setOpenType(FAST_TYPE);
            openFastPath(request, cellValue, state, ctx);
        } else {
            // regular path
            if (!tryOpenPrimary(request, state, replicas)) {
                request.setOpenType(null);
                return true; // retry == true
            }
        }

        return false; // retry == false
    }


    /**
     * Runs queued operations for a ready connection. A closed request, a connection that is not
     * ready or a missing location end the call without effect. An unavailable device rejects every
     * queued operation with its error. Example: with 5 queued and the default limit of 2, two
     * operations are prepared against the connection and run, the location is closed, and a
     * refresh task is scheduled for the rest. If the queue empties within the limit, the return
     * inside try still closes the location but schedules no refresh.
     */
    public void executeOperations(CapabilityRequest request,
            ReplicaConnection connection, OperationContext ctx) {
        if (request.isClosed()) {
            return;
        }

        RPC$RPCHeader$ErrorResponse err = device.getUnavailableError();
        if (err != null) {
            request.rejectOperations(ReplicationStage.NO_REPLICA_SET_VERSION, err, ctx);
            return;
        }

        if (!connection.isReady()) {
            assert connection.getState() != FileState.FAILED;
            return;
        }

        // getLocation(false) yields null once the file handle is closed. A location taken here
        // must be closed in the finally block.
        FileLocation loc = request.getLocation(false);
        if (loc == null) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "file handle has been closed (fid:%s, d:%s)",
                    request.getFileId(), request.getTargetDevice());
            return;
        }
        try {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "maybeExecuteOperation (f:%s, state:%s)",
                        request.getFileId(), connection.getState());
            }

            for (int i = 0; i < fileOperationDequeueLimit.get(); i++) {
                ReplicationOperation op = request.dequeue();
                if (op == null)
                    return;

                if (Logging.isDebug()) {
                    Logging.logMessage(Logging.LEVEL_DEBUG, this,
                            "execute operation (f:%s, state:%s)",
                            request.getFileId(), connection.getState());
                }

                op.prepare(connection, ctx);
                op.run();
            }
        } finally {
            loc.close();
        }
        scheduleOperations(request);
    }

    /**
     * Queues a ReplicaRefreshTask for the request on the stage executor unless the request is
     * already closed.
     */
    public void scheduleOperations(CapabilityRequest request) {
        if (request.isClosed()) {
            return;
        }

        ReplicaRefreshTask task = new ReplicaRefreshTask(this, request.getFileId(),
                request);
        executor.schedule(task);
    }

    /**
     * Makes this device primary without a new lease round, and the known lease must name this
     * device. The PRIMARY connection is installed with a null old state and the assertion expects
     * success; the lease and primary are then recorded, and the connection is reset against the
     * open location. The replica set version is captured before the reset and given to
     * FastOpenResetCallback, which a StoreClosingCallback wraps for the location.
     */
    private void openFastPath(
            CapabilityRequest request,
            Lease lease, FileState oldState, OperationContext ctx) throws ErrorResponseException {

        assert lease.getHolder() != null
                && lease.getHolder().equals(device.getIdentity().toString())
                : lease;
        // Directly set the primary
        ReplicaConnection primary = stateFactory.create(
                FileState.PRIMARY);
        boolean ret = request.setOperations(null, primary);
        assert ret;
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
                "fast open set primary (f:%s primary:%s, state:%s->%s)",
                request.getFileId(), request.getTargetDevice(), oldState,
                FileState.PRIMARY);
        request.setLease(lease);
        request.setPrimary(request.getTargetDevice());
        ExecutionContext.traceCurrent("reSt:statusChg:doReset");

        FileLocation loc = request.getLocation(false);
        assert loc != null : "File must not be closed: " + request;
        final long replicaSetVersion = request.getReplicaSetVersion();
        primary.reset(loc, new StoreClosingCallback(loc,
                new FastOpenResetCallback(this, request, primary,
                        replicaSetVersion)), ctx);
    }

    /**
     * Moves the file to the opening state from oldState. The ReplicaListCallback then sends
     * messages for the cell to the given replicas. Returns false if the state changed in the
     * meantime.
     */
    private boolean tryOpenPrimary(CapabilityRequest request,
            FileState oldState, final List replicaList)
            throws ErrorResponseException {
        ReplicaListCallback callback = new ReplicaListCallback(
                this, replicaList);
        if (!request.setOperations(oldState,
                ReplicaConnectionFactory.createOpening(), callback)) {
            return false;
        }

        return true;
    }

    /**
     * Sets the backup state and resets the backup handler.
     * @return false if the state could not be changed.
     */
    public boolean openAsBackup(CapabilityRequest request,
            FileState oldState, OperationContext ctx) throws ErrorResponseException {
        ReplicaConnection handler = stateFactory.create(FileState.BACKUP);
        if (!request.setOperations(oldState, handler)) {
            return false;
        }

        // The location is taken only after the swap succeeds, and it goes to a
        // StoreClosingCallback along with the reset.
        FileLocation loc = request.getLocation(false);
        assert loc != null : "File must not be closed: " + request;
        handler.reset(loc, new StoreClosingCallback(loc), ctx);
        return true;
    }

    /**
     * Keeps trying to replace a FAILED connection with a fresh unknown one. A failed swap means
     * another thread changed the state, so the current connection is read again. The loop ends
     * after a successful swap or once the connection read back is no longer failed, and that
     * connection is returned.
     */
    private static ReplicaConnection restartIfFailed(CapabilityRequest request,
            ReplicaConnection connection) throws ErrorResponseException {
        while (connection.getState() == FileState.FAILED) {
            ReplicaConnection unknownConnection = ReplicaConnectionFactory.createUnknown();
            if (request.setOperations(FileState.FAILED,
                    unknownConnection)) {
                ExecutionContext.traceCurrent("ReplSt:restart");
                if (Logging.isDebug()) {
                    Logging.logMessage(Logging.LEVEL_DEBUG, request,
                            "File restart after failure (f:%s)",
                            request.getFileId());
                }
                connection = unknownConnection;
                break;
            } else {
                connection = request.getOperations();
            }
        }
        return connection;
    }

    @Override
    public void onResult(ByteString key, Lease lease) {
        final ByteString fileId = CapabilityRequest.extractFileId(key);
        String fidStr = fileId.toStringUtf8();
        executor.schedule(new LeaseAcquiredTask(this, fidStr, key, fileId,
                fidStr, lease));
        ExecutionContext.traceCurrent("reSt:statusChg:done");
    }

    @Override
    public void onFailure(final ByteString key, final FailureReason reason) {
        ByteString fileId = CapabilityRequest.extractFileId(key);
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "lease failed (cell:%s, reason:%s)", key.toStringUtf8(),
                    reason);
        }

        leaseFailureMetric.increment();
        String fid = fileId.toStringUtf8();
        executor.schedule(new LeaseFailedTask(this, fid, key, fileId, reason));
    }

    /**
     * Polls in steps of a tenth of the deadline; for example, 1000 ms gives waits of up to 100 ms.
     * Throws InterruptedException if tasks remain at the end. A deadline below 10 ms polls in
     * steps of 1 ms.
     */
    public synchronized void waitForIdle(int deadlineInMs)
            throws InterruptedException {
        final int incrementInMs = Math.max(1, deadlineInMs / 10);
        long endTime = System.currentTimeMillis() + deadlineInMs;
        while (executor.hasPendingTasks() && System.currentTimeMillis() < endTime) {
            wait(incrementInMs);
        }

        if (executor.hasPendingTasks()) {
            throw new InterruptedException();
        }
    }

    void injectTestFailure(CapabilityRequest request) {
        executor.schedule(new TestErrorTask(this, request.getFileId(), request));
    }

    /**
     * Quorum errors other than MAJORITY_INACCESSIBLE become RETRY_OTHER_IMMEDIATELY and return the
     * lease; other errors give up. Falls back to error.getErrorResponse() when no response is computed. Does
     * nothing when the device is not running.
     */
    private void failWithQuorumError(final CapabilityRequest request, long replicaListVersion, QuorumError error,
            final ReplicaConnection replicaHandler, OperationContext ctx) {
        if (!device.isRunning())
            return;

        RPC$RPCHeader$ErrorResponse errorResponse = computeFailureResponse(request, error, replicaHandler);
        if (errorResponse == null)
            errorResponse = error.getErrorResponse();

        // Example: computeFailureResponse maps a quorum error of OBJECT_VERSION_MISMATCH to
        // RETRY_OTHER_IMMEDIATELY. So retry is true, the message is wrapped again and the lease is
        // returned. A MAJORITY_INACCESSIBLE response keeps retry false.
        boolean retry = error.hasQuorumError()
                && errorResponse.getErrorType() != RPC$ErrorType.MAJORITY_INACCESSIBLE;
        if (retry) {
            errorResponse = RpcChecks.getErrorResponse(
                    RPC$ErrorType.RETRY_OTHER_IMMEDIATELY,
                    errorResponse.getErrorMessage());
        }

        failReplicatedFile(request, replicaListVersion, replicaHandler, errorResponse, retry,
                error, ctx);
    }


    /**
     * Returns the error to report to the caller. When computeFailureResponse finds no reason to
     * fail the file, the file is left alone and the original error is returned. Otherwise the file
     * is failed, and the lease is returned only if DEVICE_FULL appears among the errors.
     */
    public RPC$RPCHeader$ErrorResponse handleOperationError(
            CapabilityRequest request, long replicaSetVersion,
            QuorumError error,
            ReplicaConnection replicaHandler, OperationContext ctx) {
        // first check if device has been set unavailable
        RPC$RPCHeader$ErrorResponse err = device.getUnavailableError();
        if (err != null) {
            return err;
        }

        RPC$RPCHeader$ErrorResponse errorResponse = computeFailureResponse(request,
                error, replicaHandler);
        if (errorResponse == null) {
            return error.getErrorResponse();
        }

        failReplicatedFile(request, replicaSetVersion, replicaHandler,
                errorResponse, error.hasErrorType(
                RPC$ErrorType.DEVICE_FULL), null, ctx);
        return errorResponse;
    }    

    private final static Set<RPC$ErrorType> replicaSetOutdatedErrors = Collections.unmodifiableSet(EnumSet.of(RPC$ErrorType.REPLICA_SET_OUTDATED));
    private final static Set<RPC$ErrorType> retryErrors = Collections.unmodifiableSet(EnumSet.of(RPC$ErrorType.RETRY_OTHER_IMMEDIATELY));

    
    /**
     * Decides which error, if any, should fail the file, checking in order. An already failed
     * connection reports its own error, and any REPLICA_SET_OUTDATED comes next. A RETRY or
     * RETRY_OTHER_IMMEDIATELY quorum error is returned as is, while ERRNO, checksum and version
     * mismatch quorum errors are rewritten. A missing replica list means this device was removed,
     * and too many failed or inaccessible devices give MAJORITY_INACCESSIBLE. Otherwise the
     * rewritten quorum error, or any RETRY_OTHER_IMMEDIATELY, is returned; null means no failure.
     */
    private RPC$RPCHeader$ErrorResponse computeFailureResponse(
            final CapabilityRequest request, QuorumError error,
            final ReplicaConnection replicaHandler) {
        if (replicaHandler.getState() == FileState.FAILED) {
            assert replicaHandler instanceof FailedReplicaHandler;
            return replicaHandler.getError();
        }

        RPC$RPCHeader$ErrorResponse errorResponse = error
                .findError(replicaSetOutdatedErrors);
        if (errorResponse != null) {
            return errorResponse;
        }
        if (error.hasQuorumError()) {
            if (error.getQuorumError().getErrorType() == RPC$ErrorType.RETRY || 
                    error.getQuorumError().getErrorType() == RPC$ErrorType.RETRY_OTHER_IMMEDIATELY) {
                return error.getQuorumError();
            }
            errorResponse = error.getQuorumError();
            if (errorResponse.getErrorType() == RPC$ErrorType.ERRNO) {
                errorResponse = RpcChecks.error(
                        errorResponse.getErrorMessage());
            } else if (errorResponse.getErrorType() == RPC$ErrorType.OBJECT_CHECKSUM_MISMATCH) {
                errorResponse = RpcChecks.getErrorResponse(
                        RPC$ErrorType.NETWORK_ERROR,
                        errorResponse.getErrorMessage());
            } else if (errorResponse.getErrorType() == RPC$ErrorType.OBJECT_VERSION_MISMATCH) {
                errorResponse = RpcChecks.getErrorResponse(
                        RPC$ErrorType.RETRY_OTHER_IMMEDIATELY,
                        errorResponse.getErrorMessage());
            }
        }

        List replicas = request.getReplicas();
        if (replicas == null) {
            return RpcChecks.getErrorResponse(
                    RPC$ErrorType.REPLICA_SET_OUTDATED,
                    "Device %s has just been deleted from the replica set of file %s.",
                    request.getTargetDevice(), request.getFileId());
        }

        // The replica list excludes this device, hence the +1. The local device counts as invalid
        // when the error marks it failed or the replica set reports it inaccessible.
        int numReplicas = replicas.size() + 1;
        int invalidDeviceCount = 0;
        int quorumSize = PrimaryReplicaHandler.quorumSize(numReplicas);
        if (error.isLocalDeviceFailed() || replicaSet.isInaccessible(device.getIdentity())) {
            invalidDeviceCount++;
        }
        // The loop variable named device shadows the field; it holds each replica's ConfigHelper.
        for (Iterator iter = replicas.iterator(); iter.hasNext();) {
            ConfigHelper device = (ConfigHelper) iter.next();
            if (!error.isDeviceFailed(device) && !replicaSet.isInaccessible(device)) {
                continue;
            }
            invalidDeviceCount++;
        }
        // Example: with two replicas numReplicas is 3. If quorumSize(3) is 2 and the local device
        // and one replica are invalid, 3 - 2 = 1 is below 2, so the majority error is returned.
        if (numReplicas - invalidDeviceCount < quorumSize) {
            return RpcChecks.getErrorResponse(
                    RPC$ErrorType.MAJORITY_INACCESSIBLE,
                    "A majority of the replica set devices of file %s are inaccessible. (%d/%d q:%d)",
                    request.getFileId(), invalidDeviceCount, numReplicas,
                    quorumSize);
        }

        if (errorResponse == null) {
            errorResponse = error.findError(retryErrors);
        }
        return errorResponse;
    }

    /**
     * Fails the file with an explicit error. It does nothing when the device is not running, when
     * the error is the IGNORED_ERROR instance, or when the file is already failed. A missing
     * replica list forces a REPLICA_SET_OUTDATED error and a retry. With other replicas present, a
     * majority-inaccessible set replaces the error. Otherwise errors outside FAILED_REPLICA_ERRORS
     * are wrapped as a generic replicated-file error, except that a checksum or version mismatch
     * passes through when retry is set. With no other replicas the error is unchanged.
     */
    public void failOperation(final CapabilityRequest request,
            long replicaSetVersion,
            RPC$RPCHeader$ErrorResponse error, boolean retry,
            final ReplicaConnection replicaHandler, OperationContext ctx) {
        if (!device.isRunning())
            return;

        if (error == ReplicaConnection.IGNORED_ERROR) {
            return;
        }

        if (replicaHandler.getState() == FileState.FAILED) {
            // File has already been put into failed state.
            return;
        }

        final List replicas = request.getReplicas();
        if (replicas == null) {
            if (error.getErrorType() != RPC$ErrorType.REPLICA_SET_OUTDATED) {
                error = RpcChecks.getErrorResponse(
                        RPC$ErrorType.REPLICA_SET_OUTDATED,
                        "Device %s has just been deleted from the replica set of file %s.",
                        request.getTargetDevice(), request.getFileId());
            }
            failReplicatedFile(request, replicaSetVersion, replicaHandler, error, true,
                    null,
                    ctx);
            return;
        }

        // True when the replica list has at least one other device.
        final boolean singleFileReplica = !replicas.isEmpty();
        if (singleFileReplica && replicaSet.isMajorityInaccessible(PrimaryReplicaHandler.quorumSize(replicas.size() + 1),
                replicas)) {
            error = majorityInaccessibleError;
        } else if (singleFileReplica
                && (!QuorumError.FAILED_REPLICA_ERRORS
                        .contains(error.getErrorType()) && (!retry || (error
                        .getErrorType() != RPC$ErrorType.OBJECT_CHECKSUM_MISMATCH && 
                                error.getErrorType() != RPC$ErrorType.OBJECT_VERSION_MISMATCH)))) {
            error = RpcChecks.error(
                    "replicated file failed: "
                            + error.getErrorMessage());
        }
        failReplicatedFile(request, replicaSetVersion, replicaHandler, error, retry, null,
                ctx);
    }

    /**
     * Common end of every failure path. The swap from the connection's current state to a failed
     * connection must succeed; if it loses a race or throws, another thread has moved the file and
     * nothing more is done. Only after a successful swap is the failure counted and logged. Then
     * the primary is cleared, the registry entry released, and every queued operation failed with
     * the error and the optional original quorum error.
     */
    private void failReplicatedFile(final CapabilityRequest request, long replicaListVersion,
            final ReplicaConnection replicaHandler,
            RPC$RPCHeader$ErrorResponse error, boolean retry, QuorumError originalError, OperationContext ctx) {
        try {
            // With retry, primaryOpenCallback sets the cell flag to true; otherwise openCallback
            // sets it to false.
            final FileAction callback = retry ? primaryOpenCallback
                    : openCallback;
            if (!request.setOperations(replicaHandler.getState(),
                    stateFactory.createFailed(error), callback)) {
                return;
            }
        } catch (ErrorResponseException e) {
            return;
        }
        failureMetric.increment();
        

        Logging.logMessage(Logging.LEVEL_INFO, this,
                "(d:%s) Replicated file failed, %s lease and cancelling pending operations; "
                        + "the file will be reopenend as needed (f:%s, state:%s): %s/%s",
                request.getTargetDevice(), retry ? "returning" : "giving up",
                request.getFileId(),
                replicaHandler.getState(),
                error.getErrorType(), error.getErrorMessage());

        request.setPrimary((ConfigHelper) null);
        fileRegistry.release(request);
        request.failOperations(replicaListVersion, error, originalError, ctx);
    }
}
