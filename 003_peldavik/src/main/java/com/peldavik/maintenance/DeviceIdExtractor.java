package com.peldavik.maintenance;

import com.google.common.base.Function;
import com.peldavik.common.common.ConfigHelper;

/**
 * The device id of a device reference.
 */
class DeviceIdExtractor implements Function<ConfigHelper, Long> {
    @Override
    public Long apply(ConfigHelper device) {
        return device.getDeviceId();
    }
}
