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
     * Writes the object under the file's fence token (its truncate epoch) and the primary's
     * generation (its primary epoch). Without data only the versions of the blocks are written.
     */
    public void applyWrite(CapabilityRequest request, BlockWriteData write, long fileFenceToken,
            boolean isReorderableWrite, boolean updateFileSize, boolean isTruncateWrite,
            int generationId, long lastObjectNumber, long fileSizeInBytes, ReusableBuffer objectData,
            EcOptions ecOptions, ResponseHandler handler, OperationContext ctx) {
        stage.write(request, write, -1L, updateFileSize, false, false, false, objectData == null,
                fileFenceToken, objectData, ecOptions, null, generationId, handler, ctx);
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
