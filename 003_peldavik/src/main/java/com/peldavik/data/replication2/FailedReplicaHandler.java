/*
 * Stands in for a replica connection that has failed. It reports the FAILED state and a ready
 * flag, and answers requests by passing the stored error straight to the caller's callback on the
 * calling thread, before the method returns. Methods taking a ReplicaResponseHandler report
 * through onFailure, and those taking a data ResponseHandler report through sendError. Apart from
 * the callback and context, no argument is read. initialize and getPrimary throw instead, and
 * close does nothing.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.ondisk.BlockWriteData;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.data.objectloader.ReplicationMode;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability$Mode;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICE$ReadEcOptions;
import com.peldavik.proto.STORAGESERVICE$WriteRequest$TruncateParameter;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupInitializationState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicaState;

import java.util.Collection;
import java.util.List;

/**
 * Replica connection that answers every request with the error it was created with.
 */
public class FailedReplicaHandler implements ReplicaConnection {

    /**
     * The same instance is passed to each callback and returned by getErrorResponse.
     */
    private final RPC$RPCHeader$ErrorResponse error;

    /**
     * The non-null check runs only when assertions are enabled.
     */
    FailedReplicaHandler(RPC$RPCHeader$ErrorResponse error) {
        assert error != null;
        this.error = error;
    }

    /**
     * Always FAILED, whatever calls have been made on the handler.
     */
    @Override
    public FileState getState() {
        return FileState.FAILED;
    }

    @Override
    public void write(final FileLocation who,
                  final long    offset,
                  final boolean append,
                  final boolean sync,
                  final boolean isRepair,
                  final boolean resync,
                  final List blocksToRead,
                  final ReusableBuffer iobuf,
                  final EcOptions ecOptions,
                  final GlobalTypes$OSDWriteResponse writeDeviceList_xor_updateSequence,
                  final STORAGESERVICE$WriteRequest$TruncateParameter truncateParam,
                  final ReplicaResponseHandler recv,
                  final OperationContext context) {
        // The failure arrives before write returns, so callers must be able to handle the callback
        // during the call itself.
        recv.onFailure(error, context);
    }

    @Override
    public void initialize(
            final FileLocation remark,
            final ReplicaResponseHandler recv,
            final OperationContext context) {
        // Throws instead of calling recv back, so an initialize request produces no failure
        // callback at all.
        throw new UnsupportedOperationException("FailureOperationHandler must not be initialized");
    }

    @Override
    public void writeBlock(final FileLocation remark,
                  final BlockWriteData blockData,
                  final long localOffset,
                  final long removeBlocks,
                  final long checkBlockVersionNumberOrVersion,
                  final boolean overwrite,
                  final boolean isRepair,
                  final boolean ignoreLocalBackupStateNonClean,
                  final ReusableBuffer localBlockReadBuffer,
                  final EcOptions ecOptions,
                  final int retry,
                  final com.peldavik.data.ResponseHandler callback,
                  final OperationContext context) {
        // The block data, buffers and retry count are ignored; the stored error is the whole
        // answer.
        callback.sendError(error, context);
    }

    @Override
    public void truncateBlock(
            final FileLocation remark,
            final long localOffset,
            final long truncateInBytes,
            final long prefixReadStart,
            final List blocksToRead,
            final BlockWriteData blockData,
            final ReusableBuffer localBlockReadBuffer,
            final EcOptions ecOptions,
            final int retry,
            final com.peldavik.data.ResponseHandler recv,
            final OperationContext context) {
        // No truncation is attempted; the error goes back through sendError.
        recv.sendError(error, context);
    }

    @Override
    public void syncFile(
            final FileLocation fileIdString,
            final com.peldavik.data.ResponseHandler recv,
            final OperationContext context) {
        // Nothing is synced; the stored error is returned at once.
        recv.sendError(error, context);
    }

    @Override
    public void resetBackup(
            final FileLocation fileStringId,
            final STORAGESERVICEREPLICATION$BackupResetState phase1Params,
            final ReplicationMode replicationMode,
            final com.peldavik.data.ResponseHandler callback,
            final OperationContext context) {
        // The backup reset phase parameters and replication mode are ignored.
        callback.sendError(error, context);
    }

    @Override
    public void readRange(
            final FileLocation fileStringId,
            final long localStartOffset,
            final long localEndOffset,
            final int numRetries,
            final boolean repair,
            final boolean resync,
            final STORAGESERVICE$ReadEcOptions readEcOptions,
            final GlobalTypes$OSDWriteResponse updatedefinitionVoteToRebuild,
            final FILEDATAMODEL$FileAccessCapability$Mode accessMode,
            final com.peldavik.data.ResponseHandler recv,
            final OperationContext context) {
        // Any offset range fails the same way, and no partial data is delivered.
        recv.sendError(error, context);
    }

    @Override
    public void fetchUpdates(FileLocation fileId, long participantVersion, long currentVersion,
            EcOptions ecOptions, ReplicaResponseHandler recv,
            OperationContext context) {
        // Version catch-up reports through onFailure, matching its ReplicaResponseHandler
        // callback.
        recv.onFailure(error, context);
    }

    @Override
    public void verifyBlocks(FileLocation fileIdString,
                  final List blocksToVerify,
                  final EcOptions ecOptions,
                  final int numRetries,
                  final com.peldavik.data.ResponseHandler recv,
                  final OperationContext context) {
        // Verification fails without inspecting the listed blocks.
        recv.sendError(error, context);
    }

    @Override
    public void applyBlocks(FileLocation fileId, int numRetries,
                  final List blocks, com.peldavik.data.ResponseHandler recv,
                  OperationContext context) {
        // Nothing is applied; the block list is ignored.
        recv.sendError(error, context);
    }

    @Override
    public void setReplicaState(FileLocation fileId,
                  STORAGESERVICEREPLICATION$ReplicaState degradedState,
                  final com.peldavik.data.ResponseHandler recv,
                  final OperationContext context) {
        // The requested replica state is not recorded anywhere.
        recv.sendError(error, context);
    }

    @Override
    public void releaseFile(FileLocation fileId,
                  final com.peldavik.data.ResponseHandler recv,
                  final OperationContext context) {
        // Release fails without touching the file.
        recv.sendError(error, context);
    }

    @Override
    public void removeFile(FileLocation fileId,
                  final com.peldavik.data.ResponseHandler recv,
                  final OperationContext context) {
        // Removal likewise changes nothing and returns the error.
        recv.sendError(error, context);
    }

    @Override
    public void finishRepair(FileLocation fileId, boolean repair,
                  final com.peldavik.data.ResponseHandler recv,
                  final OperationContext context) {
        // The repair flag is ignored.
        recv.sendError(error, context);
    }

    @Override
    public void syncBlocks(final FileLocation fileId, final Collection blocksToSync,
            final ReplicaResponseHandler recv, final OperationContext context) {
        // The blocks to sync are not read; onFailure receives the error.
        recv.onFailure(error, context);
    }

    @Override
    public void initializeBackup(
            final FileLocation remark,
            final STORAGESERVICEREPLICATION$BackupInitializationState phase0Params,
            final com.peldavik.data.ResponseHandler recv,
            final OperationContext context) {
        // Backup initialization fails the same way, whatever phase0Params holds.
        recv.sendError(error, context);
    }

    @Override
    public void cancelRequest(long requestId, final com.peldavik.data.ResponseHandler recv,
            final OperationContext context) {
        // Even a cancellation is answered with the stored error rather than with success.
        recv.sendError(error, context);
    }

    @Override
    public void prepareWrite(final FileLocation who,
                  final long    offset,
                  final boolean append,
                  final boolean sync,
                  final List writeDeviceList,
                  final long    updateSequence_xor_oldStripeVector,
                  final ReplicaResponseHandler recv,
                  final OperationContext context) {
        // Refused before the device list or sequence value is used.
        recv.onFailure(error, context);
    }

    @Override
    public void setCurrentVersion(FileLocation fileId, long currentVersion, ReplicaResponseHandler recv,
            OperationContext context) {
        // The version setters store nothing; both report through onFailure.
        recv.onFailure(error, context);
    }

    @Override
    public void setParticipantVersion(FileLocation fileId, long participantVersion, ReplicaResponseHandler recv,
            OperationContext context) {
        recv.onFailure(error, context);
    }

    @Override
    public void recover(FileLocation fileId, int numRetries, final com.peldavik.data.ResponseHandler recv,
            OperationContext context) {
        // Recovery is refused with the stored error.
        recv.sendError(error, context);
    }

    @Override
    public void updateVersions(final FileLocation fileId, long currentVersion,
                  long participantVersion,
                  long operationNumber_xor_willListUpdateVersion,
                  boolean includeUpdates,
                  final ReplicaResponseHandler recv,
                  final OperationContext context) {
        // The versions and the includeUpdates flag are ignored.
        recv.onFailure(error, context);
    }

    @Override
    public void reconcileVersions(final FileLocation fileId, long currentVersion,
                  long participantVersion,
                  long startVersion,
                  long endVersion,
                  long operationNumber,
                  final com.peldavik.data.ResponseHandler recv,
                  final OperationContext context) {
        // Reconciliation of any version window fails the same way.
        recv.sendError(error, context);
    }

    @Override
    public void writeLocal(final FileLocation fileId,
                  final long    offset,
                  final boolean append,
                  final boolean sync,
                  final int localNumber,
                  final com.peldavik.data.ResponseHandler callback,
                  final OperationContext context) {
        // Local writes fail with the stored error too.
        callback.sendError(error, context);
    }

    @Override
    public void scheduleExpiry(final long timeToExpireInMs, final com.peldavik.data.ResponseHandler recv,
            final OperationContext context) {
        // No expiry is scheduled; the callback receives the error immediately.
        recv.sendError(error, context);
    }

    @Override
    public EpochCounter getPrimary() {
        // This handler holds no EpochCounter, so asking for one throws IllegalStateException.
        throw new IllegalStateException("Unsupported primary operation");
    }

    @Override
    public boolean isReady() {
        // Reports ready although the state is FAILED, because requests here are answered at once
        // with the error.
        return true;
    }

    /**
     * The only field is the error, so there is nothing to release.
     */
    @Override
    public void close() { }

    @Override
    public RPC$RPCHeader$ErrorResponse getErrorResponse() {
        // Lets callers read the failure without issuing a request.
        return error;
    }
}
