/*
 * Implements the backup side of a replica connection. Requests that belong to a primary (client
 * writes, reads, truncates, state queries, freezes, commits) fail at once with
 * PRIMARY_NOT_ALLOWED, and getEpochState throws. Requests pushed to this backup (writes, repairs,
 * list and commit operations, flags, resets, EC commit-id updates) go to the ReplicationRpcs
 * storage, each with a fresh callback object built from this instance and the request's arguments.
 * Object loads go through the ObjectLoader with an ObjectVersionRef, in background mode when the
 * current execution priority is negative. The volatile closed and stopped flags decide isReady;
 * closed also makes the forwarding of writes, repairs and EC commit updates throw
 * IllegalStateException.
 */
package com.peldavik.data.replication2;

import com.google.common.base.Preconditions;
import com.google.protobuf.TextFormat;
import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.capability.FileLocationRef;
import com.peldavik.data.ondisk.BlockWriteData;
import com.peldavik.data.ondisk.loader.LoadCallback;
import com.peldavik.data.ondisk.StorageService;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.data.ec.ReplicationRpcs;
import com.peldavik.data.objectloader.ObjectLoader;
import com.peldavik.data.objectloader.ObjectVersionRef;
import com.peldavik.data.objectloader.ReplicationMode;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability$Mode;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICE$ReadEcOptions;
import com.peldavik.proto.STORAGESERVICE$WriteRequest$TruncateParameter;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupInitializationState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicaState;
import com.peldavik.rpc.RpcChecks;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

class BackupOperation implements ReplicaConnection {
    
    /**
     * Started by rejectBackupRepair when its valid list is non-empty; the timer is then handed to
     * BackupRepairCallback.
     */
    private static final LatencyMetric TRUNCATE_LATENCY =
        new LatencyMetric("/osd/backup/truncate", "total latency of backup truncate operations",
                          LatencyMetric.UNIT);
    /**
     * Started for every forwarded write and for repairs whose valid list is empty; the running
     * timer travels with the callback chain.
     */
    private static final LatencyMetric WRITE_LATENCY =
        new LatencyMetric("/osd/backup/write", "total latency of backup write operations",
                          LatencyMetric.UNIT);
    /**
     * Incremented only in handleReplicaError, for an OBJECT_VERSION_MISMATCH on a capability whose
     * replica list is not null.
     */
    private static final Counter2 VERSION_MISMATCH_COUNTER =
        new Counter2("/osd/backup/version_mismatch", Metrics$MetricDescription$Unit.NO_UNIT,
                "number of failed requests due to object version mismatches");
    /**
     * Incremented once per resetWithReplicaVersion call, the early exit for an empty state
     * included.
     */
    private static final Counter2 RESET_COUNTER =
        new Counter2("/osd/backup/reset_count", Metrics$MetricDescription$Unit.NO_UNIT,
                          "number of reset operations");

    /**
     * Answer of each primary-only entry point; its error type is RETRY_OTHER_IMMEDIATELY rather
     * than a plain error.
     */
    private static final RPC$RPCHeader$ErrorResponse PRIMARY_NOT_ALLOWED = RpcChecks.getErrorResponse(
    		RPC$ErrorType.RETRY_OTHER_IMMEDIATELY, "Primary operation not allowed on backup.");

    /**
     * Sent by getReplicaStateLocal when the capability's replica list is null. Its
     * REPLICA_SET_OUTDATED type places it in UNAVAILABLE_ERRORS.
     */
    static final RPC$RPCHeader$ErrorResponse BACKUP_DELETED = RpcChecks.getErrorResponse(
    		RPC$ErrorType.REPLICA_SET_OUTDATED, "Backup replica has just been deleted from the set.");
    
    /**
     * Same REPLICA_SET_OUTDATED type as BACKUP_DELETED, so it also falls in UNAVAILABLE_ERRORS.
     */
    static final RPC$RPCHeader$ErrorResponse BACKUP_LAST_REPLICA = RpcChecks.getErrorResponse(
    		RPC$ErrorType.REPLICA_SET_OUTDATED, "Backup replica has just became the last remaining replica of the set.");

    /**
     * Built with RpcChecks.error instead of getErrorResponse, so no error type is chosen here.
     */
    static final RPC$RPCHeader$ErrorResponse TRUNCATE_LOG_OUTDATED = RpcChecks.error(
    		"Truncate log still outdated after successful replay. Please contact Acme support.");

    /**
     * MAJORITY_INACCESSIBLE, the other member of UNAVAILABLE_ERRORS.
     */
    static final RPC$RPCHeader$ErrorResponse NO_OTHER_REPLICA = RpcChecks.getErrorResponse(
    		RPC$ErrorType.MAJORITY_INACCESSIBLE, "No other replica accessible.");
    
    /**
     * Used for object loads only: loadObject and the version-mismatch reload in
     * handleReplicaError.
     */
    final ObjectLoader fileStore;
    /**
     * Target of every request this backup forwards.
     */
    final ReplicationRpcs storage;

    /**
     * Checked by Preconditions.checkState in rejectBackupWrite, rejectBackupRepair and
     * rejectBackupObject, and by isReady.
     */
    volatile boolean closed;
    /**
     * Set by stop() and never cleared here, so once stopped, isReady stays false.
     */
    volatile boolean stopped;

    /**
     * The storage argument comes first and the loader second; swapping them does not compile, as
     * the types differ.
     */
    BackupOperation(ReplicationRpcs state, ObjectLoader mgr) {
        this.storage = state;
        this.fileStore = mgr;
    }

    @Override
    public FileState getType() {
        return FileState.BACKUP;
    }

    @Override
    public void loadState(FileLocation fileInfo, Responder responder, 
            OperationContext ctx) {

        // Guard keeps the capability lookups and message formatting off the path when debug
        // logging is off.
        if(Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "Backup:Start init (f:%s d:%s)",
                    fileInfo.getCapability().getFileId(),
                    fileInfo.getCapability().getUuid());
        }

        // Try-with-resources closes the handle once it is unlocked; a backup keeps no lock on the
        // file after its state is loaded.
        try(final FileHandle handle = fileInfo.getCapability().getFileHandle()) {
            handle.setLocked(false);
        }

        // Success carries no payload.
        responder.send(null, ctx);
    }

    @Override
    public void rejectBackupInit(FileLocation fileInfo,
            STORAGESERVICEREPLICATION$BackupInitializationState state,
            ResponseHandler responder, OperationContext ctx) {
        // Locks from the init state are applied locally before the state is forwarded, so the
        // local lock table already holds them when storage.initBackup runs.
        if (state.hasLocks()) {
            fileInfo.getCapability().getLocks().applyLocks(state.getLocks());
        }

        storage.initBackup(fileInfo.getCapability(), state, responder, ctx);
    }
    
    @Override
    public boolean isReady() {
        // True only while neither stop() has run nor closed is set.
        return !stopped && !closed;
    }

    /** The objects a reset lists as missing, loaded from the other replicas, are written as they are. */
    @Override
    public void onObjectLoaded(FileLocation location, BlockWriteData writeData, long objectCommitId,
            LoadCallback callback) {
        callback.proceed();
    }
    
    @Override
    public void write(FileLocation fileInfo, long objectNumber, boolean setSparse,
            boolean setAttributes, boolean historical, boolean noData, List segments,
            ReusableBuffer dataBuffer, EcOptions eco,
            GlobalTypes$OSDWriteResponse writeResponse,
            STORAGESERVICE$WriteRequest$TruncateParameter truncate, Responder responder,
            OperationContext ctx) {
        
        // Client writes are primary-only; a backup takes writes through rejectBackupWrite.
        responder.fail(PRIMARY_NOT_ALLOWED, ctx);
    }
    
    @Override
    public void rejectBackupWrite(FileLocation fileInfo, BlockWriteData data,
            long oldObjectVersion, long length, long maxObjectSize, boolean setAttributes,
            boolean historical, boolean noData, ReusableBuffer dataBuffer, EcOptions eco, int flags,
            ResponseHandler responder, OperationContext ctx) {
    
        // The assertion holds only with assertions enabled: data must come with a buffer unless
        // noData is set. The state check below runs always.
        assert dataBuffer != null || noData;
        Preconditions.checkState(!closed);
    	// Started before forwarding, so the measured latency covers the remote round trip and the
    	// callback work.
    	LatencyTimer timer = WRITE_LATENCY.start();
    	BackupWriteResultCallback callback = new BackupWriteResultCallback(this, fileInfo,
				responder, timer, data, oldObjectVersion, setAttributes,
				historical, noData, maxObjectSize, dataBuffer, eco, flags, length);
    	
		// The callback holds every argument a second time, so it can continue with them once the
		// forward answers.
		storage.forwardWrite(fileInfo.getCapability(), data, oldObjectVersion, setAttributes,
				historical, noData, flags, length, maxObjectSize, dataBuffer, eco,
				callback, ctx);
    }

    @Override
    public void rejectBackupRepair(FileLocation fileInfo, long offset, long length,
            long maxObjectSize, List valid, BlockWriteData zeroBlock,
            ReusableBuffer dataBuffer, EcOptions eco, int flags,
            ResponseHandler responder, OperationContext ctx) {
    
        // A repair always needs a data buffer, unlike a write with noData.
        assert dataBuffer != null;
        Preconditions.checkState(!closed);
    	// The list of valid ranges picks the metric: empty means the repair is timed as a write,
    	// e.g. zero entries gives WRITE_LATENCY, while two entries give TRUNCATE_LATENCY.
    	LatencyTimer timer = valid.isEmpty() ? WRITE_LATENCY.start() : TRUNCATE_LATENCY.start();
    	BackupRepairCallback callback = new BackupRepairCallback(this, timer, responder,
    			fileInfo, zeroBlock);
    	
		storage.repairBackup(fileInfo.getCapability(), offset, length, maxObjectSize, valid,
				zeroBlock, dataBuffer, eco, flags, callback, ctx);
    }
    
    /**
     * Applies a write by first loading the object at oldObjectVersion; ObjectWriteCallback runs
     * after the load, with BackupReadCallback as its next step and timer::stop as its way to end
     * the timing.
     */
    void doWriteBackup(FileLocation fileInfo, BlockWriteData data,
            long oldObjectVersion, long length, long maxObjectSize, int flags,
            boolean setAttributes, boolean historical, boolean noData,
            ReusableBuffer dataBuffer, EcOptions eco, LatencyTimer timer, 
            ResponseHandler responder) {
        // Answers the original responder once the chained write completes.
        BackupReadCallback readCallback = new BackupReadCallback(this, fileInfo,
				responder, timer, data);
        // The loaded object is at least at the expected version (the other replicas may already
        // hold this write): the write then goes on without a version check, a stale one is dropped.
        ObjectWriteCallback loadCallback = new ObjectWriteCallback(this, fileInfo,
        		data, -1, setAttributes, historical, noData, flags, length,
        		maxObjectSize, dataBuffer, eco, readCallback, timer::stop, responder);
        // Loads at the old version but tells the load handler the new one, e.g. old version 4 and
        // data at version 5 load version 4 with 5 as the target.
        loadObject(fileInfo.getCapability(), data.getObjectNumber(), oldObjectVersion,
        		data.getObjectVersion(), loadCallback);
    }
    
    /**
     * Shared by the write and commit-id paths; callback runs after LoadObjectCallback has checked
     * the loaded object against objectVersion.
     */
    private void loadObject(CapabilityRequest capReq, long objectNumber,
            long loadVersion, long objectVersion, ResponseHandler callback) {
    	// Negative priority means background work, e.g. priority -1 loads in BACKGROUND mode while
    	// 0 or more uses DEFAULT.
    	ReplicationMode mode = 
    			ExecutionContext.currentPriority() < 0 ? ReplicationMode.BACKGROUND : ReplicationMode.DEFAULT;
    	LoadObjectCallback handler = new LoadObjectCallback(this, callback, capReq, objectNumber, objectVersion);
    	// The reference carries loadVersion; objectVersion reaches only the handler.
    	ObjectVersionRef versionRef = new ObjectVersionRef(objectNumber, loadVersion);
		fileStore.loadObjects(capReq, handler, mode, versionRef);
    }

    @Override
    public void rejectBackupOp(FileLocation fileInfo, ResponseHandler responder,
            OperationContext ctx) {
        // Generic backup operations are served by a primary only.
        responder.fail(PRIMARY_NOT_ALLOWED, ctx);
    }
    
    @Override
    public void refreshBackup(FileLocation fileInfo, ResponseHandler responder,
            OperationContext ctx) {
        // Always forwards the flag as false; RefreshBackupCallback receives the outcome before the
        // responder does.
        storage.forwardBackupFlag(fileInfo.getCapability(), false,
                new RefreshBackupCallback(this, fileInfo, responder), ctx);
    }
    
    /**
     * Error types that mark the replica set as unusable; unmodifiable EnumSets, so callers can
     * test membership but not change them.
     */
    final static Set UNAVAILABLE_ERRORS = Collections.unmodifiableSet(EnumSet.of(
            RPC$ErrorType.MAJORITY_INACCESSIBLE, RPC$ErrorType.REPLICA_SET_OUTDATED));
    /**
     * Error types after which the request may be sent again or elsewhere.
     */
    final static Set RETRY_ERRORS = Collections.unmodifiableSet(EnumSet.of(
            RPC$ErrorType.RETRY, RPC$ErrorType.RETRY_OTHER_IMMEDIATELY,
            RPC$ErrorType.REDIRECT));
    /**
     * Error type for a target replica that does not exist.
     */
    final static Set NOT_EXIST_ERRORS = Collections.unmodifiableSet(EnumSet.of(
            RPC$ErrorType.RPC_TARGET_DOES_NOT_EXIST));

    /**
     * Null replicas fail with BACKUP_DELETED; an empty list answers success at once, as there is
     * no other replica to ask; otherwise the state request goes to all listed replicas.
     */
    private void getReplicaStateLocal(FileLocation fileInfo, STORAGESERVICEREPLICATION$ReplicaState state,
            ResponseHandler responder, OperationContext ctx) {
        // Read before the remote call, so ReplicaStateCallback gets the set version as it stood
        // when the request began.
        long replicaSetVersion = fileInfo.getCapability().getReplicaSetVersion();
        List replicas = fileInfo.getCapability().getReplicas();
        if (replicas == null) {
            responder.fail(BACKUP_DELETED, ctx);
            return;
        }
        else if (replicas.isEmpty()) {
            responder.send(null, ctx);
            return;
        }

        ReplicaStateCallback callback = new ReplicaStateCallback(this, fileInfo,
				responder, replicaSetVersion, state);
        storage.getReplicaState(fileInfo.getCapability(), replicas, state,
        		callback, ctx);
    }

    /**
     * Resets against the capability's current replica-set version.
     */
    @Override
    public void forceBackupReset(FileLocation fileInfo, STORAGESERVICEREPLICATION$BackupResetState state,
            ReplicationMode mode, ResponseHandler responder, OperationContext ctx) {
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "local reset (f:%s uuid:%s)",
                               fileInfo.getCapability().getFileId(),
                               fileInfo.getCapability().getUuid());
        }

        long replicaSetVersion = fileInfo.getCapability().getReplicaSetVersion();
        resetWithReplicaVersion(fileInfo, replicaSetVersion, state, mode, responder, ctx);
    }

    /**
     * Empty state only records replicaSetVersion and answers success, with no storage call.
     * Otherwise locks are applied, then the reset is forwarded with ResetCallback, wrapped in
     * BackupResetCallback when the state lists missing objects.
     */
    private void resetWithReplicaVersion(FileLocation fileInfo,
            long replicaSetVersion, STORAGESERVICEREPLICATION$BackupResetState state, ReplicationMode mode,
            ResponseHandler hook, OperationContext ctx) {
        RESET_COUNTER.increment(1.0);

        if (PrimaryReplicaHandler.isEmptyState(state)) {
            // early exit for empty state
            fileInfo.getCapability().setReplicaSetVersion(replicaSetVersion);
            hook.send(null, ctx);
            return;
        }
        
        if (state.hasLocks()) {
            fileInfo.getCapability().getLocks().applyLocks(state.getLocks());
        }
        
        ResponseHandler callback = new ResetCallback(this, fileInfo,
				hook, replicaSetVersion);

        // E.g. a state with three missing objects needs recovery and gets the wrapping callback;
        // with none, ResetCallback receives the result directly.
        boolean requiresRecovery = !state.getMissingObjectsList().isEmpty();

        // reset from missing objects only if recovery is needed
        if (requiresRecovery) {
        	// The inner ResetCallback is passed in, so it runs after BackupResetCallback has dealt
        	// with the missing objects in the given mode.
        	callback = new BackupResetCallback(this, fileInfo, hook, state, 
        			callback, mode);
        }

        storage.resetBackup(fileInfo.getCapability(), state, callback, ctx);
    }
    
    @Override
    public void readObject(FileLocation fileInfo, long objNum, long start, int length,
            boolean lockObject, boolean optionalCommitId, STORAGESERVICE$ReadEcOptions ecOptions,
            GlobalTypes$OSDWriteResponse committedVersion, FILEDATAMODEL$FileAccessCapability$Mode mode,
            ResponseHandler responder, OperationContext ctx) {
    
        // Reads are served only by a primary.
        responder.fail(PRIMARY_NOT_ALLOWED, ctx);
    }

    @Override
    public void truncate(FileLocation fileInfo, long objNum, long length,
    		EcOptions eco, Responder responder, OperationContext ctx) {
        // not allow primary truncation
        responder.fail(PRIMARY_NOT_ALLOWED, ctx);
    }

    @Override
    public void rejectBackupStateChange(FileLocation fileInfo, List blocks,
            EcOptions eco, int flags, ResponseHandler responder, OperationContext ctx) {
        // Without EC options a plain list operation is forwarded; with them, the commit id and the
        // obsolete and restored flags from eco go along with the blocks.
        if (eco == null) {
            storage.forwardListOp(fileInfo.getCapability(), blocks, flags, responder, ctx);
        }
        else {    
            storage.forwardCommitList(fileInfo.getCapability(), blocks, eco.getCommitId(),
                                               eco.isObsoleteCommit(), eco.isAllObjectsRestored(), flags, responder, ctx);
        }
    }

    @Override
    public void rejectBackupList(FileLocation fileInfo, int ecFlags,
            List listRequests, ResponseHandler responder,
            OperationContext ctx) {
        // Unlike rejectBackupStateChange, the responder is wrapped in WriteResponseCallback before
        // the list operation is forwarded.
        storage.forwardListOp(fileInfo.getCapability(), listRequests, ecFlags,
        		new WriteResponseCallback(this, responder), ctx);
    }

    @Override
    public void getReplicaState(FileLocation fileInfo, STORAGESERVICEREPLICATION$ReplicaState state,
            ResponseHandler responder, OperationContext ctx) {
    
        // Replica state is gathered by a primary; a backup answers only through the local path in
        // getReplicaStateLocal.
        responder.fail(PRIMARY_NOT_ALLOWED, ctx);
    }

    @Override
    public void sendBackupInfo(FileLocation fileInfo, ResponseHandler responder,
            OperationContext ctx) {
    
        responder.fail(PRIMARY_NOT_ALLOWED, ctx);
    }

    @Override
    public void setFreezeState(FileLocation fileInfo, boolean freeze,
            ResponseHandler responder, OperationContext ctx) {
        responder.fail(PRIMARY_NOT_ALLOWED, ctx);
    }
    
    @Override
    public void resetAllBackups(FileLocation fileInfo, Collection targetReplicas,
            Responder responder, OperationContext ctx) {
    
        responder.fail(PRIMARY_NOT_ALLOWED, ctx);
    }

    @Override
    public void getTruncateLog(long checksum, ResponseHandler responder, 
            OperationContext ctx) {
    
        responder.fail(PRIMARY_NOT_ALLOWED, ctx);
    }

    @Override
    public void commitModified(FileLocation fileInfo, long firstChangedObjNum,
    		boolean voidChanges, boolean voidAll, List targets, long generation,
    		Responder responder, OperationContext ctx) {
        responder.fail(PRIMARY_NOT_ALLOWED, ctx);        
    }

    @Override
    public void resetFile(FileLocation fileInfo, long replicaVersion,
            Responder responder, OperationContext ctx) {
    
        responder.fail(PRIMARY_NOT_ALLOWED, ctx);
    }

    @Override
    public void freezeFile(FileLocation fileInfo, long replicaVersion,
            Responder responder, OperationContext ctx) {

        responder.fail(PRIMARY_NOT_ALLOWED, ctx);
    }

    @Override
    public void performBackupOp(FileLocation fileInfo, int targetIdx,
            ResponseHandler responder, OperationContext ctx) {
        // Pass-through; targetIdx goes to storage unchanged.
        storage.performBackupOp(fileInfo.getCapability(), targetIdx, responder, ctx);
    }

    @Override
    public void compareObjectCommit(FileLocation fileInfo, long objectNum, long length,
            long maxObjectSize, boolean detail, Responder responder, OperationContext ctx) {
        responder.fail(PRIMARY_NOT_ALLOWED, ctx);
    }

    @Override
    public void rejectBackupObject(FileLocation fallbackFileInfo, long objectNum,
    		long objectVersion, long length, long oldCommitId, long allCommitId,
    		ResponseHandler responder, OperationContext ctx) {
    
        Preconditions.checkState(!closed);
		// Trace marker for the start of the EC commit-id update.
		ExecutionContext.traceCurrent("Backup:bUpdateEcObjectCommitId:start");
		// The handler keeps every argument so the update can carry on once storage answers.
		UpdateEcCallback handler = new UpdateEcCallback(this, fallbackFileInfo, responder,
  			objectNum, objectVersion, oldCommitId, allCommitId, length);
        storage.updateBackupEcObjectCommitId(fallbackFileInfo.getCapability(), objectNum,
					objectVersion, length, oldCommitId, allCommitId, handler, ctx);
    }

    /**
     * Loads the object at commitVersion, expecting objectVersion; CommitIdCallback then does its
     * work and hands on to UpdateCommitIdCallback, which answers responder.
     */
    private void updateBackupCommit(CapabilityRequest capReq, long objectNumber,
            long commitVersion, long allCommitId, long objectVersion,
            long length, ResponseHandler responder) {
        
        UpdateCommitIdCallback callback = new UpdateCommitIdCallback(this, capReq,
        	responder, objectNumber, objectVersion);
        loadObject(capReq, objectNumber, commitVersion, objectVersion, new CommitIdCallback(this, capReq, objectNumber,
				commitVersion, allCommitId, objectVersion, length, callback, responder));
    }

    @Override
    public void rejectBackupFlag(FileLocation fileInfo, long commitId, boolean setWrittenFlag,
            boolean allWritten, int flags, ResponseHandler callback, OperationContext ctx) {

        // Pass-through of commit id and flags to storage.
        storage.setBackupFlag(fileInfo.getCapability(), commitId, setWrittenFlag,
                              allWritten, flags, callback, ctx);
    }

    @Override
    public void listObjectVersions(long objectNumber, ResponseHandler responder,
            OperationContext ctx) {

        responder.fail(PRIMARY_NOT_ALLOWED, ctx);
    }

    @Override
    public EpochCounter getEpochState() {
    	// Throws instead of failing a responder, since this method returns its result directly.
    	throw new IllegalStateException("Primary operation not allowed on backup.");
    }
    
    @Override
    public void stop() {
        // Sets only stopped; closed is left as it is.
        stopped = true;
    }
    
    /**
     * A version mismatch triggers a full reload of the object from the other replicas; any other
     * error except the storage's local error type is logged as a warning.
     */
    private void handleReplicaError(CapabilityRequest capReq, long objectNumber,
            long objectVersion, RPC$RPCHeader$ErrorResponse errResp) {
        if (errResp.getErrorType() == RPC$ErrorType.OBJECT_VERSION_MISMATCH) {
            List replicaList = capReq.getReplicas();
            // No replica list: return without counting or logging.
            if (replicaList == null) {
                return;
            }

            VERSION_MISMATCH_COUNTER.increment(1.0);
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "object version mismatch, load full object (f:%s o#:%d v:%d)",
                        capReq.getFileId(),
                        objectNumber, objectVersion);
            }

            // Empty list means the file has no other replica to load from, so the object is only
            // reported.
            if (replicaList.isEmpty()) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Object o#:%d v:%d unrecoverable for unreplicated file f:%s",
                        objectNumber, objectVersion, capReq.getFileId());
                return;
            }

            // The reload always runs in DEFAULT mode, whatever the current priority, with a
            // FileLocationRef of this location as handler.
            FileLocation fileInfo = capReq.getLocation(true);
            ObjectVersionRef versionRef = new ObjectVersionRef(objectNumber, objectVersion);
            fileStore.loadObjects(capReq, new FileLocationRef(fileInfo),
                    ReplicationMode.DEFAULT, versionRef);
        }
        else if (errResp.getErrorType() != StorageService.localError.getErrorType()) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "local IO error (f:%s o#:%d v:%d): %s",
                    capReq.getFileId(), objectNumber, objectVersion, TextFormat.shortDebugString(errResp));
        }
    }
}
