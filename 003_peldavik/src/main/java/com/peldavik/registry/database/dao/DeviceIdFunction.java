package com.peldavik.registry.database.dao;

import com.google.common.base.Strings;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;

import java.util.function.Function;

/**
 * Key of the filesystem UUID index: a device's filesystem UUID, none while it has no UUID.
 */
class DeviceIdFunction implements Function<DIRDATAMODEL$StorageDevice, String> {
    @Override
    public String apply(DIRDATAMODEL$StorageDevice device) {
        return Strings.isNullOrEmpty(device.getFsUuid()) ? null : device.getFsUuid();
    }
}
