/*
 * Runnable that walks the manager's online metadata devices and asks the manager to purge obsolete
 * volume databases on each one. A device that disappears between listing and lookup is skipped. An
 * ErrorResponseException on one device is logged at info level, so the remaining devices are still
 * processed.
 */
package com.peldavik.metadata.attributes;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.replication.ReplicaDevice;

class PurgeTask implements Runnable  {
    final VolumeManager volumeManager;

    PurgeTask(VolumeManager manager) {
        this.volumeManager = manager;
    }

    @Override
    public void run() {
        for (long metadataDeviceId: volumeManager.metadataDevices.getOnlineDeviceIds()) {
            final ReplicaDevice device = volumeManager.metadataDevices.getDevice(metadataDeviceId);
            if (device == null) {
                // Device removed from the set.
                continue;
            }
            try {
                volumeManager.purgeDeviceDatabases(device, metadataDeviceId);
            } catch (ErrorResponseException e) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "(d:%d) Error while purging databases of device: %s",
                        metadataDeviceId, e);
            }
        }
    }
}
