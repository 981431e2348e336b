/*
 * Chooses, for one volume uuid, between refreshing the entry already held and installing the
 * prebuilt one, and only the install links the volume to its replica devices.
 */
package com.peldavik.d.model;

import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;

import java.util.function.BiFunction;

/**
 * Remapping function for adding volumes, see {@link RegistryState#addVolume}: an absent volume
 * gets the prebuilt entry and joins its devices, a present one takes the record.
 */
class VolumeUpdater implements BiFunction<String, VolumeUpdateContext, VolumeUpdateContext> {
    final RegistryState owner;
    final VolumeUpdateContext volume;
    final LogSequenceNumber version;
    final DIRDATAMODEL$FilesystemVolume record;

    VolumeUpdater(RegistryState owner, VolumeUpdateContext volume, LogSequenceNumber version,
            DIRDATAMODEL$FilesystemVolume record) {
        this.owner = owner;
        this.volume = volume;
        this.version = version;
        this.record = record;
    }

    @Override
    public VolumeUpdateContext apply(String uuid, VolumeUpdateContext existing) {
        // An existing entry stays the same object: it takes this version and record and is
        // returned, and the prebuilt volume goes unused.
        if (existing != null) {
            existing.update(version, record);
            return existing;
        }
        // With no existing entry and no prebuilt volume, null is returned and no device is
        // touched.
        if (volume != null) {
            for (long deviceId : volume.getReplicaDeviceIds()) {
                DeviceSnapshot device = owner.getDevice(deviceId);
                // Replica device ids the owner has no snapshot for are skipped, and the volume is
                // still returned.
                if (device != null) {
                    device.addVolume(volume);
                }
            }
        }
        return volume;
    }
}
