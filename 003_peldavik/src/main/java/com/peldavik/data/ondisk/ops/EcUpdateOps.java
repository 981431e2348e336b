package com.peldavik.data.ondisk.ops;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.data.ondisk.BlockWriteData;
import com.peldavik.data.ondisk.StorageStage;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;

import java.util.List;

/** EC object writes forwarded to a device: written through the device's storage stage. */
public class EcUpdateOps {
    private final StorageStage stage;

    public EcUpdateOps(StorageStage stage) {
        this.stage = stage;
    }

    /**
     * A backup's write with the versions the primary assigned: refused with a version mismatch
     * unless the object is at the expected version. Deallocating writes carry no data. The stage
     * is given a view of the data, so the caller can write it again.
     */
    public void applyWrite(CapabilityRequest request, BlockWriteData write, long expectedVersion,
            boolean sync, boolean direct, boolean deallocate, int primaryEpoch, long truncateLogTailVersion,
            long currentTruncateVersion, ReusableBuffer objectData, EcOptions ecOptions, ResponseHandler handler,
            OperationContext ctx) {
        stage.write(request, write, expectedVersion, sync, direct, true, false, deallocate, 0,
                objectData == null ? null : objectData.createViewBuffer(), ecOptions, null, primaryEpoch, handler, ctx);
    }

    /** As applyWrite; the replica list is kept by the primary. */
    public void applyReplicaListWrite(CapabilityRequest request, BlockWriteData write,
            long fileFenceToken, boolean updateFileSize, boolean isTruncateWrite,
            boolean isReorderableWrite, List replicaList, long fileSizeInBytes,
            ReusableBuffer objectData, EcOptions ecOptions, int replicaListVersion,
            ResponseHandler handler, OperationContext ctx) {
        stage.write(request, write, -1L, updateFileSize, false, false, false, objectData == null,
                fileFenceToken, objectData, ecOptions, null, 0, handler, ctx);
    }
}
