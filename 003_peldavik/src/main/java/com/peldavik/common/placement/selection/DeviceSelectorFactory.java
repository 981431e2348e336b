package com.peldavik.common.placement.selection;

/**
 * Makes the device filters placement uses; the filter of new replicas admits, by default,
 * online devices with free space (see DeviceFilterBuilder.withDefaults()).
 */
public class DeviceSelectorFactory {

    public DeviceFilterBuilder newFilter() {
        return new DeviceFilterBuilder().withDefaults();
    }
}
