package com.peldavik.monitoring.expressions;

public enum DifferenceMode {
    /** The absolute difference. */
    ABS
}
