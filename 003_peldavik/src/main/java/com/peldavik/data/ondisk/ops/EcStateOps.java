package com.peldavik.data.ondisk.ops;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.data.ondisk.BlockWriteData;
import com.peldavik.data.ondisk.StorageStage;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.RpcChecks;

import java.util.List;

/**
 * EC replica list operations. The on-disk files of this service keep no EC replica lists, so
 * these requests are refused with NOT_IMPLEMENTED.
 */
public class EcStateOps {
    private final StorageStage stage;

    public EcStateOps(StorageStage stage) {
        this.stage = stage;
    }

    private static void refuse(CapabilityRequest request, String op, ResponseHandler handler,
            OperationContext ctx) {
        handler.sendError(RpcChecks.getErrorResponse(RPC$ErrorType.NOT_IMPLEMENTED,
                "%s: EC replica lists are not supported (f:%s)", op, request.getFileId()), ctx);
    }

    public void writeObject(CapabilityRequest request, long currentObjectNumber,
            long currentObjectVersion, long objectOffset, List replicaList, BlockWriteData write,
            ReusableBuffer objectData, EcOptions ecOptions, int replicaListVersion,
            ResponseHandler handler, OperationContext ctx) {
        BufferPool.free(objectData);
        refuse(request, "writeObject", handler, ctx);
    }

    public void commitList(CapabilityRequest request, List replicaList, long objectNumber,
            boolean isTLogCommit, boolean updateTLogRemark, int replicaListVersion,
            ResponseHandler handler, OperationContext ctx) {
        refuse(request, "commitList", handler, ctx);
    }

    public void applyReplicaList(CapabilityRequest request, List replicaList, int replicaListVersion,
            ResponseHandler handler, OperationContext ctx) {
        refuse(request, "applyReplicaList", handler, ctx);
    }
}
