package com.peldavik.db;

/** Label strings of the per-replica metrics. */
public final class ReplicaKeys {
    private ReplicaKeys() {
    }

    /** Labels a metric of one database replica, named by the log directory that holds it. */
    public static String metricKey(String databaseName, String logDir) {
        return "db=" + databaseName + ",log=" + logDir;
    }
}
