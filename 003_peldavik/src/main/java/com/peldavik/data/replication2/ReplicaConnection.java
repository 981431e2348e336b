/*
 * Defines the operations a file's replica role must accept and gives every one except isReady a
 * default, so a role overrides only what it supports. Each default that takes a callback ends,
 * directly or through another default, by refusing with INVALID_STATE_ERROR at once on the
 * caller's thread, through that callback type's own failure method. Many defaults forward to
 * another operation, so overriding the end of a chain also serves every name leading to it. reset
 * adapts any QuorumResponseHandler into an ExecutionHandler before handing over to loadState.
 */
package com.peldavik.data.replication2;

import com.peldavik.common.common.ConfigHelper;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.data.objectloader.ReplicationMode;
import com.peldavik.data.ondisk.BlockWriteData;
import com.peldavik.data.ondisk.LogicalSizeMismatchException;
import com.peldavik.data.ondisk.loader.LoadCallback;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability$Mode;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICE$ReadEcOptions;
import com.peldavik.proto.STORAGESERVICE$WriteRequest$TruncateParameter;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupInitializationState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicaState;
import com.peldavik.rpc.RpcChecks;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * The replica role of an open file on a device and the operations it carries out. The roles
 * (pending, waiting for a lease, primary, backup, failed) each implement the operations of their
 * role; every other operation is refused with {@link #INVALID_STATE_ERROR}. The role is
 * {@link #getState()} (which the roles give as their type).
 */
public interface ReplicaConnection {
    /** The operation is not possible in the file's current replica role. */
    RPC$RPCHeader$ErrorResponse INVALID_STATE_ERROR = RpcChecks.getErrorResponse(
            RPC$ErrorType.RETRY_OTHER_IMMEDIATELY, "Operation not possible in the current replica state.");
    /** This device is no longer part of the file's replica set. */
    RPC$RPCHeader$ErrorResponse NO_REPLICAS_ERROR = RpcChecks.getErrorResponse(
            RPC$ErrorType.REPLICA_SET_OUTDATED, "The local replica is not part of the replica set.");
    /** The replica set of the request is older than the file's. */
    RPC$RPCHeader$ErrorResponse replicaSetOutdatedError = RpcChecks.getErrorResponse(
            RPC$ErrorType.REPLICA_SET_OUTDATED, "The replica set is outdated.");
    /** The replicated state of the file was found inconsistent; the file is reopened. */
    RPC$RPCHeader$ErrorResponse stateInvalidError = RpcChecks.getErrorResponse(
            RPC$ErrorType.RETRY_OTHER_IMMEDIATELY, "Replicated file state is invalid.");
    /** An error that needs no handling (e.g. of an operation abandoned on purpose). */
    RPC$RPCHeader$ErrorResponse IGNORED_ERROR = RpcChecks.getErrorResponse(
            RPC$ErrorType.RETRY_OTHER_IMMEDIATELY, "Operation abandoned.");

    /**
     * State chain: getState returns getType, which returns getReplicaType, which is UNKNOWN by
     * default. Overriding getReplicaType changes all three, while overriding getState leaves the
     * other two at their defaults.
     */
    default FileState getState() {
        return getType();
    }

    /**
     * Middle link of the chain: a role that overrides only this makes getState follow it but keeps
     * getReplicaType at UNKNOWN.
     */
    default FileState getType() {
        return getReplicaType();
    }

    /**
     * UNKNOWN is what a role reports when it overrides none of the three state getters.
     */
    default FileState getReplicaType() {
        return FileState.UNKNOWN;
    }

    /** Whether the role accepts operations. */
    boolean isReady();

    /** The role is replaced by another one. */
    default void release() {
        // Replacing a role stops it by default, so cleanup placed in stop runs both on replacement
        // and on a direct stop; an override of release that does not call stop skips that cleanup.
        stop();
    }

    /**
     * No-op by default, so release has no effect unless the role overrides stop or release.
     */
    default void stop() {
    }

    /**
     * close and markStateInvalid are no-ops by default and are separate from stop, so release
     * calls neither of them.
     */
    default void close() {
    }

    default void markStateInvalid() {
    }

    /**
     * Epoch chain: getPrimary returns getEpochCounter, which returns getEpochState, and that is
     * null by default. Callers of any of the three must handle null for a role without an epoch
     * counter.
     */
    default EpochCounter getEpochState() {
        return null;
    }

    default EpochCounter getEpochCounter() {
        return getEpochState();
    }

    /**
     * Returns the EpochCounter of getEpochCounter unless a role overrides it.
     */
    default EpochCounter getPrimary() {
        return getEpochCounter();
    }

    /**
     * Error chain: getError returns getErrorResponse, which defaults to INVALID_STATE_ERROR, so
     * overriding getErrorResponse changes what both return.
     */
    default RPC$RPCHeader$ErrorResponse getErrorResponse() {
        return INVALID_STATE_ERROR;
    }

    /** The error a failed role reports. */
    default RPC$RPCHeader$ErrorResponse getError() {
        return getErrorResponse();
    }

    /** Brings the file into this role: the role loads its state, then answers. */
    default void reset(FileLocation location, QuorumResponseHandler handler, OperationContext ctx) {
        // An ExecutionHandler is used as it is, so its own onSuccess and onFailure overrides
        // apply. Any other handler is wrapped in an anonymous ExecutionHandler whose three outcome
        // methods forward to it.
        ExecutionHandler execution = handler instanceof ExecutionHandler ? (ExecutionHandler) handler
                : new ExecutionHandler() {
                    @Override
                    public void deliver(Object result, OperationContext c) {
                        // Results and errors are forwarded with the context the role supplies to
                        // the wrapper, not the ctx given to reset.
                        handler.send(result, c);
                    }

                    @Override
                    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext c) {
                        handler.sendError(error, c);
                    }

                    @Override
                    public void onFailure(QuorumError errors, OperationContext c) {
                        // A failed quorum is forwarded whole to handler.handle; the wrapper does
                        // not narrow it to one error.
                        handler.handle(errors, c);
                    }
                };
        // The role's work happens in loadState; reset only adapts the callback. A role supports
        // reset by overriding either loadState overload, and the ExecutionHandler one is reached
        // first.
        loadState(location, execution, ctx);
    }

    default void loadState(FileLocation location, ExecutionHandler execution, OperationContext ctx) {
        // The cast makes Java pick the Responder overload, so a role implementing only that
        // overload also serves ExecutionHandler callers. Without the cast this call would resolve
        // to this same method and recurse.
        loadState(location, (Responder) execution, ctx);
    }

    default void loadState(FileLocation location, Responder responder, OperationContext ctx) {
        // End of the loadState chain: the Responder is refused with fail, so a reset on a role
        // without loadState fails immediately.
        responder.fail(INVALID_STATE_ERROR, ctx);
    }

    default void initialize(FileLocation location, ReplicaResponseHandler callback, OperationContext ctx) {
        // ReplicaResponseHandler callbacks are refused through handleErrorResponse rather than
        // sendError; each default uses the failure method of the callback type it receives.
        callback.handleErrorResponse(INVALID_STATE_ERROR, ctx);
    }

    default void applyBlocks(FileLocation fileId, int numRetries, List blocks, com.peldavik.data.ResponseHandler recv, OperationContext context) {
        // The request id is not looked at; the refusal is the same for any id.
        recv.sendError(INVALID_STATE_ERROR, context);
    }

    default void cancelRequest(long requestId, com.peldavik.data.ResponseHandler recv, OperationContext context) {
        recv.sendError(INVALID_STATE_ERROR, context);
    }

    default void changeLayout(FileLocation location, long oldFileLen, long newFileLen, long oldChunkSize, long newChunkSize, long envelopeSize, com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        callback.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void checkRegionSize(FileLocation location, long expectedRegionSize, ReplicaResponseHandler callback, OperationContext ctx) {
        callback.handleErrorResponse(INVALID_STATE_ERROR, ctx);
    }

    default void closeFile(FileLocation location, boolean cookie, com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        callback.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void commitModified(FileLocation location, long commitId, boolean isRepairOverwrite, boolean allObjectsRestored, List<Long> expectedObjectCommitIds, long truncateVersion, ExecutionHandler execution, OperationContext ctx) {
        // The ExecutionHandler receives onFailure, which with the ExecutionHandler default becomes
        // sendError on the same handler.
        execution.onFailure(INVALID_STATE_ERROR, ctx);
    }

    /**
     * Java chooses the overload at compile time by callback type. Responder callers reach this one
     * and are refused with fail, independently of the ExecutionHandler overload, so a role must
     * override each overload it supports.
     */
    default void commitModified(FileLocation fileInfo, long firstChangedObjNum, boolean voidChanges, boolean voidAll, List targets, long generation, Responder responder, OperationContext ctx) {
        responder.fail(INVALID_STATE_ERROR, ctx);
    }

    /**
     * Like commitModified, the two compareObjectCommit overloads differ by callback type and
     * refuse separately.
     */
    default void compareObjectCommit(FileLocation location, long objectNumber, long expectedCommitId, long newCommitId, boolean isRepairOverwrite, ExecutionHandler execution, OperationContext ctx) {
        execution.onFailure(INVALID_STATE_ERROR, ctx);
    }

    default void compareObjectCommit(FileLocation fileInfo, long objectNum, long length, long maxObjectSize, boolean detail, Responder responder, OperationContext ctx) {
        responder.fail(INVALID_STATE_ERROR, ctx);
    }

    default void fetchChunk(FileLocation location, int envelopeSize, com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        callback.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void fetchObjects(FileLocation location, long offset, boolean avoidPlaceholders, boolean chooseBestEffort, List objects, long expectedLowestCommit, ReplicaResponseHandler result, OperationContext ctx) {
        result.handleErrorResponse(INVALID_STATE_ERROR, ctx);
    }

    default void fetchTruncateLog(long minTruncateVersion, com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        // Forwards the minimum version unchanged as getTruncateLog's first argument, so overriding
        // getTruncateLog serves this name as well.
        getTruncateLog(minTruncateVersion, sender, ctx);
    }

    default void fetchUpdates(FileLocation fileId, long participantVersion, long currentVersion, EcOptions ecOptions, ReplicaResponseHandler recv, OperationContext context) {
        recv.handleErrorResponse(INVALID_STATE_ERROR, context);
    }

    default void finishRepair(FileLocation fileId, boolean repair, com.peldavik.data.ResponseHandler recv, OperationContext context) {
        recv.sendError(INVALID_STATE_ERROR, context);
    }

    default void forceBackupReset(FileLocation location, STORAGESERVICEREPLICATION$BackupResetState state, ReplicationMode mode, com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        // Forwards to resetBackup with the same state, mode and callback; it refuses only because
        // resetBackup does by default.
        resetBackup(location, state, mode, sender, ctx);
    }

    /**
     * freezeFile has an ExecutionHandler overload and a Responder overload, and each refuses on
     * its own.
     */
    default void freezeFile(FileLocation location, long expectedCommitId, ExecutionHandler execution, OperationContext ctx) {
        execution.onFailure(INVALID_STATE_ERROR, ctx);
    }

    default void freezeFile(FileLocation fileInfo, long replicaVersion, Responder responder, OperationContext ctx) {
        responder.fail(INVALID_STATE_ERROR, ctx);
    }

    default void getCommitId(FileLocation location, com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        callback.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void getConsistencyGroup(long consistencyGroup, com.peldavik.data.ResponseHandler finalCallback, OperationContext ctx) {
        finalCallback.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void getDataReport(FileLocation location, com.peldavik.data.ResponseHandler callback, OperationContext ctxBase) {
        callback.sendError(INVALID_STATE_ERROR, ctxBase);
    }

    default void getDataReportV3(FileLocation location, com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        callback.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void getReplicaState(FileLocation location, STORAGESERVICEREPLICATION$ReplicaState requestState, com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        // getReplicaState is also the target of applyReplicaState.
        sender.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void getTruncateLog(long checksum, com.peldavik.data.ResponseHandler responder, OperationContext ctx) {
        // End of both the fetchTruncateLog and requestTruncateLog chains; an override here serves
        // all three names.
        responder.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void initializeBackup(FileLocation location, STORAGESERVICEREPLICATION$BackupInitializationState backupState, com.peldavik.data.ResponseHandler finalCallback, OperationContext ctx) {
        // End of the rejectBackupInit and applyBackupInit chains.
        finalCallback.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void initializeBackups(FileLocation location, Collection<ConfigHelper> backups, ExecutionHandler execution, OperationContext ctx) {
        // Also reached through replicateCollection, which forwards here.
        execution.onFailure(INVALID_STATE_ERROR, ctx);
    }

    default void listObjectVersions(long fetchVersionsAfter, com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        // Target of requestObjectVersions.
        sender.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void lockObjectVersions(FileLocation location, int envelopeSize, List toLock, com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        callback.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void lockObjects(FileLocation location, List toLock, EcOptions ecOptions, int envelopeSize, com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        callback.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void onObjectLoaded(FileLocation location, BlockWriteData writeData, long objectCommitId, LoadCallback callback) throws LogicalSizeMismatchException, ErrorResponseException, IOException  {
        // LoadCallback.fail takes no context, unlike the other refusals. The default throws none
        // of the declared checked exceptions, but callers through this interface must still handle
        // them because overrides may throw them.
        callback.fail(INVALID_STATE_ERROR);
    }

    default void performBackupOp(FileLocation fileInfo, int targetIdx, com.peldavik.data.ResponseHandler responder, OperationContext ctx) {
        responder.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void prepareWrite(FileLocation who, long offset, boolean append, boolean sync, List writeDeviceList, long updateSequence_xor_oldStripeVector, ReplicaResponseHandler recv, OperationContext context) {
        recv.handleErrorResponse(INVALID_STATE_ERROR, context);
    }

    default void queryReplicaState(FileLocation location, com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        // Target of requestFileSize.
        sender.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void read(FileLocation location, long offset, long length, int flags, boolean noRecovery, boolean requestUnstable, STORAGESERVICE$ReadEcOptions ecOptions, GlobalTypes$OSDWriteResponse ecContext, FILEDATAMODEL$FileAccessCapability$Mode flocksSpecialWorkAround, com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        callback.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void readObject(FileLocation location, long objectNumber, long offsetInObject, int blockSize, boolean shortCircuit, boolean immediacyFilesystem, STORAGESERVICE$ReadEcOptions ecOption, GlobalTypes$OSDWriteResponse readModeCap, FILEDATAMODEL$FileAccessCapability$Mode mode, com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        sender.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void readRange(FileLocation location, long start, long end, EcOptions ecOptions, ReplicaResponseHandler callback, OperationContext ctx) {
        callback.handleErrorResponse(INVALID_STATE_ERROR, ctx);
    }

    default void readRange(FileLocation fileStringId, long localStartOffset, long localEndOffset, int numRetries, boolean repair, boolean resync, STORAGESERVICE$ReadEcOptions readEcOptions, GlobalTypes$OSDWriteResponse updatedefinitionVoteToRebuild, FILEDATAMODEL$FileAccessCapability$Mode accessMode, com.peldavik.data.ResponseHandler recv, OperationContext context) {
        recv.sendError(INVALID_STATE_ERROR, context);
    }

    default void reconcileVersions(FileLocation fileId, long currentVersion, long participantVersion, long startVersion, long endVersion, long operationNumber, com.peldavik.data.ResponseHandler recv, OperationContext context) {
        recv.sendError(INVALID_STATE_ERROR, context);
    }

    default void recover(FileLocation fileId, int numRetries, com.peldavik.data.ResponseHandler recv, OperationContext context) {
        recv.sendError(INVALID_STATE_ERROR, context);
    }

    default void refreshBackup(FileLocation fileInfo, com.peldavik.data.ResponseHandler responder, OperationContext ctx) {
        // Target of replicateLocal.
        responder.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void rejectBackupFlag(FileLocation location, long currentObjectNumber, boolean setFlag, boolean allowUnfreeze, int primaryEpoch, com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        sender.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void rejectBackupInit(FileLocation location, STORAGESERVICEREPLICATION$BackupInitializationState state, com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        // Forwards to initializeBackup, and applyBackupInit forwards here, so both names follow an
        // initializeBackup override.
        initializeBackup(location, state, sender, ctx);
    }

    default void rejectBackupList(FileLocation location, int primaryEpoch, List modifiedRegions, com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        sender.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void rejectBackupObject(FileLocation location, long currentObjectNumber, long currentObjectVersion, long currentTruncateVersion, long currentCommitId, long primaryEpoch, com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        sender.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void rejectBackupOp(FileLocation fileInfo, com.peldavik.data.ResponseHandler responder, OperationContext ctx) {
        responder.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void rejectBackupOp(FileLocation location, int primaryEpoch, com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        sender.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void rejectBackupRepair(FileLocation location, long objectNumber, long version, long truncateVersion, List modifiedRegions, BlockWriteData responseCapWriteData, ReusableBuffer buffer, EcOptions ecOptions, int primaryEpoch, com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        // The buffer handed in belongs to the callee and is freed before the refusal, so neither
        // the callback nor the caller may use it afterwards.
        BufferPool.free(buffer);
        sender.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void rejectBackupStateChange(FileLocation location, List modifiedRegions, EcOptions ecOptions, int primaryEpoch, com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        sender.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void rejectBackupWrite(FileLocation location, BlockWriteData writeData, long expectedVersion, long truncateVersion, long truncateFileSize, boolean shouldCommit, boolean ccmStyleWrite, boolean transactional, ReusableBuffer buffer, EcOptions ecOptions, int primaryEpoch, com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        sender.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void releaseConsistencyGroup(long consistencyGroup, com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        callback.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void releaseFile(FileLocation fileId, com.peldavik.data.ResponseHandler recv, OperationContext context) {
        recv.sendError(INVALID_STATE_ERROR, context);
    }

    default void removeFile(FileLocation fileId, com.peldavik.data.ResponseHandler recv, OperationContext context) {
        recv.sendError(INVALID_STATE_ERROR, context);
    }

    default void resetAllBackups(FileLocation fileInfo, Collection targetReplicas, Responder responder, OperationContext ctx) {
        responder.fail(INVALID_STATE_ERROR, ctx);
    }

    default void resetBackup(FileLocation location, STORAGESERVICEREPLICATION$BackupResetState resetState, ReplicationMode mode, com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        // End of the forceBackupReset and applyBackupReset chains.
        callback.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void resetFile(FileLocation fileInfo, long replicaVersion, Responder responder, OperationContext ctx) {
        responder.fail(INVALID_STATE_ERROR, ctx);
    }

    default void resize(FileLocation location, long size, ReplicaResponseHandler callback, OperationContext ctx) {
        callback.handleErrorResponse(INVALID_STATE_ERROR, ctx);
    }

    default void scheduleExpiry(long timeToExpireInMs, com.peldavik.data.ResponseHandler recv, OperationContext context) {
        recv.sendError(INVALID_STATE_ERROR, context);
    }

    default void sendBackupInfo(FileLocation location, com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        // Target of forwardTo.
        sender.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void setCurrentVersion(FileLocation fileId, long currentVersion, ReplicaResponseHandler recv, OperationContext context) {
        recv.handleErrorResponse(INVALID_STATE_ERROR, context);
    }

    default void setFreezeState(FileLocation location, boolean freeze, com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        sender.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void setParticipantVersion(FileLocation fileId, long participantVersion, ReplicaResponseHandler recv, OperationContext context) {
        recv.handleErrorResponse(INVALID_STATE_ERROR, context);
    }

    default void setReplicaState(FileLocation fileId, STORAGESERVICEREPLICATION$ReplicaState degradedState, com.peldavik.data.ResponseHandler recv, OperationContext context) {
        recv.sendError(INVALID_STATE_ERROR, context);
    }

    default void syncBlocks(FileLocation fileId, Collection blocksToSync, ReplicaResponseHandler recv, OperationContext context) {
        recv.handleErrorResponse(INVALID_STATE_ERROR, context);
    }

    default void syncFile(FileLocation fileIdString, com.peldavik.data.ResponseHandler recv, OperationContext context) {
        recv.sendError(INVALID_STATE_ERROR, context);
    }

    default void truncate(FileLocation location, long truncateFileSize, long truncateEpoch, EcOptions ecOptions, ExecutionHandler sender, OperationContext ctx) {
        // This truncate overload reports through the ExecutionHandler's onFailure; the Responder
        // overload fails separately with fail.
        sender.onFailure(INVALID_STATE_ERROR, ctx);
    }

    default void truncate(FileLocation fileInfo, long objNum, long length, EcOptions eco, Responder responder, OperationContext ctx) {
        responder.fail(INVALID_STATE_ERROR, ctx);
    }

    default void truncateBlock(FileLocation remark, long localOffset, long truncateInBytes, long prefixReadStart, List blocksToRead, BlockWriteData blockData, ReusableBuffer localBlockReadBuffer, EcOptions ecOptions, int retry, com.peldavik.data.ResponseHandler recv, OperationContext context) {
        // Frees the read buffer before refusing, with the same ownership rule as
        // rejectBackupRepair.
        BufferPool.free(localBlockReadBuffer);
        recv.sendError(INVALID_STATE_ERROR, context);
    }

    default void truncateToEmpty(FileLocation location, long truncateEpoch, ExecutionHandler execution, OperationContext ctx) {
        execution.onFailure(INVALID_STATE_ERROR, ctx);
    }

    default void unlockObjects(FileLocation location, Collection toLock, ReplicaResponseHandler finalCallback, OperationContext ctx) {
        finalCallback.handleErrorResponse(INVALID_STATE_ERROR, ctx);
    }

    default void updateReplicaSetVersion(FileLocation location, com.peldavik.data.ResponseHandler sender, OperationContext ctx) {
        // Target of requestFileVersion.
        sender.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void updateReplicaState(FileLocation location, STORAGESERVICEREPLICATION$ReplicaState replicaState, com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        callback.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void updateVersions(FileLocation fileId, long currentVersion, long participantVersion, long operationNumber_xor_willListUpdateVersion, boolean includeUpdates, ReplicaResponseHandler recv, OperationContext context) {
        recv.handleErrorResponse(INVALID_STATE_ERROR, context);
    }

    default void verifyBlocks(FileLocation fileIdString, List blocksToVerify, EcOptions ecOptions, int numRetries, com.peldavik.data.ResponseHandler recv, OperationContext context) {
        recv.sendError(INVALID_STATE_ERROR, context);
    }

    default void verifyObjects(FileLocation location, long offset, boolean recursive, boolean reverse, int maxNumberOfObjects, com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        callback.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void verifyRange(FileLocation location, long offset, long chunkOffset, long ecLimit, boolean deferVerify, ReplicaResponseHandler callback, OperationContext ctx) {
        callback.handleErrorResponse(INVALID_STATE_ERROR, ctx);
    }

    default void write(FileLocation location, long objectNumber, boolean shouldCommit, boolean ccmStyleWrite, boolean transactional, boolean preserveTimestamps, List blocks, ReusableBuffer buffer, EcOptions ecOptions, GlobalTypes$OSDWriteResponse osdWriteResponseCap, STORAGESERVICE$WriteRequest$TruncateParameter truncateParameter, ExecutionHandler execution, OperationContext ctx) {
        execution.onFailure(INVALID_STATE_ERROR, ctx);
    }

    default void write(FileLocation location, long offset, boolean defer, boolean newVersion, boolean conditional, boolean hasPreUpdate, List eTagsForComparison, ReusableBuffer data, EcOptions ecOptions, GlobalTypes$OSDWriteResponse prealloc, STORAGESERVICE$WriteRequest$TruncateParameter truncate, ReplicaResponseHandler callback, OperationContext ctx) {
        // Freed before the callback runs, so the data is already back in the pool when the handler
        // sees the refusal.
        BufferPool.free(data);
        callback.handleErrorResponse(INVALID_STATE_ERROR, ctx);
    }

    default void write(FileLocation fileInfo, long objectNumber, boolean setSparse, boolean setAttributes, boolean historical, boolean noData, List segments, ReusableBuffer dataBuffer, EcOptions eco, GlobalTypes$OSDWriteResponse writeResponse, STORAGESERVICE$WriteRequest$TruncateParameter truncate, Responder responder, OperationContext ctx) {
        // Same rule for the Responder overload: dataBuffer is released first, then fail is called.
        BufferPool.free(dataBuffer);
        responder.fail(INVALID_STATE_ERROR, ctx);
    }

    default void writeBlock(FileLocation remark, BlockWriteData blockData, long localOffset, long removeBlocks, long checkBlockVersionNumberOrVersion, boolean overwrite, boolean isRepair, boolean ignoreLocalBackupStateNonClean, ReusableBuffer localBlockReadBuffer, EcOptions ecOptions, int retry, com.peldavik.data.ResponseHandler callback, OperationContext context) {
        // The block read buffer is released before the refusal reaches the callback.
        BufferPool.free(localBlockReadBuffer);
        callback.sendError(INVALID_STATE_ERROR, context);
    }

    default void writeLocal(FileLocation fileId, long offset, boolean append, boolean sync, int localNumber, com.peldavik.data.ResponseHandler callback, OperationContext context) {
        callback.sendError(INVALID_STATE_ERROR, context);
    }

    default void writeLockedObjects(FileLocation location, long commitId, long timestamp, long offset, List toLock, BlockWriteData objectData, ReusableBuffer dataBuffer, EcOptions ecCodingStatus, int writeDataNumber, com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        // The locked-object data buffer is returned to the pool before the refusal.
        BufferPool.free(dataBuffer);
        callback.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void writeObject(FileLocation location, BlockWriteData data, long offset, long chunkOffset, long chunkSize, boolean sparse, boolean deferCommit, boolean conditional, ReusableBuffer disk2NetworkReusableBuffer, EcOptions ecCodingStatus, int writeNumber, com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        // The object's buffer is freed before refusing, so the callback must not read it.
        BufferPool.free(disk2NetworkReusableBuffer);
        callback.sendError(INVALID_STATE_ERROR, ctx);
    }

    // Requests of the replica-level handlers, carried out by the role's own operations.

    default void applyReplicaState(FileLocation location, STORAGESERVICEREPLICATION$ReplicaState state,
            com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        // Forwards to getReplicaState with the same state and callback, so a role serving
        // getReplicaState serves this too.
        getReplicaState(location, state, callback, ctx);
    }

    default void applyBackupInit(FileLocation location, STORAGESERVICEREPLICATION$BackupInitializationState state,
            com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        // Two hops, through rejectBackupInit and then initializeBackup, so an override of either
        // changes this path.
        rejectBackupInit(location, state, callback, ctx);
    }

    default void applyBackupReset(FileLocation location, STORAGESERVICEREPLICATION$BackupResetState state,
            ReplicationMode mode, com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        // Two hops, through forceBackupReset and then resetBackup.
        forceBackupReset(location, state, mode, callback, ctx);
    }

    default void requestFileSize(FileLocation location, com.peldavik.data.ResponseHandler callback,
            OperationContext ctx) {
        // Forwards to queryReplicaState with the same location and callback.
        queryReplicaState(location, callback, ctx);
    }

    default void requestTruncateLog(FileLocation location, int fromVersion,
            com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        // The int fromVersion is widened to long and goes through fetchTruncateLog to
        // getTruncateLog; the location is not passed on.
        fetchTruncateLog(fromVersion, callback, ctx);
    }

    default void requestObjectVersions(long fromObject, com.peldavik.data.ResponseHandler callback,
            OperationContext ctx) {
        // fromObject becomes listObjectVersions' fetchVersionsAfter argument unchanged.
        listObjectVersions(fromObject, callback, ctx);
    }

    default void requestFileVersion(FileLocation location, long childId,
            com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        // childId is not passed on; only the location and callback reach updateReplicaSetVersion.
        updateReplicaSetVersion(location, callback, ctx);
    }

    default void forwardTo(FileLocation location, com.peldavik.data.ResponseHandler callback,
            OperationContext ctx) {
        // Forwards to sendBackupInfo with the same location and callback.
        sendBackupInfo(location, callback, ctx);
    }

    default void replicateLocal(FileLocation location, com.peldavik.data.ResponseHandler callback,
            OperationContext ctx) {
        // Forwards to refreshBackup, so a role serving refreshBackup serves this name too.
        refreshBackup(location, callback, ctx);
    }

    default void replicateCollection(FileLocation location, Collection backups, ExecutionHandler execution,
            OperationContext ctx) {
        // The backups collection and the ExecutionHandler are passed on as they are to
        // initializeBackups.
        initializeBackups(location, backups, execution, ctx);
    }

    // EC object state is not replicated by these roles.

    default void replicateEcWithKey(FileLocation location, boolean softState,
            com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        // The EC operations refuse directly instead of forwarding, so each must be overridden by
        // name to be supported.
        callback.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void replicateEcObject(FileLocation location, long fromObject, boolean useCommitIds,
            boolean hardWrite, List objects, long maxObjectId, ReplicationCallback callback,
            OperationContext ctx) {
        // This one takes a ReplicationCallback and refuses through its sendError.
        callback.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void replicateEcBackup(FileLocation location, long objectId, boolean updateCommit,
            boolean updateLength, int ecShard, com.peldavik.data.ResponseHandler callback,
            OperationContext ctx) {
        callback.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void replicateEcLength(FileLocation location, long objectId,
            com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        callback.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void updateEcObjectCommitId(FileLocation location, long objectId, long expectedCommitId,
            long newCommitId, boolean useCommitId, com.peldavik.data.ResponseHandler callback,
            OperationContext ctx) {
        callback.sendError(INVALID_STATE_ERROR, ctx);
    }

    default void updateBackupEcObjectCommitId(FileLocation location, long objectId,
            long expectedCommitId, long newCommitId, long ledgerId, long index, int ecShard,
            com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        // Refuses regardless of the ledger, index and shard arguments.
        callback.sendError(INVALID_STATE_ERROR, ctx);
    }
}
