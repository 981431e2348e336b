package com.peldavik.data;

import com.peldavik.common.clients.StorageClientFactory;
import com.peldavik.data.ondisk.StorageTarget;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.foundation.concurrent.ProcedureHandler;
import com.peldavik.proto.REMOTEECMAINTENANCE$CatchUpSegmentRequest;
import com.peldavik.proto.REMOTEECMAINTENANCE$CheckConsistencyRequest;
import com.peldavik.proto.REMOTEECMAINTENANCE$RebuildObjectRequest;
import com.peldavik.proto.REMOTEECMAINTENANCE$RebuildStripesRequest;
import com.peldavik.proto.REMOTEECMAINTENANCEServiceSkeleton;
import com.peldavik.proto.REMOTEECMAINTENANCEServiceSkeleton$Declaration;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.RpcCall;

import java.util.Map;

/**
 * The repair service of erasure coded files (REMOTEECMAINTENANCE). This data service stores no
 * erasure coded segments of its own, so every repair request is refused.
 */
public class ErasureCodingHandler extends REMOTEECMAINTENANCEServiceSkeleton {
    private final Map devices;

    public ErasureCodingHandler(Map devices, StorageClientFactory storageClients,
            PeriodicScheduler repairScheduler) {
        this.devices = devices;
    }

    @Override
    public void catchUpSegment(REMOTEECMAINTENANCE$CatchUpSegmentRequest request, RpcCall call)
            throws ErrorResponseException {
        throw notSupported("catchUpSegment");
    }

    @Override
    public void rebuildObject(REMOTEECMAINTENANCE$RebuildObjectRequest request, RpcCall call)
            throws ErrorResponseException {
        throw notSupported("rebuildObject");
    }

    @Override
    public void rebuildStripes(REMOTEECMAINTENANCE$RebuildStripesRequest request, RpcCall call)
            throws ErrorResponseException {
        throw notSupported("rebuildStripes");
    }

    @Override
    public void checkConsistency(REMOTEECMAINTENANCE$CheckConsistencyRequest request, RpcCall call)
            throws ErrorResponseException {
        throw notSupported("checkConsistency");
    }

    private ErrorResponseException notSupported(String operation) {
        return new ErrorResponseException(RPC$ErrorType.NOT_IMPLEMENTED,
                "%s: erasure coded repair is not supported by this data service (%d devices)",
                operation, devices.size());
    }

    /** Names the operation; the requests carry no device, so they run on the service's executors. */
    static ProcedureHandler forStorageTarget(StorageTarget store) {
        return (proc, body, xid, respBuilder) -> {
            respBuilder.setOperationName(new REMOTEECMAINTENANCEServiceSkeleton$Declaration().getProcName(proc));
            respBuilder.setDefaultStatus();
        };
    }
}
