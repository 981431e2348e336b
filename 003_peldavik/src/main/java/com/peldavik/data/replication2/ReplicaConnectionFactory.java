package com.peldavik.data.replication2;

import com.peldavik.data.ec.ReplicationRpcs;
import com.peldavik.data.replication2.objectloader.FileRegistry;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/** Creates the replica roles of a device's files. */
public class ReplicaConnectionFactory {
    private final ReplicationStage stage;
    private final ReplicationRpcs rpcs;
    private final FileRegistry registry;

    public ReplicaConnectionFactory(ReplicationStage stage, ReplicationRpcs rpcs, FileRegistry registry) {
        this.stage = stage;
        this.rpcs = rpcs;
        this.registry = registry;
    }

    /** The role of a file whose role is not known yet. */
    public static ReplicaConnection createUnknown() {
        return PendingConnection.create();
    }

    /** The role of a file while its lease is being negotiated. */
    public static ReplicaConnection createOpening() {
        return new WaitForLeaseHandler(FileState.WAIT_FOR_LEASE);
    }

    public ReplicaConnection create(FileState state) {
        switch (state) {
            case PRIMARY:
                return new PrimaryReplicaHandler(stage, rpcs, registry.getObjectLoader());
            case BACKUP:
                return new BackupOperation(rpcs, registry.getObjectLoader());
            case WAIT_FOR_LEASE:
                return createOpening();
            default:
                return createUnknown();
        }
    }

    public ReplicaConnection createFailed(RPC$RPCHeader$ErrorResponse error) {
        return new FailedReplicaHandler(error);
    }
}
