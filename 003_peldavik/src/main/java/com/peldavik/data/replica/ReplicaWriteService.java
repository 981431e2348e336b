package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.data.replication2.DelegatingCallback;
import com.peldavik.data.replication2.ReplicationStage;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability$Mode;
import com.peldavik.proto.STORAGESERVICE$ReadEcOptions;
import com.peldavik.proto.STORAGESERVICE$WriteRequest$TruncateParameter;

import java.util.List;

/**
 * Client writes, truncates and reads of replicated files. They run on the file's primary, which applies
 * them locally and on its backups (a quorum of the replicas must confirm); until the file is open
 * with a primary they are queued on the file.
 */
public class ReplicaWriteService extends AbstractReplicationHandler {

    public ReplicaWriteService(ReplicationStage stage) {
        super(stage);
    }

    public void write(CapabilityRequest file, long objectNumber, boolean sync, boolean direct, boolean notifyClose,
            boolean deallocate, List blocks, ReusableBuffer buffer, EcOptions ecOptions,
            STORAGESERVICE$WriteRequest$TruncateParameter truncate, ResultHandler callback, OperationContext ctx) {
        enqueue(file, ctx, new WriteOperation(this, file, objectNumber, sync, direct, notifyClose, deallocate,
                blocks, buffer, ecOptions, truncate, callback));
    }

    /** A client read: the primary reads its copy (a backup refuses, the client reads elsewhere). */
    public void read(CapabilityRequest file, long objectNumber, int offset, int length, boolean verifyCrc,
            STORAGESERVICE$ReadEcOptions ecOptions, FILEDATAMODEL$FileAccessCapability$Mode mode,
            ResultHandler callback, OperationContext ctx) {
        enqueue(file, ctx, new PrimaryOperation(this, file, callback) {
            @Override
            void executeLocally() {
                FileLocation location = file.getLocation(true);
                getReplica().readObject(location, objectNumber, offset, length, verifyCrc, false, ecOptions, null,
                        mode, new DelegatingCallback(location, getCallback()), getContext());
            }
        });
    }

    public void truncate(CapabilityRequest file, long newFileSize, long truncateEpoch, EcOptions ecOptions,
            ResultHandler callback, OperationContext ctx) {
        enqueue(file, ctx, new TruncateOperation(this, file, newFileSize, truncateEpoch, ecOptions, callback));
    }
}
