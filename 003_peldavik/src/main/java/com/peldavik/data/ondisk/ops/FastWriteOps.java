package com.peldavik.data.ondisk.ops;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.ondisk.FileOnDisk;
import com.peldavik.data.ondisk.StorageStage;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.OperationTask;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupInitializationState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicatedEcState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$TruncateRecord;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.data.EcStateSnapshot;
import com.peldavik.proto.Storage$EcMetadata;

import java.io.IOException;
import java.util.List;


/**
 * Replica state operations of a device's files on their way to become backups: reporting the
 * local replica state and taking over the state (truncate log, epochs, freeze, EC state) of the
 * primary on initialization and reset.
 */
public class FastWriteOps {
    private final StorageStage stage;

    public FastWriteOps(StorageStage stage) {
        this.stage = stage;
    }

    /** The local replica state; incrementEpoch also moves the file to the next primary epoch. */
    public void getReplicaState(CapabilityRequest request, boolean incrementEpoch,
            ResponseHandler handler, OperationContext ctx) {
        onStage(stage, request, handler, ctx, file -> file.getReplicaState(incrementEpoch).build());
    }

    public void initBackup(CapabilityRequest request, STORAGESERVICEREPLICATION$BackupInitializationState state,
            ResponseHandler handler, OperationContext ctx) {
        onStage(stage, request, handler, ctx, file -> adopt(file, state.getTruncateLogList(), state.getTruncateEpoch(),
                state.getPrimaryEpoch(), state.getFreeze(),
                state.hasReplicatedEcState() ? state.getReplicatedEcState() : null));
    }

    /** Answers without a result (the reset's callers, e.g. MissingObjectsHandler, take none). */
    public void resetBackup(CapabilityRequest request, STORAGESERVICEREPLICATION$BackupResetState state,
            ResponseHandler handler, OperationContext ctx) {
        onStage(stage, request, handler, ctx, file -> {
            adopt(file, state);
            return null;
        });
    }

    /** As resetBackup; the quota id of the file is kept by the capability. */
    public void resetBackupAt(CapabilityRequest request, STORAGESERVICEREPLICATION$BackupResetState state,
            int quotaId, ResponseHandler handler, OperationContext ctx) {
        onStage(stage, request, handler, ctx, file -> adopt(file, state));
    }

    /** As resetBackup, refused when the state is from an older primary epoch than the file's. */
    public void resetBackupFenced(CapabilityRequest request, STORAGESERVICEREPLICATION$BackupResetState state,
            ResponseHandler handler, OperationContext ctx) {
        onStage(stage, request, handler, ctx, file -> {
            if (state.getPrimaryEpoch() < file.getPrimaryEpoch()) {
                throw new ErrorResponseException(RPC$ErrorType.REPLICA_SET_OUTDATED,
                        "Backup reset from primary epoch %d older than %d (f:%s)",
                        state.getPrimaryEpoch(), file.getPrimaryEpoch(), request.getFileId());
            }
            return adopt(file, state);
        });
    }

    /** Ends a backup reset: the adopted state is flushed. */
    public void finishBackupReset(CapabilityRequest request, STORAGESERVICEREPLICATION$BackupResetState state,
            ResponseHandler handler, OperationContext ctx) {
        onStage(stage, request, handler, ctx, FileOnDisk::flush);
    }

    private static Object adopt(FileOnDisk file, STORAGESERVICEREPLICATION$BackupResetState state)
            throws Exception {
        return adopt(file, state.getTruncateLogList(), state.getTruncateEpoch(), state.getPrimaryEpoch(),
                state.getFreeze(), state.hasReplicatedEcState() ? state.getReplicatedEcState() : null);
    }

    private static Object adopt(FileOnDisk file, List<STORAGESERVICEREPLICATION$TruncateRecord> log,
            long truncateEpoch, long primaryEpoch, boolean freeze,
            STORAGESERVICEREPLICATION$ReplicatedEcState ecState) throws Exception {
        if (!log.isEmpty()) {
            // a truncate of the log this replica missed is carried out before the log is taken over
            STORAGESERVICEREPLICATION$TruncateRecord last = log.get(log.size() - 1);
            if (last.getTruncateEpoch() > file.getResponse().getTruncateEpoch()) {
                file.truncateExtend(last.getFileSizeInBytes(), last.getTruncateEpoch(), last.getVersion(),
                        last.getTruncatedObjectVersion(), null);
            }
            file.setTruncateLog(log);
        }
        file.updateTruncateEpoch(truncateEpoch);
        file.updatePrimaryEpoch(primaryEpoch);
        if (ecState != null) {
            file.setEcState(new EcStateSnapshot(Storage$EcMetadata.newBuilder()
                    .setCommitId(ecState.getCommitId()).setDirty(ecState.getDirty()).build(),
                    null, ecState.getAllowRepairOnly(), false, 0L), false);
        }
        return freeze ? file.freeze() : file.getResponse();
    }

    /** Runs the work on the file on the device's stage thread and answers with its result. */
    static void onStage(StorageStage stage, CapabilityRequest request, ResponseHandler handler,
            OperationContext ctx, FileWork work) {
        stage.enqueue(new OperationTask(handler.toCallback(ctx)) {
            @Override
            public void run() {
                try {
                    handler.send(work.apply(request.openFile(stage.getFileTable())), ctx);
                } catch (Exception e) {
                    handler.sendError(RpcChecks.toErrorResponse(e), ctx);
                }
            }

            @Override
            public String getKey() {
                return request.getFileId();
            }

            @Override
            public boolean isExclusive() {
                return true;
            }
        });
    }

    interface FileWork {
        Object apply(FileOnDisk file) throws Exception;
    }
}
