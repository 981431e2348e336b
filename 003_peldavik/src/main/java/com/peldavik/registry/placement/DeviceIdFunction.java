package com.peldavik.registry.placement;

import com.google.common.base.Function;

/**
 * Maps a DeviceUsage to its device id as a boxed Long; the class keeps no state, so one shared
 * DEVICE_ID_FUNCTION instance serves every caller.
 */
class DeviceIdFunction implements Function {
    public static final Function DEVICE_ID_FUNCTION = new DeviceIdFunction();

    public Long toDeviceId(DeviceUsage deviceUsage) {
        return Long.valueOf(deviceUsage.getDeviceId());
    }

    @Override
    public Object apply(Object input) {
        return toDeviceId((DeviceUsage) input);
    }
}
