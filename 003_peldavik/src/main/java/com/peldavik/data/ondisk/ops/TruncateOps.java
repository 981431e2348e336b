package com.peldavik.data.ondisk.ops;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.ondisk.FileOnDisk;
import com.peldavik.data.ondisk.StorageStage;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.OperationTask;
import com.peldavik.rpc.RpcChecks;


/** Truncate related operations of a device's files that are not part of the storage stage. */
public class TruncateOps {
    private final StorageStage stage;

    public TruncateOps(StorageStage stage) {
        this.stage = stage;
    }

    /** Freezes the file: it is synced and accepts no further modification. */
    public void freezeFile(CapabilityRequest request, int replicaListVersion, ResponseHandler handler,
            OperationContext ctx) {
        onStage(request, handler, ctx, FileOnDisk::freeze);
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
