/*
 * Plain tally of storage device states, every field starting at zero, that DeviceStateCheck raises
 * while devices are evaluated.
 */
package com.peldavik.registry.service;

class DeviceCounts {
    int defectiveNotEmpty = 0;
    int offlineAvailableMounted = 0;
    int offlineNonEmpty = 0;
    int emptyDevices = 0;
    int onlineUnavailable = 0;
    int unavailableOnline = 0;
    int decommissioned = 0;
    int devicesWithService = 0;
    int devicesWithoutService = 0;
    final DeviceRegistryService owner;

    DeviceCounts(DeviceRegistryService owner) {
        this.owner = owner;
    }
}
