package com.peldavik.common.copyfiles;

/**
 * Kind of storage a copy job location points to.
 */
public enum LocationType {
    PELDAVIK,
}
