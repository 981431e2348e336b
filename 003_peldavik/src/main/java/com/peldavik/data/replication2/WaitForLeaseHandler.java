/*
 * Serves as the replica connection of a file whose state is unknown or waiting for a lease. The
 * data and management operations fail right away with one shared "File is currently resetting."
 * error, while initialization and epoch counter lookups throw. Loading objects into a file in the
 * unknown state is the one operation that can go ahead. Each method reports through the callback
 * type its signature uses, onFailure for ReplicaResponseHandler and sendError for ResponseHandler,
 * so no call blocks or queues.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.ondisk.BlockWriteData;
import com.peldavik.data.ondisk.loader.LoadCallback;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.data.objectloader.ReplicationMode;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability$Mode;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICE$ReadEcOptions;
import com.peldavik.proto.STORAGESERVICE$WriteRequest$TruncateParameter;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupInitializationState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicaState;

import java.util.Collection;
import java.util.List;

/** Rejects every operation with a resetting error while the file waits for its lease. */
class WaitForLeaseHandler implements ReplicaConnection {
    /**
     * Built once and shared by all instances and all rejected calls.
     */
    private static final RPC$RPCHeader$ErrorResponse resettingError =
            com.peldavik.rpc.RpcChecks.error("File is currently resetting.");
    /**
     * Fixed at construction; it decides both the type reported by getType and whether loaded
     * objects are accepted.
     */
    private final FileState state;

    WaitForLeaseHandler(FileState state) {
        // Only these two states are allowed; with assertions disabled, another state would be kept
        // and then treated like WAIT_FOR_LEASE by onObjectLoaded.
        assert state == FileState.UNKNOWN || state == FileState.WAIT_FOR_LEASE;
        this.state = state;
    }

    @Override
    public FileState getType() {
        return state;
    }

    /** A file not open here (a backup the primary resets) takes the objects loaded for it. */
    @Override
    public void onObjectLoaded(FileLocation location, BlockWriteData writeData, long objectCommitId,
            LoadCallback callback) {
        // In WAIT_FOR_LEASE the load is refused with the resetting error, so objects reach the
        // file only while its state is unknown.
        if (state == FileState.UNKNOWN) {
            callback.proceed();
        } else {
            callback.fail(resettingError);
        }
    }

    @Override
    public void initialize(FileLocation location,
                                ReplicaResponseHandler finalCallback,
                                OperationContext ctx) {
        // Initialization is refused by throwing rather than through finalCallback, so a caller
        // gets no callback at all.
        throw new UnsupportedOperationException("WaitForLeaseOperationHandler must not be initialized");
    }

    @Override
    public void write(FileLocation location, long offset,
                                       boolean defer, boolean newVersion, boolean conditional,
                                       boolean hasPreUpdate,
                                       List eTagsForComparison,
                                       ReusableBuffer data, EcOptions ecOptions,
                                       GlobalTypes$OSDWriteResponse prealloc,
                                       STORAGESERVICE$WriteRequest$TruncateParameter truncate,
                                       ReplicaResponseHandler callback,
                                       OperationContext ctx) {
        // Write, truncate and preallocation arguments are ignored; the write fails before anything
        // is stored.
        callback.onFailure(resettingError, ctx);
    }

    @Override
    public void writeObject(FileLocation location, BlockWriteData data,
                               long offset, long chunkOffset, long chunkSize,
                               boolean sparse,
                               boolean deferCommit, boolean conditional,
                               ReusableBuffer disk2NetworkReusableBuffer,
                               EcOptions ecCodingStatus, int writeNumber,
                               com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        // The object write is refused without touching the buffer or the coding status.
        callback.sendError(resettingError, ctx);
    }

    @Override
    public void writeLockedObjects(FileLocation location, long commitId, long timestamp,
                                      long offset, List toLock,
                                      BlockWriteData objectData, ReusableBuffer dataBuffer,
                                      EcOptions ecCodingStatus, int writeDataNumber,
                                      com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        callback.sendError(resettingError, ctx);
    }

    @Override
    public void getCommitId(FileLocation location,
                             com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        // A commit id can't be read while the file waits for its lease.
        callback.sendError(resettingError, ctx);
    }

    @Override
    public void resetBackup(FileLocation location, STORAGESERVICEREPLICATION$BackupResetState resetState,
                           ReplicationMode mode, com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        // A backup reset can't start in this state; the reset state is not looked at.
        callback.sendError(resettingError, ctx);
    }

    @Override
    public void read(final FileLocation location, final long offset,
                         long length, int flags, boolean noRecovery,
                         boolean requestUnstable, final STORAGESERVICE$ReadEcOptions ecOptions,
                         final GlobalTypes$OSDWriteResponse ecContext,
                         FILEDATAMODEL$FileAccessCapability$Mode flocksSpecialWorkAround,
                         com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        // Reads are refused as well, whatever the offset, length, flags or recovery options.
        callback.sendError(resettingError, ctx);
    }

    @Override
    public void readRange(FileLocation location, long start, long end, EcOptions ecOptions,
            ReplicaResponseHandler callback, OperationContext ctx) {
        // readRange reports through onFailure because its callback is a ReplicaResponseHandler
        // rather than a ResponseHandler.
        callback.onFailure(resettingError, ctx);
    }

    @Override
    public void lockObjects(FileLocation location, List toLock, EcOptions ecOptions, int envelopeSize,
                            com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        // Lock requests fail right away, so no objects are locked and none need to be released.
        callback.sendError(resettingError, ctx);
    }

    @Override
    public void lockObjectVersions(FileLocation location, int envelopeSize, List toLock,
                                     com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        callback.sendError(resettingError, ctx);
    }

    @Override
    public void updateReplicaState(FileLocation location, STORAGESERVICEREPLICATION$ReplicaState replicaState,
                             com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        // Replica state updates are refused rather than applied to a resetting file.
        callback.sendError(resettingError, ctx);
    }

    @Override
    public void getDataReport(FileLocation location, com.peldavik.data.ResponseHandler callback,
                             OperationContext ctxBase) {
        callback.sendError(resettingError, ctxBase);
    }

    @Override
    public void getDataReportV3(FileLocation location, com.peldavik.data.ResponseHandler callback,
                           OperationContext ctx) {
        // Both data report versions give the same error.
        callback.sendError(resettingError, ctx);
    }

    @Override
    public void closeFile(FileLocation location, boolean cookie,
                         com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        callback.sendError(resettingError, ctx);
    }

    @Override
    public void unlockObjects(FileLocation location, Collection toLock, ReplicaResponseHandler finalCallback,
            OperationContext ctx) {
        // Unlocking is refused like locking, so no objects are unlocked here.
        finalCallback.onFailure(resettingError, ctx);
    }

    @Override
    public void initializeBackup(FileLocation location,
                             STORAGESERVICEREPLICATION$BackupInitializationState backupState,
                             com.peldavik.data.ResponseHandler finalCallback, OperationContext ctx) {
        // Backup initialization is refused through finalCallback, unlike initialize, which throws.
        finalCallback.sendError(resettingError, ctx);
    }

    @Override
    public void getConsistencyGroup(long consistencyGroup,
            com.peldavik.data.ResponseHandler finalCallback, OperationContext ctx) {
        // Consistency group requests fail too, even though they carry only a group number and no
        // file location.
        finalCallback.sendError(resettingError, ctx);
    }

    @Override
    public void fetchObjects(FileLocation location, long offset,
                       boolean avoidPlaceholders, boolean chooseBestEffort,
                       List objects,
                       long expectedLowestCommit,
                       ReplicaResponseHandler result,
                       OperationContext ctx) {
        // Object fetches fail before any placeholder or best-effort choice is made.
        result.onFailure(resettingError, ctx);
    }

    @Override
    public void checkRegionSize(FileLocation location, long expectedRegionSize,
            ReplicaResponseHandler callback, OperationContext ctx) {
        // Region size checks, resizes and range verification all fail with the same shared error.
        callback.onFailure(resettingError, ctx);
    }

    @Override
    public void resize(FileLocation location, long size,
                            ReplicaResponseHandler callback, OperationContext ctx) {
        callback.onFailure(resettingError, ctx);
    }

    @Override
    public void fetchChunk(FileLocation location, int envelopeSize,
            com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        callback.sendError(resettingError, ctx);
    }

    @Override
    public void verifyRange(FileLocation location, long offset, long chunkOffset,
            long ecLimit, boolean deferVerify, ReplicaResponseHandler callback, OperationContext ctx) {
        callback.onFailure(resettingError, ctx);
    }

    @Override
    public void changeLayout(FileLocation location, long oldFileLen, long newFileLen,
                           long oldChunkSize, long newChunkSize, long envelopeSize,
            com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        // Layout changes are refused whatever the old and new lengths and chunk sizes.
        callback.sendError(resettingError, ctx);
    }

    @Override
    public void verifyObjects(FileLocation location, long offset, boolean recursive,
                         boolean reverse, int maxNumberOfObjects,
                         com.peldavik.data.ResponseHandler callback,
                         OperationContext ctx) {
        // Object verification is refused regardless of direction, recursion or object limit.
        callback.sendError(resettingError, ctx);
    }

    @Override
    public void releaseConsistencyGroup(long consistencyGroup,
            com.peldavik.data.ResponseHandler callback, OperationContext ctx) {
        callback.sendError(resettingError, ctx);
    }

    @Override
    public EpochCounter getEpochCounter() {
        // There is no epoch counter in this state, so asking for one throws IllegalStateException
        // rather than returning null.
        throw new IllegalStateException("Should not be called for file in state WAITING_FOR_LEASE.");
    }

    @Override
    public boolean isReady() {
        // Never ready, which tells callers that operations are not served in this state.
        return false;
    }

    /**
     * Nothing was opened, so stopping has nothing to release.
     */
    @Override
    public void stop() {
        // nothing to close
    }
}
