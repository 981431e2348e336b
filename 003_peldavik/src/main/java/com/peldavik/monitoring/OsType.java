package com.peldavik.monitoring;

/** Operating system families, by their package manager. */
public enum OsType {
    DEBIAN,
    REDHAT,
    ROCKY,
    SUSE,
    UNKNOWN
}
