package com.peldavik.data.ondisk.ops;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.ondisk.StorageStage;
import com.peldavik.foundation.concurrent.OperationContext;

import java.util.List;


/** Object removal and EC commit id updates of a device's files. */
public class WriteOps {
    private final StorageStage stage;

    public WriteOps(StorageStage stage) {
        this.stage = stage;
    }

    /** Removes the data of the objects firstObjectNumber to lastObjectNumber. */
    public void deleteEcObjects(CapabilityRequest request, long ecCommitId, long fileSize,
            long firstObjectNumber, long lastObjectNumber, long firstObjectSize,
            ResponseHandler handler, OperationContext ctx) {
        FastWriteOps.onStage(stage, request, handler, ctx, file -> {
            for (long o = firstObjectNumber; o <= lastObjectNumber; o++) {
                file.zeroObject(o, false);
            }
            return file.getResponse();
        });
    }

    /**
     * The objects firstObjectNumber to lastObjectNumber that hold data take the EC commit id at
     * their versions; the truncate log, when it has entries, is saved with them.
     */
    public void applyEcList(CapabilityRequest request, long fileOffset, long ecCommitId,
            long firstObjectNumber, long lastObjectNumber, List replicaList,
            ResponseHandler handler, OperationContext ctx) {
        FastWriteOps.onStage(stage, request, handler, ctx, file -> {
            file.saveTruncateLog(replicaList);
            for (long o = firstObjectNumber; o <= lastObjectNumber; o++) {
                final long version = file.getObjectVersion(o);
                if (version > 0) {
                    file.updateEcObjectCommitId(o, version, version, ecCommitId);
                }
            }
            return file.getResponse();
        });
    }
}
