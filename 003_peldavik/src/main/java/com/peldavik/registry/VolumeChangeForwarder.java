package com.peldavik.registry;

import com.peldavik.d.model.VolumePolicyUpdateTrigger;
import com.peldavik.registry.streaming.VolumeInfoStream;
import com.peldavik.registry.streaming.VolumeListener;
import com.peldavik.registry.streaming.VolumeMappingService;
import com.peldavik.registry.streaming.VolumeType;

/**
 * Hands volume table changes on to the volume info and volume mapping streams and the policy
 * trigger. At the end of a batch the device placement state is republished, since volume counts
 * per device may have changed.
 */
class VolumeChangeForwarder implements VolumeListener {
    private final RegistryServer2 server;
    private final VolumeInfoStream volumeInfo;
    private final VolumeMappingService volumeMappings;
    private final VolumePolicyUpdateTrigger policyTrigger;

    VolumeChangeForwarder(RegistryServer2 server, VolumeInfoStream volumeInfo,
            VolumeMappingService volumeMappings, VolumePolicyUpdateTrigger policyTrigger) {
        this.server = server;
        this.volumeInfo = volumeInfo;
        this.volumeMappings = volumeMappings;
        this.policyTrigger = policyTrigger;
    }

    @Override
    public void onVolumeUpdated(VolumeType type, String volumeUuid) {
        volumeInfo.onVolumeUpdated(type, volumeUuid);
        volumeMappings.onVolumeUpdated(type, volumeUuid);
        policyTrigger.onVolumeUpdated(type, volumeUuid);
    }

    @Override
    public void onVolumeBatchEnd() {
        volumeInfo.onVolumeBatchEnd();
        volumeMappings.onVolumeBatchEnd();
        policyTrigger.onVolumeBatchEnd();
        if (server.deviceMonitor != null) {
            server.refreshDeviceMonitor();
        }
    }
}
