/*
 * Makes, for any id, an unavailable ONLINE DeviceInfo of the configured type with the registry's
 * EMPTY_NAME endpoint.
 */
package com.peldavik.common.devices;

import com.peldavik.common.common.ConfigHelper;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;

import java.util.function.Function;

class PlaceholderDeviceLookup implements Function<Long, DeviceInfo> {

    final DIRTYPES$ServiceOrDeviceType deviceType;

    PlaceholderDeviceLookup(DIRTYPES$ServiceOrDeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public DeviceInfo createPlaceholder(Long id) {
        // Checked only when assertions are enabled. Capacity stays 0 because createOnlineDevice
        // sets none.
        assert id > 0;
        return DeviceBuilder.createOnlineDevice(DeviceRegistry.EMPTY_NAME, new ConfigHelper(id, deviceType))
                .setAvailable(false)
                .build();
    }

    @Override
    public DeviceInfo apply(Long t) {
        return createPlaceholder(t);
    }
}
