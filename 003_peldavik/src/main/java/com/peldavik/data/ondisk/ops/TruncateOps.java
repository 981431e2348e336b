package com.peldavik.data.ondisk.ops;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.ondisk.FileOnDisk;
import com.peldavik.data.ondisk.StorageStage;
import com.peldavik.foundation.concurrent.OperationContext;


/** Truncate related operations of a device's files that are not part of the storage stage. */
public class TruncateOps {
    private final StorageStage stage;

    public TruncateOps(StorageStage stage) {
        this.stage = stage;
    }

    /** Freezes the file: it is synced and accepts no further modification. */
    public void freezeFile(CapabilityRequest request, int replicaListVersion, ResponseHandler handler,
            OperationContext ctx) {
        FastWriteOps.onStage(stage, request, handler, ctx, FileOnDisk::freeze);
    }
}
