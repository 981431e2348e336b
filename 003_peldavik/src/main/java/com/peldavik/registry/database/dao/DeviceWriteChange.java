package com.peldavik.registry.database.dao;

import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.registry.database.Change;

/**
 * Tells the device listeners about a device record once its write has committed.
 */
class DeviceWriteChange implements Change {
    final DeviceRegistry owner;
    final DIRDATAMODEL$StorageDevice device;

    DeviceWriteChange(DeviceRegistry owner, DIRDATAMODEL$StorageDevice device) {
        this.owner = owner;
        this.device = device;
    }

    @Override
    public void onCommit(LogSequenceNumber logSequenceNumber) {
        owner.notifyListeners(device, logSequenceNumber);
    }
}
