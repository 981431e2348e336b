package com.peldavik.metadata.attributes;

/**
 * Runs checkVolumeLeases; startPeriodicTasks schedules it every volumeLeaseRefreshPeriod.
 */
class LeaseCheckTask implements Runnable {
    final VolumeManager volumeManager;

    LeaseCheckTask(VolumeManager volumeManager1) {
        this.volumeManager = volumeManager1;
    }

    @Override
    public void run() {
        volumeManager.checkVolumeLeases();
    }
}
