/*
 * Decides whether a volume is deleted from a GetVolumes reply for a single uuid. Exactly one match
 * gives its deleted flag as a success; any other count gives a failure on the wrapped callback. It
 * serves as the RPC callback of the operation built in DeviceRegistryClient.isVolumeDeleted.
 */
package com.peldavik.d.registry;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.pbrpc.client.RpcCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRVOLUMES$GetVolumesResponse;
import com.peldavik.proto.DIRVOLUMES$RegisteredVolume;
import com.peldavik.rpc.RpcChecks;

import java.util.List;

class VolumeDeletedCallback implements RpcCallback<DIRVOLUMES$GetVolumesResponse> {

    final DeviceRegistryClient owner;
    final ResultHandler callback;
    final String volumeUuid;

    VolumeDeletedCallback(
            DeviceRegistryClient owner, ResultHandler callback, String volumeUuid) {

        this.owner = owner;
        this.callback = callback;
        this.volumeUuid = volumeUuid;
    }

    @Override
    public void onResponse(RpcControl<DIRVOLUMES$GetVolumesResponse> control) {
        try {
            List<DIRVOLUMES$RegisteredVolume> volumes = control.get().getVolumeList();
            if (volumes.size() == 1) {
                // Example: a single match with deleted set gives succeed(true); zero or two
                // matches go to the failure branch.
                callback.succeed(volumes.get(0).getDeleted());
            } else {
                // no volume or several volumes match the UUID
                callback.fail(RpcChecks.error("Volume " + volumeUuid + " could not be determined."));
            }
        } catch (Exception e) {
            // control.get() throws (undeclared) on RPC failure, and that is reported as a failure rather than a
            // flag.
            callback.fail(RpcChecks.toErrorResponse(e));
        }
    }
}
