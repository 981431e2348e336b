/*
 * Routes replication requests for one storage node, either applying them to the local StorageStage
 * or fanning them out to peer replicas through clients taken from ReplicationClientRegistry. Each
 * fan-out method builds a QuorumOperation with ReplicatedFileBuilder and sends to every peer with
 * a per-peer callback from getCallback. When this node takes part, the method runs its local
 * storage step after all peer sends, using getLocalCallback, so the local answer joins the same
 * quorum. The result mapper picked for each operation shapes what reaches the
 * QuorumResponseHandler. sendUpdate (with waitForPrimary) and sendUpdateEcCommitId, also reached
 * through sendCompareCommit, block the calling thread on the local write and return whether it
 * succeeded.
 */
package com.peldavik.data.ec;

import com.peldavik.common.common.ConfigHelper;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.data.BlockingRpcResult;
import com.peldavik.data.ResponseHandler;
import com.peldavik.rpc.RpcResult;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.ondisk.BlockWriteData;
import com.peldavik.data.ondisk.StorageStage;
import com.peldavik.data.replication2.QuorumResponseHandler;
import com.peldavik.data.replication2.ReplicaCallbackFactory;
import com.peldavik.data.replication2.ReplicatedFileBuilder;
import com.peldavik.data.ondisk.FileSizeState;
import com.peldavik.data.replication2.PrimaryReplicaHandler;
import com.peldavik.data.replication2.QuorumOperation;
import com.peldavik.data.replication2.WriteHandler;
import com.peldavik.data.read.ObjectReadResult;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICE$ReadEcOptions;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupInitializationState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicaState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicatedFileLockList;
import com.peldavik.proto.STORAGESERVICEREPLICATION$TruncateRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implements ReplicationRpcs using quorum-based replication.
 */
public class QuorumReplicator implements ReplicationRpcs {

    /**
     * Configuration switch read once per instance in the constructor. When true, each fan-out call
     * allocates one MessageBuffer and hands that same buffer to every peer send of the call;
     * otherwise null is passed.
     */
    private final static BooleanConstant optimizedSerializationEnabled =
            new BooleanConstant( "data.replication.enableOptimizedSerialization", false);

    /**
     * Local storage engine that carries out the steps this node performs itself.
     */
    private final StorageStage storage;
    /**
     * Source of one ReplicationClient per peer id; each send looks its client up here on every
     * call instead of keeping it in this class.
     */
    private final ReplicationClientRegistry peerSenders;
    /**
     * Id of this node. Most entry points assert that the request carries it as service id and that
     * peer lists do not contain it, because the local replica joins a quorum separately through
     * the local callback.
     */
    private final ConfigHelper localId;

    /**
     * Snapshot of optimizedSerializationEnabled taken at construction, so a later change of the
     * switch does not affect an existing instance.
     */
    private final boolean optimizedSerialization;

    public QuorumReplicator(ConfigHelper localId, StorageStage storage,
        ReplicationClientRegistry peerSenders) {
        this.localId = localId;
        this.storage = storage;
        this.peerSenders = peerSenders;
        optimizedSerialization = optimizedSerializationEnabled.get();
    }

    /**
     * Applies a backup reset to the local replica only; no peer is contacted. The service id
     * assertion, repeated in each entry point, runs only with assertions enabled, so without them
     * a request for another id goes straight to storage.
     */
    @Override
    public void forwardBackupReset(CapabilityRequest request, STORAGESERVICEREPLICATION$BackupResetState resetState, ResponseHandler responseHandler, OperationContext context) {
        assert request.getServiceId().equals(localId);

        storage.getFastWriteOps().resetBackup(request, resetState, responseHandler, context);
    }

    @Override
    public void forwardBackupResetAt(CapabilityRequest request, STORAGESERVICEREPLICATION$BackupResetState resetState, int quotaId, ResponseHandler responseHandler, OperationContext context) {
        assert request.getServiceId().equals(localId);

        storage.getFastWriteOps().resetBackupAt(request, resetState, quotaId, responseHandler, context);
    }

    @Override
    public void forwardBackupResetFenced(CapabilityRequest request, STORAGESERVICEREPLICATION$BackupResetState resetState, ResponseHandler responseHandler, OperationContext context) {
        assert request.getServiceId().equals(localId);

        storage.getFastWriteOps().resetBackupFenced(request, resetState, responseHandler, context);
    }

    @Override
    public void forwardBackupResetFinish(CapabilityRequest request, STORAGESERVICEREPLICATION$BackupResetState resetState, ResponseHandler responseHandler, OperationContext context) {
        assert request.getServiceId().equals(localId);

        storage.getFastWriteOps().finishBackupReset(request, resetState, responseHandler, context);
    }

    @Override
    public void forwardBackupInit(CapabilityRequest request, STORAGESERVICEREPLICATION$BackupInitializationState initState, ResponseHandler responseHandler, OperationContext context) {
        assert request.getServiceId().equals(localId);

        storage.getFastWriteOps().initBackup(request, initState, responseHandler, context);
    }

    /**
     * Local apply of one erasure-coded write. Its preconditions are a non-negative object number,
     * a version of at least 1, and object data that may be null only when isTruncateWrite is set.
     */
    @Override
    public void forwardWrite(CapabilityRequest request, BlockWriteData write, long fileFenceToken, boolean isReorderableWrite, boolean updateFileSize, boolean isTruncateWrite, int generationId, long lastObjectNumber, long fileSizeInBytes, ReusableBuffer objectData, EcOptions ecOptions, ResponseHandler responseHandler, OperationContext context) {
        assert request != null;
        assert write.getObjectNumber() >= 0L;
        assert write.getObjectVersion() > 0L;
        assert objectData != null || isTruncateWrite;
        assert request.getServiceId().equals(localId);

        storage.getEcUpdateOps().applyWrite(request, write, fileFenceToken, isReorderableWrite, updateFileSize, isTruncateWrite, generationId, lastObjectNumber, fileSizeInBytes, objectData, ecOptions, responseHandler, context);
    }

    /**
     * Unlike forwardWrite, null object data is tolerated here for reorderable writes rather than
     * for truncate writes; the replica list and its version go to applyReplicaListWrite as given.
     */
    @Override
    public void forwardWriteToReplicas(CapabilityRequest request, BlockWriteData write, long fileFenceToken, boolean updateFileSize, boolean isTruncateWrite, boolean isReorderableWrite, List replicaList, long fileSizeInBytes, ReusableBuffer objectData, EcOptions ecOptions, int replicaListVersion, ResponseHandler responseHandler, OperationContext context) {
        assert request != null;
        assert write.getObjectNumber() >= 0L;
        assert write.getObjectVersion() > 0L;
        assert objectData != null || isReorderableWrite;
        assert request.getServiceId().equals(localId);

        storage.getEcUpdateOps().applyReplicaListWrite(request, write, fileFenceToken, updateFileSize, isTruncateWrite, isReorderableWrite, replicaList, fileSizeInBytes, objectData, ecOptions, replicaListVersion, responseHandler, context);
    }

    /**
     * Writes one object through the EC state operations; repairBackup delegates here with the same
     * arguments.
     */
    @Override
    public void forwardObjectWrite(CapabilityRequest request, long currentObjectNumber, long currentObjectVersion, long objectOffset, List replicaList, BlockWriteData write, ReusableBuffer objectData, EcOptions ecOptions, int replicaListVersion, ResponseHandler responseHandler, OperationContext context) {
        assert request != null;
        assert write.getObjectNumber() >= 0L;
        assert write.getObjectVersion() > 0L;
        assert request.getServiceId().equals(localId);

        storage.getEcStateOps().writeObject(request, currentObjectNumber, currentObjectVersion, objectOffset, replicaList, write, objectData, ecOptions, replicaListVersion, responseHandler, context);

    }

    /**
     * Commits an object against the given replica list, which must be non-empty.
     */
    @Override
    public void forwardCommitList(CapabilityRequest request, List replicaList, long objectNumber, boolean isTLogCommit, boolean updateTLogRemark, int replicaListVersion, ResponseHandler responseHandler, OperationContext context) {
        assert !replicaList.isEmpty();
        assert request.getServiceId().equals(localId);

        storage.getEcStateOps().commitList(request, replicaList, objectNumber, isTLogCommit, updateTLogRemark, replicaListVersion, responseHandler, context);
    }

    @Override
    public void forwardListOp(CapabilityRequest request, List replicaList, int replicaListVersion, ResponseHandler responseHandler, OperationContext context) {
        assert !replicaList.isEmpty();
        assert request.getServiceId().equals(localId);

        storage.getEcStateOps().applyReplicaList(request, replicaList, replicaListVersion, responseHandler, context);
    }

    /**
     * Freezes the file locally at the given replica list version; sendFreezeFile uses this method
     * as its local step and feeds it the quorum's local callback.
     */
    @Override
    public void forwardFileOp(CapabilityRequest request, int replicaListVersion, ResponseHandler responseHandler, OperationContext context) {
        assert request.getServiceId().equals(localId);

        storage.getTruncateOps().freezeFile(request, replicaListVersion, responseHandler, context);
    }

    /**
     * Gathers replica state from the peers plus this node. replicaCount is peers + 1 because the
     * local state is reported through getLocalCallback as one more member; with 2 peers the
     * operation tracks 3 members and needs replicaQuorum acknowledgements.
     */
    @Override
    public void collectReplicaState(CapabilityRequest request, List replicaIds, int replicaQuorum, boolean retryIfOutdated, QuorumResponseHandler responseHandler, OperationContext context) {
        assert replicaIds != null;
        assert replicaQuorum > 0;
        assert request != null;
        assert responseHandler != null;
        assert !replicaIds.contains(localId);
        assert request.getServiceId().equals(localId);

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "getReplicaState: %s (quorum:%d replicas:%d)",
                request, replicaQuorum, replicaIds.size() + 1);
        }

        final QuorumOperation quOp = new ReplicatedFileBuilder()
            .setOperationName(ReplicationOp.GET_REPLICA_STATE.getName())
            .setResponseHandler(responseHandler)
            .setFileId(request.getFileId())
            .setAcksNeeded(replicaQuorum)
            .setLocalId(localId)
            .setReplicaCount(replicaIds.size() + 1)
            .setRetryOnFailure(true)
            .setResultMapper(QuorumOperation.replicaStateResultMapper())
            .build();

        final MessageBuffer temporaryMessageBuffer = optimizedSerialization ? new MessageBuffer() : null;

        // query the other replicas
        for (Object o : replicaIds) {
            final ConfigHelper serviceId = (ConfigHelper) o;
            final ReplicationClient replica = peerSenders.getClient(serviceId);

            // Each peer gets its own callback keyed by its id, so the quorum can tell which member
            // answered; retryIfOutdated is passed through as given.
            replica.requestReplicaStatus(request, retryIfOutdated, temporaryMessageBuffer, quOp.getCallback(serviceId));
        }

        // The local query is issued only after every peer request, and its answer enters the same
        // quorum through the local callback.
        storage.getFastWriteOps().getReplicaState(request, retryIfOutdated, quOp.getLocalCallback(), context);
    }

    /**
     * Pushes a replica state to every peer through queryBackupResetState, with no local step and
     * no quorum operation. ReplicaCallbackFactory is sized to the peer count, holds the
     * WriteHandler, and hands each peer its own callback.
     */
    @Override
    public void sendReplicaState(CapabilityRequest request, List replicaIds, STORAGESERVICEREPLICATION$ReplicaState replicaState, WriteHandler handler, OperationContext context) {
        assert !replicaIds.contains(localId);
        assert !replicaIds.isEmpty();
        assert request.getServiceId().equals(localId);

        final ReplicaCallbackFactory replicaCallbackFactory
                = new ReplicaCallbackFactory(replicaIds.size(), handler);

        for (Object o : replicaIds) {
            ConfigHelper replicaId = (ConfigHelper) o;
            ReplicationClient client = peerSenders.getClient(replicaId);

            client.queryBackupResetState(request, replicaState, replicaCallbackFactory.forReplica(replicaId));
        }
    }

    /**
     * Forces a backup reset on the peers only. replicaCount is the peer count with no local id, so
     * acknowledgements come from peers alone, and the assertion on acksNeededForQuorum accepts any
     * value of zero or more.
     */
    @Override
    public void sendForceBackupReset(CapabilityRequest request, Collection replicaIds, int acksNeededForQuorum, STORAGESERVICEREPLICATION$BackupResetState resetState, QuorumResponseHandler responseHandler, OperationContext context) {
        assert request != null;
        assert replicaIds != null;
        assert !replicaIds.isEmpty();
        assert resetState != null;
        assert responseHandler != null;
        assert acksNeededForQuorum > 0 || acksNeededForQuorum == 0;
        assert !replicaIds.contains(localId);
        assert request.getServiceId().equals(localId);

        // No setLocalId here, unlike the fan-outs that include this node, so getLocalCallback is
        // never used.
        final QuorumOperation operation = new ReplicatedFileBuilder()
            .setOperationName(ReplicationOp.SEND_FORCE_BACKUP_RESET.getName())
            .setFileId(request.getFileId())
            .setReplicaCount(replicaIds.size())
            .setAcksNeeded(acksNeededForQuorum)
            .setResponseHandler(responseHandler)
            .setRetryOnFailure(true)
            .setResultMapper(QuorumOperation.defaultResultMapper())
            .build();

        for (Object o : replicaIds) {
            final ConfigHelper replicaId = (ConfigHelper) o;
            final ReplicationClient client = peerSenders.getClient(replicaId);

            client.forceBackupReset(request, resetState, operation.getCallback(replicaId));
        }
    }

    /**
     * First write of an object to all replicas at once. The quorum counts peers + 1 members (2
     * peers make 3), and initialWriteResultMapper shapes the result handed to responseHandler.
     */
    @Override
    public void sendInitialFastWrite(CapabilityRequest request, List replicaIds, int acksNeededForQuorum, BlockWriteData writeData, boolean updateFileSize, boolean isTruncateWrite, ReusableBuffer objectData, EcOptions ecOptions, QuorumResponseHandler responseHandler, OperationContext context) {
        assert replicaIds != null;
        assert acksNeededForQuorum > 0;
        assert request != null;
        assert writeData.getObjectNumber() >= 0L;
        assert writeData.getObjectVersion() > 0L;
        assert responseHandler != null;
        assert !replicaIds.contains(localId);
        assert request.getServiceId().equals(localId);

        final QuorumOperation quOp = new ReplicatedFileBuilder()
            .setOperationName(ReplicationOp.SEND_INITIAL_FAST_WRITE.getName())
            .setFileId(request.getFileId())
            .setLocalId(localId)
            .setReplicaCount(replicaIds.size() + 1)
            .setAcksNeeded(acksNeededForQuorum)
            .setResponseHandler(responseHandler)
            .setRetryOnFailure(true)
            .setResultMapper(QuorumOperation.initialWriteResultMapper())
            .build();

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Assigned quorum operation %s to f:%s o:%d",
                quOp.toString(),
                request.getFileId(), writeData.getObjectNumber());
        }

        final MessageBuffer temporaryMessageBuffer = optimizedSerialization ? new MessageBuffer() : null;

        // send updates to other replicas
        for (Object o : replicaIds) {
            final ConfigHelper serviceId = (ConfigHelper) o;
            final ReplicationClient replica = peerSenders.getClient(serviceId);

            replica.initialFastWrite(request, writeData, updateFileSize,
                isTruncateWrite, objectData, ecOptions, temporaryMessageBuffer, quOp.getCallback(serviceId));
        }

        // The local write receives a view buffer created from objectData, while the peer sends
        // above received objectData itself. objectData must therefore be non-null here, since
        // createViewBuffer is called on it.
        storage.initialFastWrite(request, writeData,
            updateFileSize, isTruncateWrite, true, objectData.createViewBuffer(), ecOptions,
            quOp.getLocalCallback(), context);
    }

    /**
     * Sends an update to the peers and, when waitForPrimary is set, also writes it locally and
     * blocks until that write finishes. The return value is true only when the local write ran and
     * succeeded; without waitForPrimary it is always false, whatever the peers answer.
     */
    @Override
    public boolean sendUpdate(CapabilityRequest request, boolean waitForPrimary, List replicaIds, int acksNeededForQuorum, BlockWriteData writeData, long objectOffset, long capacity, long remoteVersion, boolean altersFileSize, boolean isTruncateWrite, boolean checkForDataConflict, boolean isReorderableWrite, ReusableBuffer objectData, EcOptions ecOptions, GlobalTypes$OSDWriteResponse expectedUpdateFromReplica, int expectedUpdateReplicaIndex, QuorumResponseHandler responseHandler, OperationContext context) {
        assert replicaIds != null;
        assert acksNeededForQuorum > 0;
        assert request != null;
        assert writeData.getObjectNumber() >= 0L;
        assert writeData.getObjectVersion() > 0L;
        assert responseHandler != null;
        assert objectData != null || isReorderableWrite;
        assert !replicaIds.contains(localId);
        assert request.getServiceId().equals(localId);

        // Settings shared by both modes; the replica count and the result mapper depend on whether
        // this node takes part.
        final ReplicatedFileBuilder bb = new ReplicatedFileBuilder()
            .setOperationName(ReplicationOp.SEND_UPDATE.getName())
            .setFileId(request.getFileId())
            .setAcksNeeded(acksNeededForQuorum)
            .setResponseHandler(responseHandler)
            .setRetryOnFailure(true);

        // With the local write, the quorum tracks peers + 1 members and localResultMapper returns
        // the local answer as the result; for example, 2 peers give a count of 3.
        if (waitForPrimary) {
            bb.setLocalId(localId)
                .setReplicaCount(replicaIds.size() + 1)
                .setResultMapper(QuorumOperation.localResultMapper(localId));
        } else {
            // Without it, only peers count and defaultResultMapper is used, so the local callback
            // is never fed.
            bb.setReplicaCount(replicaIds.size())
                .setResultMapper(QuorumOperation.defaultResultMapper());
        }

        final QuorumOperation quOp = bb.build();
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Assigned quorum operation %s to f:%s o:%d",
                quOp.toString(),
                request.getFileId(), writeData.getObjectNumber());
        }

        final MessageBuffer temporaryMessageBuffer = optimizedSerialization ? new MessageBuffer() : null;
        // Clients that report isConnected() are set aside here and sent to in a second pass, after
        // every other peer has been sent its write.
        final Collection leftovers = new ArrayList(replicaIds.size());

        // send updates to other replicas
        for (Object o : replicaIds) {
            final ConfigHelper serviceId = (ConfigHelper) o;
            final ReplicationClient replica = peerSenders.getClient(serviceId);

            // This only affects ordering: every peer still receives exactly one backupWrite,
            // either in this loop or in the leftovers loop.
            if (replica.isConnected()) {
                leftovers.add(replica);
            } else {
                // Peers that do not report connected are sent to immediately, in list order.
                replica.backupWrite(request, writeData, objectOffset,
                    capacity, remoteVersion, altersFileSize, isTruncateWrite,
                    checkForDataConflict, isReorderableWrite, objectData, ecOptions,
                    expectedUpdateFromReplica, expectedUpdateReplicaIndex, temporaryMessageBuffer, quOp.getCallback(serviceId));
            }
        }

        // send to remaining
        for (Object o : leftovers) {
            // For deferred peers the callback is looked up by the client's getDeviceId() rather
            // than by the id taken from replicaIds.
            final ReplicationClient remaining = (ReplicationClient) o;
            remaining.backupWrite(request, writeData, objectOffset, capacity, remoteVersion,
                altersFileSize, isTruncateWrite, checkForDataConflict, isReorderableWrite, objectData, ecOptions,
                expectedUpdateFromReplica, expectedUpdateReplicaIndex, temporaryMessageBuffer,
                quOp.getCallback(remaining.getDeviceId()));
        }

        if (waitForPrimary) {
            // The local write reports into a BlockingRpcResult instead of the quorum callback, so
            // its outcome can be inspected here before it is passed on.
            final BlockingRpcResult blockingRpcResult = BlockingRpcResult.create();

            // objectData may be null for reorderable writes, so a view is made only when there is
            // data; otherwise storage gets null.
            ReusableBuffer writeBuf = null == objectData ? null : objectData.createViewBuffer();
            storage.writeUpdate(request, writeData, objectOffset,
                altersFileSize, isTruncateWrite, true, checkForDataConflict,
                isReorderableWrite, remoteVersion, writeBuf, ecOptions,
                expectedUpdateFromReplica, expectedUpdateReplicaIndex, blockingRpcResult, context);
            // Blocks the calling thread until storage answers; all peer writes were issued before
            // this point.
            final RpcResult rpcResult = blockingRpcResult.awaitResult(context);

            // The local outcome is passed into the quorum by hand, as an error or as an
            // OSDWriteResponse, and it also decides the boolean returned.
            if (rpcResult.hasError()) {
                quOp.getLocalCallback().sendError(rpcResult.getError(), context);

                return false;
            } else {
                // The cast relies on writeUpdate delivering an OSDWriteResponse when it succeeds.
                quOp.getLocalCallback().send((GlobalTypes$OSDWriteResponse)rpcResult.getValue(), context);

                return true;
            }
        }

        return false;
    }

    /**
     * Updates an object's EC commit id on the peers and locally. Here this node always takes part,
     * and its update is awaited synchronously. The method returns true only when the local update
     * succeeded, and fileSizeInBytes is sent to the peers only.
     */
    @Override
    public boolean sendUpdateEcCommitId(CapabilityRequest request, long objectNumber, List replicaIds, int acksNeededForQuorum, long objectOffset, long fileSizeInBytes, long objectVersion, long remoteEcCommitId, int replicaListVersion, QuorumResponseHandler responseHandler, OperationContext context) {
        assert replicaIds != null;
        assert acksNeededForQuorum > 0;
        assert request != null;
        assert objectNumber >= 0L;
        assert objectVersion > 0L;
        assert responseHandler != null;
        assert !replicaIds.contains(localId);
        assert request.getServiceId().equals(localId);

        // There is no opt-out here as in sendUpdate; setLocalId is always applied, so the quorum
        // expects the local update.
        final QuorumOperation quOp = new ReplicatedFileBuilder()
            .setOperationName(ReplicationOp.SEND_UPDATE_EC_OBJECT_COMMIT_ID.getName())
            .setFileId(request.getFileId())
            .setLocalId(localId)
            .setReplicaCount(replicaIds.size() + 1)
            .setAcksNeeded(acksNeededForQuorum)
            .setResponseHandler(responseHandler)
            .setRetryOnFailure(true)
            .setResultMapper(QuorumOperation.defaultResultMapper())
            .build();

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Assigned quorum operation %s to f:%s o:%d",
                quOp, request.getFileId(), objectNumber);
        }

        // Same two-pass order as sendUpdate: peers whose client reports connected are sent to
        // after the rest.
        final Collection leftovers = new ArrayList(replicaIds.size());

        // send updates to other replicas
        for (Object o : replicaIds) {
            final ConfigHelper serviceId = (ConfigHelper) o;
            final ReplicationClient replica = peerSenders.getClient(serviceId);

            if (replica.isConnected()) {
                leftovers.add(replica);
            } else {
                replica.backupUpdateEcObjectCommitId(request, objectNumber, objectOffset,
                    fileSizeInBytes, objectVersion,
                    remoteEcCommitId, replicaListVersion,
                    quOp.getCallback(serviceId));
            }
        }

        // send to remaining
        for (Object o : leftovers) {
            final ReplicationClient remaining = (ReplicationClient) o;
            remaining.backupUpdateEcObjectCommitId(request, objectNumber, objectOffset,
                fileSizeInBytes, objectVersion,
                remoteEcCommitId, replicaListVersion,
                quOp.getCallback(remaining.getDeviceId()));
        }

        // The local update starts only after every peer has been sent its request, and then the
        // calling thread waits for it.
        final BlockingRpcResult blockingRpcResult = BlockingRpcResult.create();
        storage.updateEcCommitId(request, objectNumber, objectOffset, objectVersion,
            remoteEcCommitId, replicaListVersion,
            blockingRpcResult, context);
        final RpcResult rpcResult = blockingRpcResult.awaitResult(context);

        // An error is passed into the quorum and yields false; the peer requests already sent stay
        // in flight.
        if (rpcResult.hasError()) {
            quOp.getLocalCallback().sendError(rpcResult.getError(), context);

            return false;
        } else {
            // The local callback carries only success.
            quOp.getLocalCallback().send(rpcResult.getValue(), context);

            return true;
        }
    }

    /**
     * Deletes a range of EC objects locally. The assertions allow a commit id of 0 but require a
     * file size, a last object number and a first object size of at least 1; firstObjectNumber is
     * not checked.
     */
    @Override
    public void forwardEcDelete(CapabilityRequest request, long ecCommitId, long fileSize, long firstObjectNumber, long lastObjectNumber, long firstObjectSize, ResponseHandler responseHandler, OperationContext context) {
        assert request != null;
        assert ecCommitId >= 0L;
        assert fileSize > 0L;
        assert lastObjectNumber > 0L;
        assert firstObjectSize > 0L;
        assert request.getServiceId().equals(localId);

        storage.getWriteOps().deleteEcObjects(request, ecCommitId, fileSize, firstObjectNumber,
            lastObjectNumber, firstObjectSize, responseHandler, context);
    }

    /**
     * Here the commit id and the first and last object numbers must all be at least 1, while
     * fileOffset may be 0; replicaList is passed through without checks.
     */
    @Override
    public void forwardEcListOp(CapabilityRequest request, long fileOffset, long ecCommitId, long firstObjectNumber, long lastObjectNumber, List replicaList, ResponseHandler responseHandler, OperationContext context) {
        assert request != null;
        assert fileOffset >= 0L;
        assert firstObjectNumber > 0L;
        assert lastObjectNumber > 0L;
        assert ecCommitId > 0L;
        assert request.getServiceId().equals(localId);

        storage.getWriteOps().applyEcList(request, fileOffset, ecCommitId, firstObjectNumber,
            lastObjectNumber, replicaList, responseHandler, context);
    }

    /**
     * Truncates and writes locally with a view of objectData, so objectData must be non-null even
     * though no assertion states it.
     */
    @Override
    public void forwardEcWrite(CapabilityRequest request, long fileOffset, long objectOffset, long fileSizeInBytes, List remoteWrites, BlockWriteData writtenBlockWriteData, ReusableBuffer objectData, EcOptions ecOptions, boolean ackAfterCommit, int expectedReplicaListVersion, ResponseHandler responseHandler, OperationContext context) {
        assert request.getServiceId().equals(localId);

        storage.truncateAndWrite(request, fileOffset, true,
            objectOffset, fileSizeInBytes, remoteWrites, writtenBlockWriteData,
            objectData.createViewBuffer(), ecOptions, ackAfterCommit,
            expectedReplicaListVersion, responseHandler, context);

    }

    /**
     * Sends a truncate-plus-write to the peers only. replicaCount is the peer count, and this
     * method makes no local write.
     */
    @Override
    public void sendTruncateAndWrite(CapabilityRequest request, List replicaIds, int acksNeededForQuorum, long fileSize, long fileOffset, long ecCommitId, List truncatedObjects, BlockWriteData writeData, ReusableBuffer objectData, EcOptions ecOptions, int newReplicaListVersion, QuorumResponseHandler responseHandler, OperationContext context) {
        assert replicaIds != null;
        assert !replicaIds.isEmpty();
        assert acksNeededForQuorum > 0;
        assert request != null;
        assert writeData.getObjectNumber() >= 0L;
        assert writeData.getObjectVersion() > 0L;
        assert responseHandler != null;
        assert objectData != null;
        assert !replicaIds.contains(localId);
        assert request.getServiceId().equals(localId);

        final QuorumOperation quOp = new ReplicatedFileBuilder()
            .setOperationName(ReplicationOp.SEND_TRUNCATE_AND_WRITE.getName())
            .setFileId(request.getFileId())
            .setReplicaCount(replicaIds.size())
            .setAcksNeeded(acksNeededForQuorum)
            .setResponseHandler(responseHandler)
            .setRetryOnFailure(true)
            .setResultMapper(QuorumOperation.defaultResultMapper())
            .build();

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Assigned quorum operation %s to f:%s o:%d",
                quOp.toString(),
                request.getFileId(), writeData.getObjectNumber());
        }

        final MessageBuffer temporaryMessageBuffer = optimizedSerialization ? new MessageBuffer() : null;

        // send updates to other replicas
        for (Object o : replicaIds) {
            final ConfigHelper serviceId = (ConfigHelper) o;
            final ReplicationClient replica = peerSenders.getClient(serviceId);

            replica.backupWriteWithTruncate(request, fileSize, fileOffset, ecCommitId, truncatedObjects,
                writeData, objectData, ecOptions, newReplicaListVersion,
                temporaryMessageBuffer, quOp.getCallback(serviceId));
        }
    }

    /**
     * Records the epoch on local storage only; no peer is contacted.
     */
    @Override
    public void sendPrimaryEpoch(CapabilityRequest request, int epoch, ResponseHandler responseHandler,
            OperationContext context) {
        assert request.getServiceId().equals(localId);
        storage.setPrimaryEpoch(request, epoch, responseHandler, context);
    }

    /**
     * Local read only; no peer is contacted, and all read options go to storage as given.
     */
    @Override
    public void sendRead(CapabilityRequest request, long objectNumber, long offset, int length,
            boolean verifyCrc, boolean useCache, STORAGESERVICE$ReadEcOptions readOptions,
            GlobalTypes$OSDWriteResponse expected, int epoch, ResponseHandler responseHandler,
            OperationContext context) {
        assert request.getServiceId().equals(localId);
        storage.read(request, objectNumber, offset, length, verifyCrc, useCache, readOptions, expected,
            epoch, responseHandler, context);
    }

    /**
     * Peers come from request.getReplicas() instead of a parameter, and the threshold is derived
     * from the total member count through PrimaryReplicaHandler.quorumSize instead of being passed
     * in.
     */
    @Override
    public void sendTruncateWrite(CapabilityRequest request, long expectedVersion, long newFileSize,
            long truncateEpoch, List truncateLog, BlockWriteData writeData, ReusableBuffer objectData,
            EcOptions ecOptions, boolean sync, int epoch, QuorumResponseHandler responseHandler,
            OperationContext context) {
        assert objectData != null;
        assert request.getServiceId().equals(localId);
        final List replicaIds = request.getReplicas();
        // This node counts toward the quorum like the peers; the result is the local answer.
        final QuorumOperation quOp = new ReplicatedFileBuilder()
            .setOperationName(ReplicationOp.SEND_TRUNCATE_AND_WRITE.getName())
            .setFileId(request.getFileId())
            .setLocalId(localId)
            .setReplicaCount(replicaIds.size() + 1)
            .setAcksNeeded(PrimaryReplicaHandler.quorumSize(replicaIds.size() + 1))
            .setResponseHandler(responseHandler)
            .setRetryOnFailure(true)
            .setResultMapper(QuorumOperation.localResultMapper(localId))
            .build();

        final MessageBuffer temporaryMessageBuffer = optimizedSerialization ? new MessageBuffer() : null;
        for (Object o : replicaIds) {
            final ConfigHelper serviceId = (ConfigHelper) o;
            peerSenders.getClient(serviceId).backupWriteWithTruncate(request, expectedVersion, newFileSize,
                truncateEpoch, truncateLog, writeData, objectData, ecOptions, epoch,
                temporaryMessageBuffer, quOp.getCallback(serviceId));
        }
        // sync reaches only the local write, and the local write gets a view of objectData while
        // the peers were given objectData itself.
        storage.truncateAndWrite(request, expectedVersion, sync, newFileSize, truncateEpoch, truncateLog,
            writeData, objectData.createViewBuffer(), ecOptions, true, epoch, quOp.getLocalCallback(), context);
    }

    /**
     * Shrinks the file on the peers and locally, with this node as one of the peers + 1 members.
     * WriteResponseCollector folds the members' write responses into one FileSizeUpdateTracker,
     * which becomes the result.
     */
    @Override
    public void sendTruncateShrink(CapabilityRequest request, List replicaIds, int acksNeededForQuorum, List truncatedObjects, EcOptions ecOptions, int newReplicaListVersion, QuorumResponseHandler responseHandler, OperationContext context) {
        assert !replicaIds.contains(localId);
        assert request.getServiceId().equals(localId);

        final QuorumOperation quOp = new ReplicatedFileBuilder()
            .setOperationName(ReplicationOp.SEND_TRUNCATE_SHRINK.getName())
            .setFileId(request.getFileId())
            .setLocalId(localId)
            .setReplicaCount(replicaIds.size() + 1)
            .setAcksNeeded(acksNeededForQuorum)
            .setResponseHandler(responseHandler)
            .setRetryOnFailure(true)
            .setResultMapper(new WriteResponseCollector(this))
            .build();

        final MessageBuffer temporaryMessageBuffer = optimizedSerialization ? new MessageBuffer() : null;

        // send updates to other replicas
        for (Object o : replicaIds) {
            final ConfigHelper serviceId = (ConfigHelper) o;
            final ReplicationClient replica = peerSenders.getClient(serviceId);

            replica.backupTruncateShrink(request, truncatedObjects, ecOptions, newReplicaListVersion,
                temporaryMessageBuffer, quOp.getCallback(serviceId));
        }

        // The last list element is taken as the truncate record for the local step. If
        // truncatedObjects is empty, get(-1) throws IndexOutOfBoundsException after the peer
        // requests have already gone out.
        final STORAGESERVICEREPLICATION$TruncateRecord truncateRecord =
            (STORAGESERVICEREPLICATION$TruncateRecord) truncatedObjects.get(truncatedObjects.size() - 1);

        // These fields must be present in that record for the local truncate; the check runs only
        // with assertions enabled.
        assert truncateRecord.hasTruncateEpoch();
        assert truncateRecord.hasVersion();
        assert truncateRecord.hasFileSizeInBytes();
        assert truncateRecord.hasLastObjectNumber();

        storage.truncateAndSaveLog(request, truncateRecord, truncatedObjects, ecOptions,
                newReplicaListVersion, quOp.getLocalCallback(), context);
    }

    /**
     * Every member must acknowledge here, because acksNeeded is peers + 1, the full replica count
     * (2 peers need 3 acks). acksNeededForQuorum does not set the threshold; it is forwarded to
     * the peers and to the local save instead. sendPurgeTruncateLog also lands here.
     */
    @Override
    public void sendTruncateLog(CapabilityRequest request, List replicaIds, int acksNeededForQuorum, List truncatedObjects, QuorumResponseHandler responseHandler, OperationContext context) {
        assert request.getServiceId().equals(localId);

        final QuorumOperation quOp = new ReplicatedFileBuilder()
            .setOperationName(ReplicationOp.SEND_TRUNCATE_LOG.getName())
            .setFileId(request.getFileId())
            .setLocalId(localId)
            .setReplicaCount(replicaIds.size() + 1)
            .setAcksNeeded(replicaIds.size() + 1)
            .setResponseHandler(responseHandler)
            .setRetryOnFailure(true)
            .setResultMapper(QuorumOperation.defaultResultMapper())
            .build();

        final MessageBuffer temporaryMessageBuffer = optimizedSerialization ? new MessageBuffer() : null;

        // send updates to other replicas
        for (Object o : replicaIds) {
            final ConfigHelper serviceId = (ConfigHelper) o;
            final ReplicationClient replica = peerSenders.getClient(serviceId);

            replica.setTruncateLog(request, acksNeededForQuorum,
                truncatedObjects, temporaryMessageBuffer, quOp.getCallback(serviceId));
        }

        // The local save gets no truncate record and no EC options, only the log list.
        storage.truncateAndSaveLog(request, null, truncatedObjects, null,
                acksNeededForQuorum, quOp.getLocalCallback(), context);
    }

    /**
     * Sends file locks to the peers only; replicaCount excludes this node, and no local step runs.
     */
    @Override
    public void sendFileLockList(CapabilityRequest request, STORAGESERVICEREPLICATION$ReplicatedFileLockList fileLocks, List replicaIds, int acksNeededForQuorum, QuorumResponseHandler responseHandler, OperationContext context) {
        assert !replicaIds.contains(localId);
        assert request.getServiceId().equals(localId);

        final QuorumOperation quOp = new ReplicatedFileBuilder()
            .setOperationName(ReplicationOp.SEND_FILE_LOCK_LIST.getName())
            .setFileId(request.getFileId())
            .setReplicaCount(replicaIds.size())
            .setAcksNeeded(acksNeededForQuorum)
            .setResponseHandler(responseHandler)
            .setRetryOnFailure(true)
            .setResultMapper(QuorumOperation.defaultResultMapper())
            .build();

        final MessageBuffer temporaryMessageBuffer = optimizedSerialization ? new MessageBuffer() : null;

        // send updates to other replicas
        for (Object o : replicaIds) {
            final ConfigHelper serviceId = (ConfigHelper) o;
            final ReplicationClient replica = peerSenders.getClient(serviceId);

            replica.setFileLockList(request, fileLocks, temporaryMessageBuffer, quOp.getCallback(serviceId));
        }
    }

    /**
     * Commits EC state on the peers and locally. The first assertion allows a commit id of 0 only
     * for range commits; for example, ecCommitId 0 with isRangeCommit false fails it.
     */
    @Override
    public void forwardEcCommitState(CapabilityRequest request, long ecCommitId, boolean isRangeCommit, boolean updateTLogRemark, List replicaList, int expectedReplicaListVersion, int replicaIndexOnPrimary, QuorumResponseHandler responseHandler, OperationContext context) {
        assert ecCommitId > 0L
            || (isRangeCommit && ecCommitId >= 0L) : "Invalid EC commit id " + ecCommitId;
        assert replicaList != null;
        assert expectedReplicaListVersion > 0;
        assert request != null;
        assert responseHandler != null;
        assert !replicaList.contains(localId);
        assert request.getServiceId().equals(localId);

        // Retry on failure is off here, unlike most operations in this class.
        final QuorumOperation quOp = new ReplicatedFileBuilder()
            .setOperationName(ReplicationOp.SEND_EC_COMMIT.getName())
            .setFileId(request.getFileId())
            .setLocalId(localId)
            .setReplicaCount(replicaList.size() + 1)
            .setAcksNeeded(expectedReplicaListVersion)
            .setResponseHandler(responseHandler)
            .setRetryOnFailure(false)
            .setResultMapper(QuorumOperation.localResultMapper(localId))
            .build();

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Assigned quorum operation %s to f:%s",
                quOp.toString(),
                request.getFileId());
        }

        final MessageBuffer temporaryMessageBuffer = optimizedSerialization ? new MessageBuffer() : null;

        // send updates to other replicas
        for (Object o : replicaList) {
            final ConfigHelper serviceId = (ConfigHelper) o;
            final ReplicationClient replica = peerSenders.getClient(serviceId);

            replica.backupECCommit(request, ecCommitId, isRangeCommit, updateTLogRemark,
                replicaIndexOnPrimary, temporaryMessageBuffer, quOp.getCallback(serviceId));
        }

        // The local commit runs after all peer sends and reports through the local callback, whose
        // answer localResultMapper returns as the result.
        storage.commitEcState(request, ecCommitId, isRangeCommit, updateTLogRemark,
            replicaIndexOnPrimary, quOp.getLocalCallback(), context);
    }

    @Override
    public void forwardEcRead(CapabilityRequest request, Collection replicaIds, long requestId, ResponseHandler ackHandler) {
        assert !replicaIds.contains(localId);
        assert request.getServiceId().equals(localId);

        // The first peer that has the truncate log from requestId on answers it (FanOutCallback).
        // There is no quorum operation and no local read here.
        final FanOutCallback ackCollector = new FanOutCallback(this, ackHandler, replicaIds);
        for (Object o : replicaIds) {
            final ConfigHelper serviceId = (ConfigHelper) o;
            final ReplicationClient replica = peerSenders.getClient(serviceId);

            // All peers share one collector instead of getting per-peer callbacks.
            replica.getTruncateLog(request, requestId, ackCollector);
        }
    }

    /**
     * The flag is passed as the retryIfOutdated argument of the local replica state query.
     */
    @Override
    public void forwardBackupFlag(CapabilityRequest request, boolean backupFlag, ResponseHandler responseHandler, OperationContext context) {
        assert request.getServiceId().equals(localId);

        storage.getFastWriteOps().getReplicaState(request, backupFlag, responseHandler, context);
    }

    @Override
    public void forwardFileState(CapabilityRequest request, int replicaListVersion, ResponseHandler responseHandler, OperationContext context) {
        assert request.getServiceId().equals(localId);

        storage.getFileState(request, replicaListVersion, responseHandler, context);
    }

    /**
     * Syncs the file on all peers and locally; the quorum counts peers + 1 members and returns the
     * local answer.
     */
    @Override
    public void sendSyncFile(CapabilityRequest request, List replicaIds, int acksNeededForQuorum, QuorumResponseHandler responseHandler, OperationContext context) {
        assert request != null;
        assert replicaIds != null;
        assert acksNeededForQuorum > 0;
        assert responseHandler != null;
        assert !replicaIds.contains(localId);
        assert request.getServiceId().equals(localId);

        final QuorumOperation quOp = new ReplicatedFileBuilder()
            .setOperationName(ReplicationOp.SEND_SYNC_FILE.getName())
            .setFileId(request.getFileId())
            .setLocalId(localId)
            .setReplicaCount(replicaIds.size() + 1)
            .setAcksNeeded(acksNeededForQuorum)
            .setResponseHandler(responseHandler)
            .setRetryOnFailure(true)
            .setResultMapper(QuorumOperation.localResultMapper(localId))
            .build();

        final MessageBuffer temporaryMessageBuffer = optimizedSerialization ? new MessageBuffer() : null;

        // send updates to other replicas
        for (Object o : replicaIds) {
            final ConfigHelper serviceId = (ConfigHelper) o;
            final ReplicationClient replica = peerSenders.getClient(serviceId);

            replica.backupSyncFile(request, temporaryMessageBuffer, quOp.getCallback(serviceId));
        }

        storage.syncFile(request, quOp.getLocalCallback(), context);
    }

    /**
     * Freezes the file on the peers and locally at newListVersion, without retrying failed
     * members.
     */
    @Override
    public void sendFreezeFile(CapabilityRequest request, List replicaIds, int acksNeededForQuorum, int newListVersion, QuorumResponseHandler responseHandler, OperationContext context) {
        assert request.getServiceId().equals(localId);
        assert !replicaIds.contains(localId);

        final QuorumOperation quOp = new ReplicatedFileBuilder()
            .setOperationName(ReplicationOp.SEND_FREEZE_FILE.getName())
            .setFileId(request.getFileId())
            .setLocalId(localId)
            .setReplicaCount(replicaIds.size() + 1)
            .setAcksNeeded(acksNeededForQuorum)
            .setResponseHandler(responseHandler)
            .setRetryOnFailure(false)
            .setResultMapper(QuorumOperation.localResultMapper(localId))
            .build();

        final MessageBuffer temporaryMessageBuffer = optimizedSerialization ? new MessageBuffer() : null;

        // send updates to other replicas
        for (Object o : replicaIds) {
            final ConfigHelper serviceId = (ConfigHelper) o;
            final ReplicationClient replica = peerSenders.getClient(serviceId);

            replica.backupFreezeFile(request, newListVersion, temporaryMessageBuffer, quOp.getCallback(serviceId));
        }

        // The local freeze is issued after the peers, through forwardFileOp instead of a direct
        // storage call here.
        forwardFileOp(request, newListVersion, quOp.getLocalCallback(), context);
    }

    /**
     * Local read with EC preparation options. It asserts non-negative offsets and a replica list
     * version of at least 1.
     */
    @Override
    public void forwardEcPrepare(CapabilityRequest request, long fileOffset, long objectOffset, int expectedReplicaListVersion, boolean createTLogRecord, boolean recoveryRequired, STORAGESERVICE$ReadEcOptions readEcOptions, GlobalTypes$OSDWriteResponse lastObjectUpdateOnPrimary, int generationId, ResponseHandler responseHandler, OperationContext context) {
        assert request != null;
        assert fileOffset >= 0L;
        assert objectOffset >= 0L;
        assert expectedReplicaListVersion > 0;
        assert responseHandler != null;
        assert request.getServiceId().equals(localId);

        storage.read(request, fileOffset, objectOffset, expectedReplicaListVersion,
            createTLogRecord, recoveryRequired, readEcOptions, lastObjectUpdateOnPrimary,
            generationId, responseHandler, context);
    }

    @Override
    public void forwardBackupState(CapabilityRequest request, int replicaListVersion, ResponseHandler responseHandler, OperationContext context){
        assert request.getServiceId().equals(localId);

        storage.getBackupState(request, replicaListVersion, responseHandler, context);
    }

    @Override
    public void forwardEcOp(CapabilityRequest request, boolean createTLogRecord, int expectedReplicaListVersion, ResponseHandler responseHandler, OperationContext context) {
        assert request.getServiceId().equals(localId);

        storage.getEcState(request, createTLogRecord, expectedReplicaListVersion,
            responseHandler, context);
    }

    /**
     * Initializes the backup on one named peer, never on this node (asserted), with no quorum; the
     * outcome goes straight to resultHandler.
     */
    @Override
    public void forwardBackupStateAt(CapabilityRequest request, STORAGESERVICEREPLICATION$BackupInitializationState initState, ConfigHelper targetServiceId, ResultHandler resultHandler) {
        assert !targetServiceId.equals(localId);
        assert request.getServiceId().equals(localId);

        ReplicationClient replica = peerSenders.getClient(targetServiceId);
        replica.initializeBackup(request, initState, resultHandler);
    }

    /**
     * Extends the file through a local truncateExtend; no peer is contacted.
     */
    @Override
    public void forwardEcPrepareAt(CapabilityRequest request, long fileOffset,
                                   long objectOffset, long fenceToken,
                                   long currentEcCommitId,
                                   EcOptions ecOptions, int expectedReplicaListVersion, ResponseHandler responseHandler, OperationContext context) {
        assert request.getServiceId().equals(localId);

        storage.truncateExtend(request, fileOffset, objectOffset,
            fenceToken, currentEcCommitId,
            ecOptions, expectedReplicaListVersion, responseHandler, context);
    }

    @Override
    public void forwardEcCommitStateAt(CapabilityRequest request, long ecCommitId, boolean isRangeCommit, boolean updateTLogRemark, int targetReplicaIndex, ResponseHandler responseHandler, OperationContext context) {
        assert request.getServiceId().equals(localId);

        storage.commitEcState(request, ecCommitId, isRangeCommit,
            updateTLogRemark, targetReplicaIndex, responseHandler, context);
    }

    /**
     * A peer counts as online when its client reports isRegistered(); the isConnected() state that
     * orders sends in sendUpdate is not consulted here.
     */
    @Override
    public boolean isReplicaOnline(ConfigHelper deviceId) {
        ReplicationClient sender = peerSenders.getClient(deviceId);
        return sender.isRegistered();
    }

    /**
     * Decides from client registration state alone, without sending anything.
     */
    @Override
    public boolean hasQuorum(int acksNeededForQuorum, List replicaList) {
        assert replicaList != null;
        assert !replicaList.isEmpty();
        assert acksNeededForQuorum > 0;
        assert !replicaList.contains(localId);

        // matchCount counts online peers only; this node is not included.
        int matchCount = 0;
        for (Object o : replicaList) {
            final ConfigHelper helper = (ConfigHelper) o;

            if (isReplicaOnline(helper)) {
                matchCount++;
            }
        }

        // Needs more than n + 1 - acks online peers for n peers. For example, 4 peers and 3 acks
        // need more than 2, so 3 online peers pass and 2 fail.
        return matchCount > (replicaList.size() + 1 - acksNeededForQuorum);
    }

    /**
     * Extends the file on the peers and locally. As in sendTruncateWrite, the peers come from
     * request.getReplicas() and the threshold from PrimaryReplicaHandler.quorumSize.
     */
    @Override
    public void sendExtend(CapabilityRequest request, long objectVersion, long newObjectVersion,
            long truncateEpoch, long newFileSize, EcOptions ecOptions, int epoch,
            QuorumResponseHandler responseHandler, OperationContext context) {
        assert request.getServiceId().equals(localId);
        final List replicaIds = request.getReplicas();
        // This node counts toward the quorum like the peers; the result is the local file size.
        final QuorumOperation quOp = new ReplicatedFileBuilder()
            .setOperationName(ReplicationOp.SEND_TRUNCATE_EXTEND.getName())
            .setFileId(request.getFileId())
            .setLocalId(localId)
            .setReplicaCount(replicaIds.size() + 1)
            .setAcksNeeded(PrimaryReplicaHandler.quorumSize(replicaIds.size() + 1))
            .setResponseHandler(responseHandler)
            .setRetryOnFailure(true)
            .setResultMapper(QuorumOperation.localResultMapper(localId))
            .build();

        // Every peer receives the same versions, size and epoch, each with its own callback.
        for (Object o : replicaIds) {
            final ConfigHelper serviceId = (ConfigHelper) o;
            peerSenders.getClient(serviceId).backupTruncateExtend(request, objectVersion, newObjectVersion,
                truncateEpoch, newFileSize, ecOptions, epoch, quOp.getCallback(serviceId));
        }

        // The local step answers the new end of file object as read back; its file size counts.
        final ResponseHandler local = quOp.getLocalCallback();
        // Storage answers with an ObjectReadResult, which this adapter reduces to a file size for
        // the quorum.
        storage.truncateExtend(request, objectVersion, newObjectVersion, truncateEpoch, newFileSize,
            ecOptions, epoch, new ResponseHandler<ObjectReadResult>() {
                @Override
                public void deliver(ObjectReadResult result, OperationContext ctx) {
                    // Only the file size is used, so the read-back data buffer is returned with
                    // BufferPool.free before answering.
                    BufferPool.free(result.getData());
                    local.send(result.getFileSize(), ctx);
                }

                // Local errors go to the quorum as given.
                @Override
                public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext ctx) {
                    local.sendError(error, ctx);
                }
            }, context);
    }

    /**
     * Local file state query only; no peer is contacted.
     */
    @Override
    public void sendEpochCheck(CapabilityRequest request, int epoch, ResponseHandler responseHandler,
            OperationContext context) {
        assert request.getServiceId().equals(localId);

        storage.getFileState(request, epoch, responseHandler, context);
    }

    /**
     * Peers are asked for their state with retryIfOutdated set to false.
     */
    @Override
    public void queryReplicaList(CapabilityRequest request, List<ConfigHelper> replicaIds, int acksNeededForQuorum,
            QuorumResponseHandler responseHandler, OperationContext context) {
        assert !replicaIds.contains(localId);
        assert request.getServiceId().equals(localId);

        // The peers answer their replica state; the quorum maps to the local file size.
        final QuorumOperation quOp = new ReplicatedFileBuilder()
            .setOperationName(ReplicationOp.GET_REPLICA_STATE.getName())
            .setFileId(request.getFileId())
            .setLocalId(localId)
            .setReplicaCount(replicaIds.size() + 1)
            .setAcksNeeded(acksNeededForQuorum)
            .setResponseHandler(responseHandler)
            .setRetryOnFailure(true)
            .setResultMapper(QuorumOperation.localResultMapper(localId))
            .build();

        final MessageBuffer temporaryMessageBuffer = optimizedSerialization ? new MessageBuffer() : null;
        for (ConfigHelper serviceId : replicaIds) {
            peerSenders.getClient(serviceId).requestReplicaStatus(request, false, temporaryMessageBuffer,
                quOp.getCallback(serviceId));
        }

        final ResponseHandler local = quOp.getLocalCallback();
        // The local file state is queried with a replica list version of 0, and only its
        // sizeResponse is passed to the local callback.
        storage.getFileState(request, 0, new ResponseHandler<FileSizeState>() {
            @Override
            public void deliver(FileSizeState state, OperationContext ctx) {
                local.send(state.sizeResponse, ctx);
            }

            @Override
            public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext ctx) {
                local.sendError(error, ctx);
            }
        }, context);
    }

    /**
     * Local EC state query only: full is passed as the createTLogRecord flag and epoch as the
     * expected replica list version.
     */
    @Override
    public void sendFreeze(CapabilityRequest request, boolean full, int epoch, ResponseHandler responseHandler,
            OperationContext context) {
        assert request.getServiceId().equals(localId);

        storage.getEcState(request, full, epoch, responseHandler, context);
    }

    /**
     * Delegates to sendTruncateLog, where every member must acknowledge whatever integer is
     * passed; epoch arrives there as acksNeededForQuorum and is forwarded to the peers and to the
     * local save.
     */
    @Override
    public void sendPurgeTruncateLog(CapabilityRequest request, List<ConfigHelper> replicaIds, int epoch,
            List<STORAGESERVICEREPLICATION$TruncateRecord> truncateLog, QuorumResponseHandler responseHandler,
            OperationContext context) {
        sendTruncateLog(request, replicaIds, epoch, truncateLog, responseHandler, context);
    }

    /**
     * Delegates to sendUpdateEcCommitId, so it blocks on the local update and returns true only if
     * that update succeeded.
     */
    @Override
    public boolean sendCompareCommit(CapabilityRequest request, long objectNumber, List replicaIds,
            int acksNeededForQuorum, long expectedVersion, long truncateLogTailVersion, long newVersion,
            long newCommitId, int epoch, QuorumResponseHandler responseHandler, OperationContext context) {
        return sendUpdateEcCommitId(request, objectNumber, replicaIds, acksNeededForQuorum, expectedVersion,
            truncateLogTailVersion, newVersion, newCommitId, epoch, responseHandler, context);
    }

    // The backup's steps on the local replica.

    @Override
    public void initBackup(CapabilityRequest request, STORAGESERVICEREPLICATION$BackupInitializationState state,
            ResponseHandler responseHandler, OperationContext context) {
        forwardBackupInit(request, state, responseHandler, context);
    }

    @Override
    public void resetBackup(CapabilityRequest request, STORAGESERVICEREPLICATION$BackupResetState state,
            ResponseHandler responseHandler, OperationContext context) {
        forwardBackupReset(request, state, responseHandler, context);
    }

    @Override
    public void completeReset(CapabilityRequest request, STORAGESERVICEREPLICATION$BackupResetState state,
            ResponseHandler responseHandler, OperationContext context) {
        forwardBackupResetFinish(request, state, responseHandler, context);
    }

    /**
     * Backup-side alias of forwardObjectWrite with identical arguments.
     */
    @Override
    public void repairBackup(CapabilityRequest request, long currentObjectNumber, long currentObjectVersion,
            long objectOffset, List replicaList, BlockWriteData write, ReusableBuffer objectData,
            EcOptions ecOptions, int replicaListVersion, ResponseHandler responseHandler, OperationContext context) {
        forwardObjectWrite(request, currentObjectNumber, currentObjectVersion, objectOffset, replicaList, write,
            objectData, ecOptions, replicaListVersion, responseHandler, context);
    }

    @Override
    public void performBackupOp(CapabilityRequest request, int epoch, ResponseHandler responseHandler,
            OperationContext context) {
        forwardBackupState(request, epoch, responseHandler, context);
    }

    /**
     * Commits EC state locally: full goes in as the range-commit flag, lock as the truncate-log
     * remark flag and epoch as the replica index.
     */
    @Override
    public void setBackupFlag(CapabilityRequest request, long commitId, boolean full, boolean lock, int epoch,
            ResponseHandler responseHandler, OperationContext context) {
        assert request.getServiceId().equals(localId);

        storage.commitEcState(request, commitId, full, lock, epoch, responseHandler, context);
    }

    /**
     * Local commit id update with no peer involved; commitObjects delegates here with its
     * arguments unchanged.
     */
    @Override
    public void updateBackupEcObjectCommitId(CapabilityRequest request, long objectNumber, long expectedVersion,
            long truncateLogTailVersion, long newVersion, long newCommitId, ResponseHandler responseHandler,
            OperationContext context) {
        assert request.getServiceId().equals(localId);

        storage.localUpdateEcObjectCommitId(request, objectNumber, expectedVersion, newVersion, newCommitId, 0,
            responseHandler, context);
    }

    @Override
    public void commitObjects(CapabilityRequest request, long objectNumber, long expectedVersion,
            long truncateLogTailVersion, long newVersion, long newCommitId, ResponseHandler responseHandler,
            OperationContext context) {
        updateBackupEcObjectCommitId(request, objectNumber, expectedVersion, truncateLogTailVersion, newVersion,
            newCommitId, responseHandler, context);
    }

    /**
     * Asks the replicas in turn for the reset state of this backup: the primary answers it, the
     * others refuse and the next one is asked.
     */
    @Override
    public void getReplicaState(CapabilityRequest request, List replicaIds,
            STORAGESERVICEREPLICATION$ReplicaState state, ResponseHandler responseHandler, OperationContext context) {
        // An empty list would report a null error right away, so at least one replica is required.
        assert !replicaIds.isEmpty();
        askForResetState(request, replicaIds, 0, state, null, responseHandler, context);
    }

    /**
     * Asks replicaIds[index] and, if it refuses, recurses from the error callback with index + 1,
     * carrying that error along. With three replicas where the first two refuse, the third's
     * answer is sent; if all three refuse, the third's error is reported.
     */
    private void askForResetState(CapabilityRequest request, List replicaIds, int index,
            STORAGESERVICEREPLICATION$ReplicaState state, Object lastError, ResponseHandler responseHandler,
            OperationContext context) {
        // Past the end of the list, the error from the last replica asked is the one returned.
        if (index == replicaIds.size()) {
            responseHandler.sendError((RPC$RPCHeader$ErrorResponse) lastError, context);
            return;
        }
        // Each request gets a fresh ResultHandler bound to its own index, so the walk advances
        // exactly one position per refusal.
        peerSenders.getClient((ConfigHelper) replicaIds.get(index)).queryBackupResetState(request, state,
            new ResultHandler() {
                @Override
                public void handleResult(Object resetState) {
                    // The first answer ends the walk; the remaining replicas are never asked.
                    responseHandler.send(resetState, context);
                }

                @Override
                public void accept(Object error) {
                    // The recursion runs inside the error callback, one step per refusing replica,
                    // so the walk takes at most replicaIds.size() steps.
                    askForResetState(request, replicaIds, index + 1, state, error, responseHandler, context);
                }
            });
    }
}
