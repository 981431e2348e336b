package com.peldavik.server.devices;

import com.peldavik.proto.DIRDATAMODEL$StorageDevice;

import java.util.function.LongFunction;

/** The device directory of the registry in this process, published when the registry starts. */
public final class DeviceDirectories {
    private static volatile DeviceDirectory directory;

    private DeviceDirectories() {
    }

    /** Publishes the registry's device table: the device record with an id, or null. */
    public static void publish(LongFunction<DIRDATAMODEL$StorageDevice> devices) {
        directory = deviceId -> {
            DIRDATAMODEL$StorageDevice device = devices.apply(deviceId);
            return device == null ? null : new DeviceInfo(device);
        };
    }

    /** @throws IllegalStateException if no registry has published its devices in this process */
    public static DeviceDirectory getDirectory() {
        DeviceDirectory current = directory;
        if (current == null) {
            throw new IllegalStateException("No device directory: the registry is not started in this process");
        }
        return current;
    }
}
