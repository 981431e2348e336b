package com.peldavik.instrumentation.expression;

public enum VersionOp {
    /** The left version is older than the right one. */
    OLDER
}
