/*
 * Serves the replication RPC procedures by routing each request to a dedicated handler built over
 * one shared map of storage targets. Every method except getReplicaStatus first calls
 * ServiceAccessControl.allowOnlyServices on the call. It then passes the request's device id, file
 * id bytes, on-disk format and replica set, the RpcCall and an operation context to the handler's
 * handle method. Only backupWrite and backupInitialFastWrite pass a ReusableBuffer payload; every
 * other method passes null. createHandler separately builds the byte-level dispatcher for a single
 * StorageTarget.
 */
package com.peldavik.data;

import com.google.common.base.Preconditions;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.data.ondisk.StorageTarget;
import com.peldavik.data.replication.BackupEcCommitHandler;
import com.peldavik.data.replication.BackupFreezeFileHandler;
import com.peldavik.data.replication.BackupResetStateHandler;
import com.peldavik.data.replication.BackupSyncFileHandler;
import com.peldavik.data.replication.BackupTruncateExtendHandler;
import com.peldavik.data.replication.BackupTruncateShrinkHandler;
import com.peldavik.data.replication.BackupUpdateEcObjectCommitIdHandler;
import com.peldavik.data.replication.BackupWriteHandler;
import com.peldavik.data.replication.ForceBackupResetHandler;
import com.peldavik.data.replication.GetTruncateLogHandler;
import com.peldavik.data.replication.BackupInitialFastWriteHandler;
import com.peldavik.data.replication.InitializeBackupHandler;
import com.peldavik.data.replication.ReadObjectHandler;
import com.peldavik.data.replication.ReplicaStatusHandler;
import com.peldavik.data.replication.SetFileLockListHandler;
import com.peldavik.data.replication.SetTruncateLogHandler;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ProcedureHandler;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupECCommitRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupFreezeFileRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupResetStateRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupSyncFileRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupTruncateExtendRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupTruncateShrinkRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupUpdateEcObjectCommitIdRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupWriteRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ForceBackupResetRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$GetTruncateLogRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$InitialFastWriteRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$InitializeBackupRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReadObjectRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicaStatusRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$SetFileLockListRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$SetTruncateLogRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATIONServiceSkeleton;
import com.peldavik.rpc.RpcCall;

import java.util.Map;

/**
 * Each override does nothing itself beyond the access check, reading request fields through the
 * generated getters and choosing an operation context; the work is done by the handler.
 */
public class StorageReplicationService extends STORAGESERVICEREPLICATIONServiceSkeleton {

    /**
     * All the handlers are built over the same storage target map, so every replication call
     * resolves devices from one shared view. A null map fails here with an exception rather than
     * later inside a handler.
     */
    public StorageReplicationService(final Map storageTargets) {
        Preconditions.checkNotNull(storageTargets);
        // Handlers are created once in the constructor and kept in final fields, so a single
        // handler instance serves every call of its procedure for the life of the service.
        this.backupEcCommitHandler = new BackupEcCommitHandler(storageTargets);
        this.updateEcObjectCommitIdHandler = new BackupUpdateEcObjectCommitIdHandler(storageTargets);
        this.freezeFileHandler = new BackupFreezeFileHandler(storageTargets);
        this.initialFastWriteHandler = new BackupInitialFastWriteHandler(storageTargets);
        this.backupSyncFileHandler = new BackupSyncFileHandler(storageTargets);
        this.truncateShrinkHandler = new BackupTruncateShrinkHandler(storageTargets);
        this.truncateExtendHandler = new BackupTruncateExtendHandler(storageTargets);
        this.backupWriteHandler = new BackupWriteHandler(storageTargets);
        this.forceBackupResetHandler = new ForceBackupResetHandler(storageTargets);
        this.backupResetStateHandler = new BackupResetStateHandler(storageTargets);
        this.replicaStatusHandler = new ReplicaStatusHandler(storageTargets);
        this.truncateLogHandler = new GetTruncateLogHandler(storageTargets);
        this.initializeBackupHandler = new InitializeBackupHandler(storageTargets);
        this.readObjectHandler = new ReadObjectHandler(storageTargets);
        this.fileLockListHandler = new SetFileLockListHandler(storageTargets);
        this.setTruncateLogHandler = new SetTruncateLogHandler(storageTargets);
    }

    @Override
    public void getReplicaStatus(STORAGESERVICEREPLICATION$ReplicaStatusRequest req, RpcCall call) {
        // The handle arguments follow the same order in every method: request, payload buffer
        // (null here), device id, file id bytes, on-disk format, replica set, call and operation
        // context. This method uses an exclusive context.
        this.replicaStatusHandler.handle(req, null, req.getDeviceId(), req.getFileIdBytes(), req.getOnDiskFormat(),
                req.getReplicaSet(), call, OperationContext.exclusive());
    }

    @Override
    public void forceBackupReset(STORAGESERVICEREPLICATION$ForceBackupResetRequest req, RpcCall call) {
        // forceBackupReset takes an exclusive context, as do the truncate shrink and extend, sync,
        // initializeBackup, backupECCommit and setTruncateLog methods.
        ServiceAccessControl.allowOnlyServices(call);
        this.forceBackupResetHandler.handle(req, null, req.getDeviceId(), req.getFileIdBytes(), req
                .getOnDiskFormat(), req.getReplicaSet(), call, OperationContext.exclusive());
    }

    @Override
    public void getBackupResetState(STORAGESERVICEREPLICATION$BackupResetStateRequest req, RpcCall call) {
        ServiceAccessControl.allowOnlyServices(call);
        // This method, readObject, backupInitialFastWrite, getTruncateLog, setFileLockList and
        // backupUpdateEcObjectCommitId pass OperationContext.shared() instead of exclusive().
        this.backupResetStateHandler.handle(req, null, req.getDeviceId(), req.getFileIdBytes(),
                req.getOnDiskFormat(), req.getReplicaSet(), call, OperationContext.shared());
    }

    @Override
    public void readObject(STORAGESERVICEREPLICATION$ReadObjectRequest req, RpcCall call) {
        ServiceAccessControl.allowOnlyServices(call);
        // readObject is another case of a context fixed per procedure; backupWrite is the only
        // method that picks its context from the request contents.
        this.readObjectHandler.handle(req, null, req.getDeviceId(), req.getFileIdBytes(), req.getOnDiskFormat(),
                req.getReplicaSet(), call, OperationContext.shared());
    }

    @Override
    public void backupTruncateShrink(STORAGESERVICEREPLICATION$BackupTruncateShrinkRequest req, RpcCall call) {
        ServiceAccessControl.allowOnlyServices(call);
        // Shrinking a file runs under an exclusive context, the same as extending it in
        // backupTruncateExtend.
        this.truncateShrinkHandler.handle(req, null, req.getDeviceId(), req.getFileIdBytes(), req.getOnDiskFormat(),
                req.getReplicaSet(), call, OperationContext.exclusive());
    }

    @Override
    public void backupTruncateExtend(STORAGESERVICEREPLICATION$BackupTruncateExtendRequest req, RpcCall call) {
        ServiceAccessControl.allowOnlyServices(call);
        // Extending a file is exclusive, the same as the truncate that backupWrite can carry
        // piggybacked.
        this.truncateExtendHandler.handle(req, null, req.getDeviceId(), req.getFileIdBytes(), req.getOnDiskFormat(),
                req.getReplicaSet(), call, OperationContext.exclusive());
    }

    @Override
    public void backupWrite(STORAGESERVICEREPLICATION$BackupWriteRequest req, ReusableBuffer data, RpcCall call) {
        ServiceAccessControl.allowOnlyServices(call);
        // A write carrying a piggybacked truncate gets an exclusive context and a plain write gets
        // a shared one. For example, hasPiggyBackedTruncate() returning true selects exclusive().
        OperationContext opId = req.hasPiggyBackedTruncate() ? OperationContext.exclusive() : OperationContext
                .shared();
        // The payload buffer is handed through unchanged; this method neither reads it nor
        // releases it.
        this.backupWriteHandler.handle(req, data, req.getDeviceId(), req.getFileIdBytes(), req
                .getOnDiskFormat(), req.getReplicaSet(), call, opId);
    }

    @Override
    public void backupSyncFile(STORAGESERVICEREPLICATION$BackupSyncFileRequest req, RpcCall call) {
        ServiceAccessControl.allowOnlyServices(call);
        // Syncing a file is exclusive, unlike the writes that precede it, which are shared unless
        // they carry a truncate.
        this.backupSyncFileHandler.handle(req, null, req.getDeviceId(), req.getFileIdBytes(), req.getOnDiskFormat(),
                req.getReplicaSet(), call, OperationContext.exclusive());
    }

    @Override
    public void backupInitialFastWrite(STORAGESERVICEREPLICATION$InitialFastWriteRequest req, ReusableBuffer data, RpcCall call) {
        ServiceAccessControl.allowOnlyServices(call);
        // This method carries a payload like backupWrite, but its context is always shared
        // whatever the request contains.
        this.initialFastWriteHandler.handle(req, data, req.getDeviceId(), req.getFileIdBytes(), req.getOnDiskFormat(),
                req.getReplicaSet(), call, OperationContext.shared());
    }

    @Override
    public void getTruncateLog(STORAGESERVICEREPLICATION$GetTruncateLogRequest req, RpcCall call) {
        ServiceAccessControl.allowOnlyServices(call);
        // Reading the truncate log is shared, while setTruncateLog writes the log under an
        // exclusive context.
        this.truncateLogHandler.handle(req, null, req.getDeviceId(), req.getFileIdBytes(), req.getOnDiskFormat(),
                req.getReplicaSet(), call, OperationContext.shared());
    }

    @Override
    public void initializeBackup(STORAGESERVICEREPLICATION$InitializeBackupRequest req, RpcCall call) {
        ServiceAccessControl.allowOnlyServices(call);
        // Initializing a backup is exclusive, so it uses the same context type as
        // forceBackupReset.
        this.initializeBackupHandler.handle(req, null, req.getDeviceId(), req.getFileIdBytes(), req.getOnDiskFormat(),
                req.getReplicaSet(), call, OperationContext.exclusive());
    }

    @Override
    public void setFileLockList(STORAGESERVICEREPLICATION$SetFileLockListRequest req, RpcCall call) {
        ServiceAccessControl.allowOnlyServices(call);
        // Although this procedure sets the lock list, it runs with a shared context.
        this.fileLockListHandler.handle(req, null, req.getDeviceId(), req.getFileIdBytes(), req.getOnDiskFormat(),
                req.getReplicaSet(), call, OperationContext.shared());
    }

    @Override
    public void backupECCommit(STORAGESERVICEREPLICATION$BackupECCommitRequest req, RpcCall call) {
        ServiceAccessControl.allowOnlyServices(call);
        // Committing erasure-coded data is exclusive, while updating the EC object commit id below
        // is shared.
        this.backupEcCommitHandler.handle(req, null, req.getDeviceId(), req.getFileIdBytes(), req.getOnDiskFormat(),
                req.getReplicaSet(), call, OperationContext.exclusive());
    }

    @Override
    public void backupUpdateEcObjectCommitId(STORAGESERVICEREPLICATION$BackupUpdateEcObjectCommitIdRequest req, RpcCall call) {
        ServiceAccessControl.allowOnlyServices(call);
        // Shared context, in contrast to the exclusive backupECCommit above.
        this.updateEcObjectCommitIdHandler.handle(req, null, req.getDeviceId(), req.getFileIdBytes(), req.getOnDiskFormat(),
                req.getReplicaSet(), call, OperationContext.shared());
    }

    @Override
    public void setTruncateLog(STORAGESERVICEREPLICATION$SetTruncateLogRequest req, RpcCall call) {
        ServiceAccessControl.allowOnlyServices(call);
        // Writing the truncate log is exclusive, the counterpart of the shared getTruncateLog.
        this.setTruncateLogHandler.handle(req, null, req.getDeviceId(), req.getFileIdBytes(), req.getOnDiskFormat(),
                req.getReplicaSet(), call, OperationContext.exclusive());
    }

    @Override
    public void backupFreezeFile(final STORAGESERVICEREPLICATION$BackupFreezeFileRequest req, final RpcCall call)
            throws ErrorResponseException {
        ServiceAccessControl.allowOnlyServices(call);
        throw new ErrorResponseException(RPC$ErrorType.NOT_IMPLEMENTED, "freeze protocol is not fully implemented yet");
    }

    private final BackupEcCommitHandler backupEcCommitHandler;

    private final BackupUpdateEcObjectCommitIdHandler updateEcObjectCommitIdHandler;

    private final BackupFreezeFileHandler freezeFileHandler;

    private final BackupInitialFastWriteHandler initialFastWriteHandler;

    private final BackupSyncFileHandler backupSyncFileHandler;

    private final BackupTruncateShrinkHandler truncateShrinkHandler;

    private final BackupTruncateExtendHandler truncateExtendHandler;

    private final BackupWriteHandler backupWriteHandler;

    private final ForceBackupResetHandler forceBackupResetHandler;

    private final BackupResetStateHandler backupResetStateHandler;

    private final ReplicaStatusHandler replicaStatusHandler;

    private final GetTruncateLogHandler truncateLogHandler;

    private final InitializeBackupHandler initializeBackupHandler;

    private final ReadObjectHandler readObjectHandler;

    private final SetFileLockListHandler fileLockListHandler;

    private final SetTruncateLogHandler setTruncateLogHandler;

    /**
     * This package-level static factory is separate from the map-based handlers: it wraps one
     * StorageTarget in a ReplicationRequestDispatcher and needs no service instance.
     */
    final static ProcedureHandler createHandler(StorageTarget store) {
        return new ReplicationRequestDispatcher(store);
    }
}
