/*
 * The Runnable that VolumeSnapshotManager schedules; each run calls back into the manager's
 * runSnapshotCheck.
 */
package com.peldavik.registry;

class VolumeSnapshotTask implements Runnable {
    final VolumeSnapshotManager owner;

    VolumeSnapshotTask(VolumeSnapshotManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.runSnapshotCheck();
    }
}
