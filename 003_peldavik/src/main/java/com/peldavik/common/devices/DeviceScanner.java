package com.peldavik.common.devices;

import java.util.List;

/** Finds the devices present on this host. */
public interface DeviceScanner {

    /** Fails with UncheckedIOException when the host's device list can't be read. */
    List<DeviceDescriptor> scan();
}
