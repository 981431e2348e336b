package com.peldavik.data.replication2;

/** The replica role of an open file on a device. */
public enum FileState {
    UNKNOWN("unknown"),
    WAIT_FOR_LEASE("wait_for_lease"),
    PRIMARY("primary"),
    BACKUP("backup"),
    FAILED("failed");

    private final String label;

    FileState(String label) {
        this.label = label;
    }

    /** Metric label of the role, e.g. "state=primary". */
    public String getMetricQualifier() {
        return "state=" + label;
    }
}
