package com.peldavik.data.ondisk.ops;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.ondisk.FileOnDisk;
import com.peldavik.data.ondisk.StorageStage;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.OperationTask;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.proto.RPC$ErrorType;

import java.util.List;


/** Object removal and EC list operations of a device's files. */
public class WriteOps {
    private final StorageStage stage;

    public WriteOps(StorageStage stage) {
        this.stage = stage;
    }

    /** Removes the data of the objects firstObjectNumber to lastObjectNumber. */
    public void deleteEcObjects(CapabilityRequest request, long ecCommitId, long fileSize,
            long firstObjectNumber, long lastObjectNumber, long firstObjectSize,
            ResponseHandler handler, OperationContext ctx) {
        onStage(request, handler, ctx, file -> {
            for (long o = firstObjectNumber; o <= lastObjectNumber; o++) {
                file.zeroObject(o, false);
            }
            return file.getResponse();
        });
    }

    /** EC replica lists are not kept by the on-disk files of this service. */
    public void applyEcList(CapabilityRequest request, long fileOffset, long ecCommitId,
            long firstObjectNumber, long lastObjectNumber, List replicaList,
            ResponseHandler handler, OperationContext ctx) {
        handler.sendError(RpcChecks.getErrorResponse(RPC$ErrorType.NOT_IMPLEMENTED,
                "EC replica lists are not supported (f:%s)", request.getFileId()), ctx);
    }

    /** Runs the work on the file on the device's stage thread and answers with its result. */
    private void onStage(CapabilityRequest request, ResponseHandler handler, OperationContext ctx,
            FileWork work) {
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

    private interface FileWork {
        Object apply(FileOnDisk file) throws Exception;
    }
}
