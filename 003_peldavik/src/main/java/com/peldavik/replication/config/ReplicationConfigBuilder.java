/*
 * Collects the settings of a device's replicated databases through chained setters and turns them
 * into an immutable ReplicationConfig.
 */
package com.peldavik.replication.config;

/** Builds a {@link ReplicationConfig}; replication is enabled unless set otherwise. */
public class ReplicationConfigBuilder {
    /**
     * Defaults apply to any setting left unset: the name "db", replication enabled and log level
     * 6; both paths have no default.
     */
    private String name = "db";
    private String logPath;
    private String checkpointPath;
    private boolean enabled = true;
    private int logLevel = 6;

    public ReplicationConfigBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public ReplicationConfigBuilder setLogPath(String logPath) {
        this.logPath = logPath;
        return this;
    }

    public ReplicationConfigBuilder setCheckpointPath(String checkpointPath) {
        this.checkpointPath = checkpointPath;
        return this;
    }

    public ReplicationConfigBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public ReplicationConfigBuilder setLogLevel(int logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    /** Fails if the log or checkpoint path is missing. */
    public ReplicationConfig build() {
        // Only the two paths are checked; the name and the other settings are passed on as they
        // stand.
        if (logPath == null || checkpointPath == null) {
            throw new IllegalStateException("log and checkpoint path must be set");
        }
        return new ReplicationConfig(name, logPath, checkpointPath, enabled, logLevel);
    }
}
