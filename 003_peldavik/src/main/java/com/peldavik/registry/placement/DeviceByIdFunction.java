/*
 * Guava Function that maps a Long device id to whatever DeviceUsage the given map holds for it, or
 * null when the map has no such key; VolumePlacement.resolveDevices applies it to each replica id.
 */
package com.peldavik.registry.placement;

import com.google.common.base.Function;

import java.util.Map;

// Looks up devices by their id.
class DeviceByIdFunction implements Function  {
    final Map devices;
    final VolumePlacement volume;

    DeviceByIdFunction(VolumePlacement volume, Map devices) {
        this.volume = volume;
        this.devices = devices;
    }

    public DeviceUsage lookup(Long deviceId) {
        return (DeviceUsage) devices.get(deviceId);
    }

    @Override
    public Object apply(Object deviceId) {
        return lookup((Long) deviceId);
    }
}
