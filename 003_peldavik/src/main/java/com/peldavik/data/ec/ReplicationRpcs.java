package com.peldavik.data.ec;

import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.ondisk.BlockWriteData;
import com.peldavik.data.replication2.ExecutionHandler;
import com.peldavik.data.replication2.QuorumResponseHandler;
import com.peldavik.data.replication2.WriteHandler;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.STORAGESERVICE$ReadEcOptions;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupInitializationState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicaState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicatedFileLockList;
import com.peldavik.proto.STORAGESERVICEREPLICATION$TruncateRecord;

import java.util.Collection;
import java.util.List;

/**
 * The forward methods answer through the data package ResponseHandler. The send methods that take
 * a target list and a quorum answer through the replication2 ResponseHandler instead.
 */
public interface ReplicationRpcs {
    /**
     * Answers through the replication2 ResponseHandler, like the quorum sends.
     */
    void collectReplicaState(CapabilityRequest capabilityRequest, List list, int quorum, boolean force, QuorumResponseHandler responseHandler, OperationContext operationContext);

    void forwardBackupFlag(CapabilityRequest capabilityRequest, boolean flag, ResponseHandler responseHandler, OperationContext operationContext);

    void forwardBackupInit(CapabilityRequest capabilityRequest, STORAGESERVICEREPLICATION$BackupInitializationState state, ResponseHandler responseHandler, OperationContext operationContext);

    void forwardBackupReset(CapabilityRequest capabilityRequest, STORAGESERVICEREPLICATION$BackupResetState state, ResponseHandler responseHandler, OperationContext operationContext);

    /**
     * Same as forwardBackupReset, plus an int index.
     */
    void forwardBackupResetAt(CapabilityRequest capabilityRequest, STORAGESERVICEREPLICATION$BackupResetState state, int index, ResponseHandler responseHandler, OperationContext operationContext);

    void forwardBackupResetFenced(CapabilityRequest capabilityRequest, STORAGESERVICEREPLICATION$BackupResetState state, ResponseHandler responseHandler, OperationContext operationContext);

    void forwardBackupResetFinish(CapabilityRequest capabilityRequest, STORAGESERVICEREPLICATION$BackupResetState state, ResponseHandler responseHandler, OperationContext operationContext);

    /**
     * Same as forwardEcCommitState, plus a list. Both share the order commitId, commit, sync,
     * epoch.
     */
    void forwardCommitList(CapabilityRequest capabilityRequest, List list, long commitId, boolean commit, boolean sync, int epoch, ResponseHandler responseHandler, OperationContext operationContext);

    void forwardEcListOp(CapabilityRequest capabilityRequest, long objectNumber, long objectVersion, long offset, long length, List list, ResponseHandler responseHandler, OperationContext operationContext);

    /**
     * Same as forwardObjectWrite except for the sync flag placed before epoch.
     */
    void forwardEcWrite(CapabilityRequest capabilityRequest, long objectNumber, long objectVersion, long offset, List list, BlockWriteData blockWriteData, ReusableBuffer reusableBuffer, EcOptions ecOptions, boolean sync, int epoch, ResponseHandler responseHandler, OperationContext operationContext);

    void forwardFileOp(CapabilityRequest capabilityRequest, int epoch, ResponseHandler responseHandler, OperationContext operationContext);

    void forwardFileState(CapabilityRequest capabilityRequest, int epoch, ResponseHandler responseHandler, OperationContext operationContext);

    void forwardListOp(CapabilityRequest capabilityRequest, List list, int epoch, ResponseHandler responseHandler, OperationContext operationContext);

    void forwardObjectWrite(CapabilityRequest capabilityRequest, long objectNumber, long objectVersion, long offset, List list, BlockWriteData blockWriteData, ReusableBuffer reusableBuffer, EcOptions ecOptions, int epoch, ResponseHandler responseHandler, OperationContext operationContext);

    /**
     * Here epoch comes before fileSize and truncateEpoch, and ecOptions comes after the buffer.
     * forwardWriteToReplicas orders these differently and takes no truncateEpoch.
     */
    void forwardWrite(CapabilityRequest capabilityRequest, BlockWriteData blockWriteData, long offset, boolean sync, boolean force, boolean last, int epoch, long fileSize, long truncateEpoch, ReusableBuffer reusableBuffer, EcOptions ecOptions, ResponseHandler responseHandler, OperationContext operationContext);

    /**
     * The target list sits between the flags and fileSize, and epoch comes after ecOptions, unlike
     * forwardWrite.
     */
    void forwardWriteToReplicas(CapabilityRequest capabilityRequest, BlockWriteData blockWriteData, long offset, boolean sync, boolean force, boolean last, List list, long fileSize, ReusableBuffer reusableBuffer, EcOptions ecOptions, int epoch, ResponseHandler responseHandler, OperationContext operationContext);

    /**
     * quorum comes first, then the list it is checked against.
     */
    boolean hasQuorum(int quorum, List list);

    /**
     * Keyed by the same ConfigHelper type used as a device id elsewhere.
     */
    boolean isReplicaOnline(ConfigHelper configHelper);

    void sendFileLockList(CapabilityRequest capabilityRequest, STORAGESERVICEREPLICATION$ReplicatedFileLockList lockList, List list, int quorum, QuorumResponseHandler responseHandler, OperationContext operationContext);

    /**
     * Takes a Collection rather than a List of targets, and the quorum comes before the state.
     */
    void sendForceBackupReset(CapabilityRequest capabilityRequest, Collection collection, int quorum, STORAGESERVICEREPLICATION$BackupResetState state, QuorumResponseHandler responseHandler, OperationContext operationContext);

    void sendFreezeFile(CapabilityRequest capabilityRequest, List list, int quorum, int epoch, QuorumResponseHandler responseHandler, OperationContext operationContext);

    /**
     * Has no epoch parameter, unlike the other write paths.
     */
    void sendInitialFastWrite(CapabilityRequest capabilityRequest, List list, int quorum, BlockWriteData blockWriteData, boolean sync, boolean force, ReusableBuffer reusableBuffer, EcOptions ecOptions, QuorumResponseHandler responseHandler, OperationContext operationContext);

    void sendReplicaState(CapabilityRequest capabilityRequest, List list, STORAGESERVICEREPLICATION$ReplicaState state, WriteHandler writeHandler, OperationContext operationContext);

    void sendSyncFile(CapabilityRequest capabilityRequest, List list, int quorum, QuorumResponseHandler responseHandler, OperationContext operationContext);

    /**
     * Two List parameters: targets first, truncate log after the offset.
     */
    void sendTruncateAndWrite(CapabilityRequest capabilityRequest, List list, int quorum, long objectNumber, long objectVersion, long offset, List truncateLog, BlockWriteData blockWriteData, ReusableBuffer reusableBuffer, EcOptions ecOptions, int epoch, QuorumResponseHandler responseHandler, OperationContext operationContext);

    void sendTruncateLog(CapabilityRequest capabilityRequest, List list, int quorum, List truncateLog, QuorumResponseHandler responseHandler, OperationContext operationContext);

    void sendTruncateShrink(CapabilityRequest capabilityRequest, List list, int quorum, List truncateLog, EcOptions ecOptions, int epoch, QuorumResponseHandler responseHandler, OperationContext operationContext);

    /**
     * One of two methods here returning boolean. It has five adjacent booleans in the order local,
     * then later sync, force, last, commit.
     */
    boolean sendUpdate(CapabilityRequest capabilityRequest, boolean local, List list, int quorum, BlockWriteData blockWriteData, long offset, long fileSize, long truncateEpoch, boolean sync, boolean force, boolean last, boolean commit, ReusableBuffer reusableBuffer, EcOptions ecOptions, GlobalTypes$OSDWriteResponse writeResponse, int epoch, QuorumResponseHandler responseHandler, OperationContext operationContext);

    /**
     * Returns boolean. commitId precedes the target list, while
     * ReplicationClient.backupUpdateEcObjectCommitId puts it after objectVersion.
     */
    boolean sendUpdateEcCommitId(CapabilityRequest capabilityRequest, long commitId, List list, int quorum, long objectNumber, long objectVersion, long fileSize, long truncateEpoch, int epoch, QuorumResponseHandler responseHandler, OperationContext operationContext);

    /**
     * The primary's read of an object: it is read from the local replica, which the primary keeps
     * up to date.
     */
    void sendRead(CapabilityRequest capabilityRequest, long objectNumber, long offset, int length,
            boolean verifyCrc, boolean useCache, STORAGESERVICE$ReadEcOptions readOptions,
            GlobalTypes$OSDWriteResponse expected, int epoch, ResponseHandler responseHandler,
            OperationContext operationContext);

    /**
     * A write with piggy-backed truncate by the primary: applied locally and sent to the file's
     * other replicas; the local outcome counts for the quorum.
     */
    void sendTruncateWrite(CapabilityRequest capabilityRequest, long expectedVersion, long newFileSize,
            long truncateEpoch, List truncateLog, BlockWriteData blockWriteData, ReusableBuffer buffer,
            EcOptions ecOptions, boolean sync, int epoch, QuorumResponseHandler responseHandler,
            OperationContext operationContext);

    // The backup steps that wait for a truncate log loaded from another replica.

    /**
     * A backup's write that waited for a loaded truncate log: replays the log, then writes. The
     * backups of this data service get the truncate log with the write itself (backupWrite with
     * piggy-backed truncate), so no backup loads it separately and this is not carried out.
     */
    default void replayTruncateLog(CapabilityRequest capabilityRequest, long objectNumber, long offset,
            boolean deferCommit, long newVersion, boolean conditional, List truncateLog, long length,
            BlockWriteData blockWriteData, EcOptions ecOptions, long writeNumber, ResponseHandler responseHandler,
            OperationContext operationContext) {
        responseHandler.sendError(RpcChecks.getErrorResponse(RPC$ErrorType.NOT_IMPLEMENTED,
                "Backups do not replay separately loaded truncate logs"), operationContext);
    }

    /**
     * A loaded truncate log is saved and the objects of the range offset to offset + length take
     * the EC commit id (as {@link #forwardEcListOp}).
     */
    default void updateEcObjectCommitId(CapabilityRequest capabilityRequest, long offset, long length,
            long commitId, long version, List truncateLog, ResponseHandler responseHandler,
            OperationContext operationContext) {
        final long objectSize = capabilityRequest.getOnDiskFormat().getObjectSizeBytes();
        forwardEcListOp(capabilityRequest, offset, commitId, offset / objectSize,
                (offset + length - 1) / objectSize, truncateLog, responseHandler, operationContext);
    }

    /** A backup's loaded object takes the primary's version and commit id (as updateBackupEcObjectCommitId). */
    void commitObjects(CapabilityRequest capabilityRequest, long objectNumber, long expectedVersion,
            long truncateLogTailVersion, long newVersion, long newCommitId, ResponseHandler responseHandler,
            OperationContext operationContext);

    /** A backup's reset whose missing objects are loaded is finished on the local replica. */
    void completeReset(CapabilityRequest capabilityRequest, STORAGESERVICEREPLICATION$BackupResetState state,
            ResponseHandler responseHandler, OperationContext operationContext);

    /**
     * A backup sends its state to the other replicas; the primary among them answers the reset
     * state that brings the backup up to date.
     */
    void getReplicaState(CapabilityRequest capabilityRequest, List replicas, STORAGESERVICEREPLICATION$ReplicaState state,
            ResponseHandler responseHandler, OperationContext operationContext);

    /** Same as {@link #forwardBackupInit}. */
    void initBackup(CapabilityRequest capabilityRequest, STORAGESERVICEREPLICATION$BackupInitializationState state,
            ResponseHandler responseHandler, OperationContext operationContext);

    default boolean isInaccessible(ConfigHelper configHelper) {
        return !isReplicaOnline(configHelper);
    }

    default boolean isMajorityInaccessible(int quorum, List list) {
        return !hasQuorum(quorum, list);
    }

    /** The EC state of the local replica, checked against the primary epoch (as forwardBackupState). */
    void performBackupOp(CapabilityRequest capabilityRequest, int epoch, ResponseHandler responseHandler,
            OperationContext operationContext);

    /**
     * The primary's file size, confirmed by a quorum of the replicas (their replica state); answers
     * the local size.
     */
    void queryReplicaList(CapabilityRequest capabilityRequest, List<ConfigHelper> replicas, int quorum,
            QuorumResponseHandler responseHandler, OperationContext operationContext);

    /** Same as {@link #forwardObjectWrite}. */
    void repairBackup(CapabilityRequest capabilityRequest, long objectNumber, long objectVersion, long offset,
            List list, BlockWriteData blockWriteData, ReusableBuffer reusableBuffer, EcOptions ecOptions, int epoch,
            ResponseHandler responseHandler, OperationContext operationContext);

    /** The reset's missing objects are loaded: the reset adopted locally is finished (forwardBackupResetFinish). */
    default void requestReset(CapabilityRequest capabilityRequest, STORAGESERVICEREPLICATION$BackupResetState state, int epoch, com.peldavik.data.ResponseHandler responseHandler, OperationContext operationContext) {
        forwardBackupResetFinish(capabilityRequest, state, responseHandler, operationContext);
    }

    /** Same as {@link #forwardBackupReset}. */
    void resetBackup(CapabilityRequest capabilityRequest, STORAGESERVICEREPLICATION$BackupResetState state,
            ResponseHandler responseHandler, OperationContext operationContext);

    /**
     * Checks that the primary epoch is still the local replica's: answers the local file size
     * state, or a stale epoch error.
     */
    void sendEpochCheck(CapabilityRequest capabilityRequest, int epoch, ResponseHandler responseHandler,
            OperationContext operationContext);

    /** The local replica's EC state, in full or not, checked against the primary epoch. */
    void sendFreeze(CapabilityRequest capabilityRequest, boolean full, int epoch, ResponseHandler responseHandler,
            OperationContext operationContext);

    /** The new primary epoch of the file is recorded on the local replica. */
    void sendPrimaryEpoch(CapabilityRequest capabilityRequest, int epoch, ResponseHandler responseHandler,
            OperationContext operationContext);

    /** The trimmed truncate log is saved on every replica (as sendTruncateLog). */
    void sendPurgeTruncateLog(CapabilityRequest capabilityRequest, List<ConfigHelper> replicas, int epoch,
            List<STORAGESERVICEREPLICATION$TruncateRecord> truncateLog, QuorumResponseHandler responseHandler,
            OperationContext operationContext);

    /** The EC commit of the local replica (as forwardEcCommitStateAt). */
    void setBackupFlag(CapabilityRequest capabilityRequest, long commitId, boolean full, boolean lock, int epoch,
            ResponseHandler responseHandler, OperationContext operationContext);

    /**
     * The object of the local replica takes a new version and commit id; the arguments are those of
     * ReplicationClient.backupUpdateEcObjectCommitId.
     */
    void updateBackupEcObjectCommitId(CapabilityRequest capabilityRequest, long objectNumber, long expectedVersion,
            long truncateLogTailVersion, long newVersion, long newCommitId, ResponseHandler responseHandler,
            OperationContext operationContext);

    void forwardEcDelete(CapabilityRequest request, long ecCommitId, long fileSize, long firstObjectNumber, long lastObjectNumber, long firstObjectSize, ResponseHandler responseHandler, OperationContext context);
    void forwardEcCommitState(CapabilityRequest request, long ecCommitId, boolean isRangeCommit, boolean updateTLogRemark, List replicaList, int expectedReplicaListVersion, int replicaIndexOnPrimary, QuorumResponseHandler responseHandler, OperationContext context);
    /** The truncate log from version requestId on, from the first of the replicas that has it. */
    void forwardEcRead(CapabilityRequest request, Collection replicaIds, long requestId, ResponseHandler ackHandler);
    void forwardEcPrepare(CapabilityRequest request, long fileOffset, long objectOffset, int expectedReplicaListVersion, boolean createTLogRecord, boolean recoveryRequired, STORAGESERVICE$ReadEcOptions readEcOptions, GlobalTypes$OSDWriteResponse lastObjectUpdateOnPrimary, int generationId, ResponseHandler responseHandler, OperationContext context);
    void forwardBackupState(CapabilityRequest request, int replicaListVersion, ResponseHandler responseHandler, OperationContext context);
    void forwardEcOp(CapabilityRequest request, boolean createTLogRecord, int expectedReplicaListVersion, ResponseHandler responseHandler, OperationContext context);
    void forwardBackupStateAt(CapabilityRequest request, STORAGESERVICEREPLICATION$BackupInitializationState initState, ConfigHelper targetServiceId, ResultHandler resultHandler);
    void forwardEcPrepareAt(CapabilityRequest request, long fileOffset, long objectOffset, long fenceToken, long currentEcCommitId, EcOptions ecOptions, int expectedReplicaListVersion, ResponseHandler responseHandler, OperationContext context);
    void forwardEcCommitStateAt(CapabilityRequest request, long ecCommitId, boolean isRangeCommit, boolean updateTLogRemark, int targetReplicaIndex, ResponseHandler responseHandler, OperationContext context);

    /**
     * A truncate that grows the file, on the local replica and the file's other replicas: the new
     * last object goes from objectVersion to newObjectVersion. Answers the local file size.
     */
    void sendExtend(CapabilityRequest request, long objectVersion, long newObjectVersion,
            long truncateEpoch, long newFileSize, EcOptions ecOptions, int epoch, QuorumResponseHandler handler,
            OperationContext ctx);

    /**
     * Same as {@link #sendUpdateEcCommitId}: the object's version and commit id are replaced on the
     * replicas; true when the local replica took them.
     */
    boolean sendCompareCommit(CapabilityRequest request, long objectNumber, List replicas, int quorum,
            long expectedVersion, long truncateLogTailVersion, long newVersion, long newCommitId, int epoch,
            QuorumResponseHandler handler, OperationContext ctx);
}
