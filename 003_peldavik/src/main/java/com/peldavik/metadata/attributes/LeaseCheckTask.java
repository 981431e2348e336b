/*
 * Runnable that, on each run, makes the volume manager check volume leases on its online devices.
 */
package com.peldavik.metadata.attributes;

class LeaseCheckTask implements Runnable {
    final VolumeManager volumeManager;

    LeaseCheckTask(VolumeManager volumeManager) {
        this.volumeManager = volumeManager;
    }

    @Override
    public void run() {
        volumeManager.checkVolumeLeases();
    }
}
