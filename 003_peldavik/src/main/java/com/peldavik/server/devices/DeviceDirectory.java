package com.peldavik.server.devices;

/** The devices registered with the registry, by id. */
public interface DeviceDirectory {
    /** The registered device with the id, or null if there is none. */
    DeviceInfo getDevice(long deviceId);
}
