/*
 * Treats each direct subdirectory of a directory as a candidate device root, named after the
 * subdirectory with hardware type UNKNOWN, and keeps those DeviceDescriptor.fromRoot accepts.
 */
package com.peldavik.common.devices;

import com.peldavik.proto.DIRREGISTRY$DeviceHardwareType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Test devices: every subdirectory of a directory that holds a device marker file is a device.
 */
public class TestDeviceScanner implements DeviceScanner {

    private final File directory;

    public TestDeviceScanner(File directory) {
        this.directory = directory;
    }

    @Override
    public List<DeviceDescriptor> scan() {
        List<DeviceDescriptor> devices = new ArrayList<>();
        File[] roots = directory.listFiles(File::isDirectory);
        // listFiles returns null if the directory is missing, is not a directory or cannot be
        // read; the scan then yields an empty list.
        if (roots != null) {
            for (File root : roots) {
                DeviceDescriptor device = DeviceDescriptor.fromRoot(root, root.getName(),
                        DIRREGISTRY$DeviceHardwareType.UNKNOWN);
                if (device != null) {
                    devices.add(device);
                }
            }
        }
        return devices;
    }
}
