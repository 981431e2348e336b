package com.peldavik.db;

/** Label strings of the per-database metrics. */
public final class MetricKeys {
    private MetricKeys() {
    }

    /** Labels a metric of one database on one device. */
    public static String key(String databaseName, String instanceId) {
        return "db=" + databaseName + ",d=" + instanceId;
    }

    /** Labels a metric of one database across devices. */
    public static String databaseKey(String databaseName) {
        return "db=" + databaseName;
    }
}
