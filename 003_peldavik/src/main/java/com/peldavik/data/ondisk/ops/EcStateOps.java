package com.peldavik.data.ondisk.ops;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.data.ondisk.BlockWriteData;
import com.peldavik.data.ondisk.StorageStage;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.List;

/**
 * The local steps of a replica that carry a truncate log: a write with piggy-backed truncate, the
 * log alone, and the log with an EC commit.
 */
public class EcStateOps {
    private final StorageStage stage;

    public EcStateOps(StorageStage stage) {
        this.stage = stage;
    }

    /**
     * A durable write with piggy-backed truncate, in the argument order of the backup's
     * writeAndTruncate: expected object version, new file size, truncate epoch, truncate log.
     */
    public void writeObject(CapabilityRequest request, long currentObjectNumber,
            long currentObjectVersion, long objectOffset, List replicaList, BlockWriteData write,
            ReusableBuffer objectData, EcOptions ecOptions, int replicaListVersion,
            ResponseHandler handler, OperationContext ctx) {
        stage.truncateAndWrite(request, currentObjectNumber, true, currentObjectVersion, objectOffset,
                replicaList, write, objectData, ecOptions, true, replicaListVersion, handler, ctx);
    }

    /** The truncate log is saved, then the file's EC state is committed under the commit id. */
    public void commitList(CapabilityRequest request, List replicaList, long objectNumber,
            boolean isTLogCommit, boolean updateTLogRemark, int replicaListVersion,
            ResponseHandler handler, OperationContext ctx) {
        applyReplicaList(request, replicaList, replicaListVersion, new ResponseHandler() {
            @Override
            public void deliver(Object result, OperationContext context) {
                stage.commitEcState(request, objectNumber, isTLogCommit, updateTLogRemark, replicaListVersion,
                        handler, context);
            }

            @Override
            public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext context) {
                handler.sendError(error, context);
            }
        }, ctx);
    }

    /** The truncate log is saved on the local replica (the local form of setTruncateLog). */
    public void applyReplicaList(CapabilityRequest request, List replicaList, int replicaListVersion,
            ResponseHandler handler, OperationContext ctx) {
        stage.truncateAndSaveLog(request, null, replicaList, null, replicaListVersion, handler, ctx);
    }
}
