package com.peldavik.registry.database.dao;

import com.google.common.base.Strings;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;

import java.util.function.Function;

/**
 * Key of the index that listByModelAndSerial reads: model and serial as
 * {@link DeviceRegistry#modelSerialKey}, none while either is empty.
 */
class SerialKeyFunction implements Function<DIRDATAMODEL$StorageDevice, String> {
    @Override
    public String apply(DIRDATAMODEL$StorageDevice device) {
        if (Strings.isNullOrEmpty(device.getDeviceModel()) || Strings.isNullOrEmpty(device.getDeviceSerialNumber())) {
            return null;
        }
        return DeviceRegistry.modelSerialKey(device.getDeviceModel(), device.getDeviceSerialNumber());
    }
}
