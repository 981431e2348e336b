package com.peldavik.data.lock;

/** The kind of access an operation needs under file locks. */
public enum AccessMode {
    NONE, READ, WRITE
}
