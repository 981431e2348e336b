package com.peldavik.replication.config;

/** Settings of the replicated databases of one device. */
public class ReplicationConfig {
    private final String name;
    private final String logPath;
    private final String checkpointPath;
    private final boolean enabled;
    private final int logLevel;

    ReplicationConfig(String name, String logPath, String checkpointPath, boolean enabled, int logLevel) {
        this.name = name;
        this.logPath = logPath;
        this.checkpointPath = checkpointPath;
        this.enabled = enabled;
        this.logLevel = logLevel;
    }

    /** Names the device in logs and thread names. */
    public String getName() {
        return name;
    }

    /** Directory of the database logs, one subdirectory per database. */
    public String getLogPath() {
        return logPath;
    }

    /** Directory of the database checkpoints, one subdirectory per database. */
    public String getCheckpointPath() {
        return checkpointPath;
    }

    /** Whether the databases are replicated to the other members of their replica sets. */
    public boolean isEnabled() {
        return enabled;
    }

    /** Level of the database layer's log messages. */
    public int getLogLevel() {
        return logLevel;
    }
}
