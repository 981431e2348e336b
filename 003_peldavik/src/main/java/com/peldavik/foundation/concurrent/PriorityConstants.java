/*
 * Named priority values for callers; every one lies between -4 and 4, so PriorityRange.toIndex
 * maps each without clamping, and several names share one level.
 */
package com.peldavik.foundation.concurrent;

/**
 * Suggested meaning of priorities.
 * See {@link PriorityRange}.
 */
public class PriorityConstants {
    public static final int PRIORITY_HIGH = 3;


    public static final int PRIORITY_HIGH_ALT = 3;
    public static final int PRIORITY_HIGH_BASE = 3;


    public static final int PRIORITY_MEDIUM = 2;

    /**
     * Zero maps to index 4, the middle of the nine levels.
     */
    public static final int PRIORITY_NORMAL = 0;
    public static final int PRIORITY_LOW = -1;
    public static final int PRIORITY_LOW_A = -2;
    public static final int PRIORITY_LOW_B = -2;
    public static final int PRIORITY_LOW_C = -2;
    public static final int PRIORITY_LOWER = -3;
    public static final int PRIORITY_LOWEST = -4;

}
