package com.peldavik.database.config;

import com.peldavik.replication.config.ReplicationConfigBuilder;

import java.io.File;

/** How the databases of a device are kept: under its directory, in "log" and "chkpt". */
public class DeviceOptions {
    private final boolean replicationEnabled;

    public DeviceOptions(boolean replicationEnabled) {
        this.replicationEnabled = replicationEnabled;
    }

    /** The database settings of the device with the given name and directory. */
    public ReplicationConfigBuilder newConfig(String name, File directory) {
        return new ReplicationConfigBuilder()
                .setName(name)
                .setEnabled(replicationEnabled)
                .setLogPath(new File(directory, "log").getPath())
                .setCheckpointPath(new File(directory, "chkpt").getPath());
    }
}
