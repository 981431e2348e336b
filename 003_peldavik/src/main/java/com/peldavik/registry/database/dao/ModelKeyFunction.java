package com.peldavik.registry.database.dao;

import com.google.common.base.Strings;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;

import java.util.function.Function;

/**
 * Key of the index that listBySerialAndModel reads. That method passes model and serial to
 * {@link DeviceRegistry#serialModelKey} in this order, so the key is built the same way; none
 * while either is empty.
 */
class ModelKeyFunction implements Function<DIRDATAMODEL$StorageDevice, String> {
    @Override
    public String apply(DIRDATAMODEL$StorageDevice device) {
        if (Strings.isNullOrEmpty(device.getDeviceModel()) || Strings.isNullOrEmpty(device.getDeviceSerialNumber())) {
            return null;
        }
        return DeviceRegistry.serialModelKey(device.getDeviceModel(), device.getDeviceSerialNumber());
    }
}
