/*
 * Carries the indexes handed over when a volume database is instantiated on a device, so that a
 * later open of that volume can pick them up and pass them to the metadata store.
 */
package com.peldavik.metadata.attributes;

import com.peldavik.metadata.attributes.storage.UsageStore;

/**
 * Message container for notifying about a newly instantiated volume database
 */
class DatabaseNotification {

    private long deviceId;
    final VolumeAttributesIndex volumeState;
    final UsageStore snapshotIndex;
    final VolumeSnapshotIndex lsnIndex;

    DatabaseNotification(String sourceDeviceId, VolumeAttributesIndex volumeState, UsageStore snapshotIndex,
                         VolumeSnapshotIndex lsnIndex) {
        // The device id arrives as text and is parsed as a decimal long; non-numeric text throws
        // NumberFormatException here.
        this.deviceId = Long.parseLong(sourceDeviceId);
        this.volumeState = volumeState;
        this.snapshotIndex = snapshotIndex;
        this.lsnIndex = lsnIndex;
    }

    public long getDeviceId() {
        return deviceId;
    }
}
