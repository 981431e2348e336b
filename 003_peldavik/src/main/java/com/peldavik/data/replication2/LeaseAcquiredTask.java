package com.peldavik.data.replication2;

import com.google.protobuf.ByteString;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.flease.Lease;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;

/**
 * Handles a lease result on the executor. The lease is recorded with the open file; the holder of
 * the lease becomes (or stays) the primary, every other replica opens as backup. A primary that
 * finds the lease with another device has lost it and fails the file. An unknown file completes
 * with null.
 */
class LeaseAcquiredTask extends AbstractReplicaTask {
    final ReplicationStage stage;
    /** The full lease key; cellKey is the file id extracted from it. */
    final ByteString cell;
    final ByteString cellKey;
    final String fileId;
    final Lease lease;

    LeaseAcquiredTask(ReplicationStage stage, String name, ByteString cell, ByteString cellKey,
            String fileId, Lease lease) {
        super(name);
        this.stage = stage;
        this.cell = cell;
        this.cellKey = cellKey;
        this.fileId = fileId;
        this.lease = lease;
    }

    @Override
    public void run() {
        if (stage.device.rejectIfUnavailable(getResult())) {
            return;
        }
        FileLocation loc = stage.fileTable.peekOpenFile(cellKey);
        if (loc == null) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "ignoring lease event for unknown file (cell:%s)",
                        cell.toStringUtf8());
            }
            getResult().complete(null);
            return;
        }
        try {
            CapabilityRequest request = loc.getRequest();
            request.setLease(lease);
            ReplicaConnection connection = request.getOperations();
            FileState state = connection.getState();
            boolean local = lease.getHolder() != null
                    && lease.getHolder().equals(stage.device.getIdentity().toString());
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "lease (f:%s holder:%s state:%s)", fileId,
                        lease.getHolder(), state);
            }
            if (local) {
                if (state != FileState.PRIMARY && state != FileState.FAILED) {
                    openAsPrimary(request, state);
                }
            } else {
                request.setPrimary(ConfigHelper.parse(lease.getHolder()));
                if (state == FileState.PRIMARY) {
                    stage.failOperation(request, ReplicationStage.NO_REPLICA_SET_VERSION,
                            RpcChecks.getErrorResponse(RPC$ErrorType.RETRY_OTHER_IMMEDIATELY,
                                    "(f:%s) Primary lease taken over by %s", fileId, lease.getHolder()),
                            false, connection, getContext());
                } else if (state == FileState.UNKNOWN || state == FileState.WAIT_FOR_LEASE) {
                    stage.openAsBackup(request, state, getContext());
                }
            }
            getResult().complete(null);
        } catch (ErrorResponseException e) {
            // The file was closed meanwhile.
            getResult().fail(e.getErrorResponse());
        } finally {
            loc.close();
        }
    }

    /** This device holds the lease: the file's connection becomes the primary and is reset. */
    private void openAsPrimary(CapabilityRequest request, FileState oldState) throws ErrorResponseException {
        ReplicaConnection primary = stage.stateFactory.create(FileState.PRIMARY);
        if (!request.setOperations(oldState, primary)) {
            return;
        }
        request.setPrimary(request.getTargetDevice());
        FileLocation loc = request.getLocation(false);
        if (loc == null) {
            return;
        }
        primary.reset(loc, new StoreClosingCallback(loc, new OpenCompletion(stage, request, primary)),
                getContext());
    }

    /**
     * Runs the operations that queued while the lease was negotiated once the primary is set up;
     * a primary that could not be set up fails the file.
     */
    static final class OpenCompletion extends QuorumResponseHandler<Object> {
        private final ReplicationStage stage;
        private final CapabilityRequest request;
        private final ReplicaConnection primary;

        OpenCompletion(ReplicationStage stage, CapabilityRequest request, ReplicaConnection primary) {
            this.stage = stage;
            this.request = request;
            this.primary = primary;
        }

        @Override
        public void deliver(Object result, OperationContext ctx) {
            stage.scheduleOperations(request);
        }

        @Override
        public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext ctx) {
            stage.handleOperationFailure(request, ReplicationStage.NO_REPLICA_SET_VERSION, error, primary, ctx);
        }
    }
}
