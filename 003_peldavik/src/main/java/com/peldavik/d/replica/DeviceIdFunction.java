/*
 * Guava function that maps a device to the numeric id of its device reference.
 */
package com.peldavik.d.replica;

import com.google.common.base.Function;
import com.peldavik.common.devices.DeviceInfo;

class DeviceIdFunction implements Function<DeviceInfo, Long> {

    @Override
    public Long apply(DeviceInfo device) {
        return device.getDeviceRef().getDeviceId();
    }
    
}
