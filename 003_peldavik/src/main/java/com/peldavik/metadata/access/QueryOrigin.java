package com.peldavik.metadata.access;

/** Where a metadata query with POSIX access control comes from. */
public enum QueryOrigin {
    /** The management API (query runner) on behalf of a user. */
    API
}
