package com.peldavik.metadata.attributes.storage;

import java.io.File;

/**
 * A place on a metadata device that holds volume data outside the live database, such as a
 * checkpoint directory.
 */
public class StorageLocation {
    private final long deviceId;
    private final File directory;

    public StorageLocation(long deviceId, File directory) {
        this.deviceId = deviceId;
        this.directory = directory;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public File getDirectory() {
        return directory;
    }

    @Override
    public String toString() {
        return deviceId + ":" + directory;
    }
}
