/*
 * Serves the return lease request. It first checks access: callers with management access need the
 * replica set manage permission in their resolved scope, and any other caller must be a service.
 * It then flushes the named volume through the volume manager and answers with an empty response.
 */
package com.peldavik.metadata;

import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.access.Permission;
import com.peldavik.common.access.RpcAccessControl;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.proto.MRCREPLICATION$ReturnLeaseRequest;
import com.peldavik.proto.MRCREPLICATION$ReturnLeaseResponse;
import com.peldavik.proto.MRCREPLICATIONServiceSkeleton;
import com.peldavik.rpc.RpcCall;

/**
 * Lets other services hand a volume back: the volume's pending changes are flushed so its
 * primary lease can move to another device.
 */
class MetadataHealthService extends MRCREPLICATIONServiceSkeleton {
    private final VolumeManager volumes;
    private final RpcAccessControl accessControl;

    MetadataHealthService(VolumeManager volumes, RpcAccessControl accessControl) {
        this.volumes = volumes;
        this.accessControl = accessControl;
    }

    @Override
    public void returnLease(MRCREPLICATION$ReturnLeaseRequest request, RpcCall call) throws ErrorResponseException {
        if (accessControl.hasManagementAccess(call)) {
            accessControl.resolveAccessScope(call).checkPermission(Permission.VOLUME_REPLICA_SET_MANAGE);
        } else {
            ServiceAccessControl.allowOnlyServices(call);
        }
        // The empty default response goes out only after flushVolume returns.
        volumes.flushVolume(request.getVolumeUuidBytes());
        call.sendResponse(MRCREPLICATION$ReturnLeaseResponse.getDefaultInstance(), null);
    }
}
