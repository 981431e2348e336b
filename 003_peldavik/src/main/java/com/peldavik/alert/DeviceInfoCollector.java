package com.peldavik.alert;

/**
 * Something that refreshes the device and service information the alert sensors read, e.g. by
 * turning the registry's device list into metrics. ServiceInfoUpdater calls it periodically.
 */
public interface DeviceInfoCollector {

    void updateDeviceAndServiceInfo();
}
