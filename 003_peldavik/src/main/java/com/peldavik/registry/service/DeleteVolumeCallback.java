/*
 * Finishes a volume deletion after the RPC that deletes the volume database returns. Unless that
 * call fails with something other than a PBRPCException, it marks the VolumeHandle deleted and
 * replies to the original client through the stored RpcCall. It then releases the handle.
 */
package com.peldavik.registry.service;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcListener;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRVOLUMES$DeleteVolumeRequest;
import com.peldavik.proto.DIRVOLUMES$DeleteVolumeResponse;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.RpcCall;
import com.peldavik.metadata.store.VolumeHandle;

class DeleteVolumeCallback implements RpcListener {
    final DIRVOLUMES$DeleteVolumeRequest request;
    final RpcControl control;
    final VolumeHandle volume;
    final RpcCall responder;
    final String volumeName;
    final VolumeServiceImpl owner;

    DeleteVolumeCallback(VolumeServiceImpl owner, DIRVOLUMES$DeleteVolumeRequest request, RpcControl control,
            VolumeHandle volume, RpcCall responder, String volumeName) {
        this.owner = owner;
        this.request = request;
        this.control = control;
        this.volume = volume;
        this.responder = responder;
        this.volumeName = volumeName;
    }

    @Override
    public void onResponse(RpcControl innerControl) {
        try {
            // Only a failure matters here; the response body is not read.
            innerControl.get();
        } catch (Exception exception) {
            // get() throws the call's PBRPCException without declaring it.
            if (!(exception instanceof PBRPCException)) {
                // Non-PBRPC exceptions are rethrown and leave onResponse before the marking step
                // below is reached.
                throw exception;
            }
            PBRPCException e = (PBRPCException) exception;
            // UNKNOWN_RPC_TARGET is taken to mean the database is already gone, and any other
            // PBRPC error is only logged. In both cases deletion continues in the registry.
            if (e.getErrorType() == RPC$ErrorType.UNKNOWN_RPC_TARGET) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "The volume database of %s has already been deleted before, continuing with marking the volume as deleted in the registry (from %s).",
                        request.getUuid(), control.getRemoteDescription());
            } else {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "The volume database of %s could not be deleted because %s (from %s). It will be garbage collected eventually. Please run a cleanup task to delete file data.",
                        request.getUuid(), e, control.getRemoteDescription());
            }
        }
        try {
            // If marking fails, the client gets that error as its response. Otherwise the client
            // receives an empty DeleteVolumeResponse.
            this.volume.markDeleted();
            this.responder.sendResponse(DIRVOLUMES$DeleteVolumeResponse
                    .getDefaultInstance(), null);
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Deleted volume database of volume %s. Run a clean up task on all devices to delete associated file data.",
                    volumeName);
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Could not set deleted marker of volume %s, please retry: %s",
                    request.getUuid(), e);
            this.responder.sendErrorResponse(e.getErrorResponse());
        } finally {
            // The handle is released on both the success and error paths of the marking step.
            this.volume.release();
        }
    }
}
