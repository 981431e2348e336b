package com.peldavik.data.lock;

import com.peldavik.constants.IntegerConstant;

/** Limits of the file locks of a device. */
public final class LockLimits {
    private static final IntegerConstant maxLeases = new IntegerConstant("data.locks.maxLeases", 1024);

    private LockLimits() {
    }

    /** Most lock leases a file holds; also the versions reserved for one lock update. */
    public static int maxLeases() {
        return maxLeases.get();
    }
}
