/*
 * Declares the operations on one file of a device as stored on disk: open and close, writes and
 * truncates, reads, EC state handling, the truncate log and the primary epoch. The field
 * ecRepairModeError is implicitly public, static and final, so one RETRY_OTHER_IMMEDIATELY error
 * response is shared by all users for refusing non-repair writes in EC repair mode. The three
 * default methods only forward to abstract ones. saveTruncateLog screens out empty logs before
 * setTruncateLog, setPrimaryEpoch widens an int epoch for updatePrimaryEpoch, and
 * updateEcObjectCommitId passes its arguments straight to updateBlockCommitId.
 */
package com.peldavik.data.ondisk;

import com.peldavik.data.EcStateSnapshot;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.data.read.ObjectReadResult;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICE$ReadEcOptions;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicaState$Builder;
import com.peldavik.proto.STORAGESERVICEREPLICATION$TruncateRecord;
import com.peldavik.proto.Storage$FileVersionMetadata;
import com.peldavik.proto.Storage$TruncateOperation;
import com.peldavik.rpc.RpcChecks;

import java.io.IOException;
import java.util.List;

/**
 * A file of a device as stored on disk: objects of blocks with their versions, CRCs and the file
 * metadata (sizes, truncate epoch and log, EC state, primary epoch).
 */
public interface FileOnDisk {
    /** Refusal of non-repair EC writes while the file is in EC repair mode. */
    RPC$RPCHeader$ErrorResponse ecRepairModeError = RpcChecks.getErrorResponse(
            RPC$ErrorType.RETRY_OTHER_IMMEDIATELY,
            "File is in EC repair mode and only accepts repair writes.");

    /**
     * Both open variants declare LogicalSizeMismatchException, which reports a logical size in the
     * file metadata that differs from the size found in the data file, besides error response and
     * IO failures.
     */
    long open() throws LogicalSizeMismatchException, ErrorResponseException, IOException;

    long open(boolean readOnly) throws LogicalSizeMismatchException, ErrorResponseException, IOException;

    GlobalTypes$OSDWriteResponse flush();

    void close();

    void closeFiles();

    GlobalTypes$OSDWriteResponse writeAndTruncate(long logicalFileSizeInBytes, long truncateEpoch,
            BlockWriteData blockData, ReusableBuffer originalDataBuffer, EcOptions ecOptions);

    GlobalTypes$OSDWriteResponse write(BlockWriteData blockData, boolean syncAfterWrite,
            boolean trackedSync, boolean deallocate, long truncateEpoch, EcOptions ecOptions,
            GlobalTypes$OSDWriteResponse expectedOSDWriteResponse, ReusableBuffer undeletedDataBuffer,
            LatencyTimer operationTimer);

    boolean updateTruncateEpoch(long truncateEpoch);

    ObjectReadResult read(long objectNumber, int offset, int length, boolean computeCrc,
            boolean rebuild, boolean merged, STORAGESERVICE$ReadEcOptions ecOptions,
            GlobalTypes$OSDWriteResponse response, LatencyTimer readTimer)
            throws CommitIdMismatchException, ErrorResponseException;

    ObjectReadResult truncate(long objectVersion, long newObjectVersion, long newTruncateEpoch,
            long newFileSize, EcOptions ecOptions)
            throws BlockCorruptionException, CommitIdMismatchException, ErrorResponseException, IOException;

    GlobalTypes$OSDWriteResponse truncateExtend(long newFileSize, long newTruncateEpoch,
            long newObjectVersion, long objectVersion, EcOptions ecOptions)
            throws BlockCorruptionException, CommitIdMismatchException, ErrorResponseException, IOException;

    void trimObject(long objectNumber, int objectSize);

    void setTruncateLog(List<STORAGESERVICEREPLICATION$TruncateRecord> log);

    GlobalTypes$OSDWriteResponse syncFile();

    GlobalTypes$OSDWriteResponse freeze();

    boolean isFrozen();

    Storage$FileVersionMetadata getFileMetadata();

    EcStateSnapshot getEcState(boolean forPrimaryNode);

    void setEcState(EcStateSnapshot ecStateSnapshot, boolean ignoreOutdatedCommitIds)
            throws CommitIdMismatchException;

    GlobalTypes$OSDWriteResponse commitEcState(long commitId, boolean dryRun, boolean finishEcOperation)
            throws CommitIdMismatchException, ErrorResponseException;

    void delete() throws IOException;

    void discardTail(long clearedBytes);

    void zeroObject(long objectNumber, boolean resetCommitState);

    STORAGESERVICEREPLICATION$ReplicaState$Builder getReplicaState(boolean incrementAndPersistEpoch)
            throws IOException;

    long objectNumberOf(long offset);

    long getLastObjectNumber();

    List<Storage$TruncateOperation> getTruncateOperations();

    ObjectReadResult compactObject(long objectNumber, long offset, int length, LatencyTimer readTimer);

    void updateBlockCommitId(long objectNumber, long requestedObjectVersion, long newObjectVersion,
            long newCommitId) throws BlockCorruptionException, IOException;

    /**
     * Gives the size response and the EC state together as one FileSizeState, so a caller does not
     * need separate getResponse and getEcState calls.
     */
    FileSizeState snapshot();

    GlobalTypes$OSDWriteResponse getResponse();

    void incrementCounterAt(long objectNumber, int blockNumber, long offsetSinceStartOfBlock);

    void incrementBlockCounter(long objectNumber, int blockNumber);

    long getObjectVersion(long objectNumber);

    long getPrimaryEpoch() throws IOException;

    void updatePrimaryEpoch(long epoch) throws IOException;
    /** Replaces the truncate log; an empty log leaves the stored one. */
    default void saveTruncateLog(List<STORAGESERVICEREPLICATION$TruncateRecord> log) {
        // Only a non-empty list reaches setTruncateLog; a list of zero records makes the call do
        // nothing, so the stored log is kept.
        if (!log.isEmpty()) {
            setTruncateLog(log);
        }
    }

    /**
     * Takes the int epoch that EpochRequest supplies and widens it to long for updatePrimaryEpoch;
     * the sign and value are unchanged.
     */
    default void setPrimaryEpoch(int epoch) throws IOException {
        updatePrimaryEpoch(epoch);
    }

    default void updateEcObjectCommitId(long objectNumber, long requestedObjectVersion,
            long newObjectVersion, long newCommitId) throws BlockCorruptionException, IOException {
        // Passes all four arguments in the same order. An implementation that overrides only
        // updateBlockCommitId therefore changes this method as well.
        updateBlockCommitId(objectNumber, requestedObjectVersion, newObjectVersion, newCommitId);
    }
}
