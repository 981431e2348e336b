package com.peldavik.d.model;

import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;

import java.util.function.BiFunction;

/**
 * Remapping function for adding devices, see {@link RegistryState#addDevice}: an absent device
 * gets the prebuilt snapshot, a present one takes the record.
 */
class DeviceUpdater implements BiFunction<Long, AbstractDevice, AbstractDevice> {
    final RegistryState owner;
    final DeviceSnapshot device;
    final LogSequenceNumber version;
    final DIRDATAMODEL$StorageDevice record;

    DeviceUpdater(RegistryState owner, DeviceSnapshot device, LogSequenceNumber version,
            DIRDATAMODEL$StorageDevice record) {
        this.owner = owner;
        this.device = device;
        this.version = version;
        this.record = record;
    }

    @Override
    public AbstractDevice apply(Long deviceId, AbstractDevice existing) {
        if (existing != null) {
            ((DeviceSnapshot) existing).update(version, record);
            return existing;
        }
        return device;
    }
}
