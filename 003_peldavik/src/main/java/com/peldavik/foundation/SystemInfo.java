package com.peldavik.foundation;

import com.peldavik.bridge.CpuPinning;

import java.util.Set;

/**
 * Facts about the machine the service runs on.
 */
public final class SystemInfo {

    private static final SystemInfo INSTANCE = new SystemInfo();

    private SystemInfo() {
    }

    public static SystemInfo getInstance() {
        return INSTANCE;
    }

    /** The CPU cores this process may run on. */
    public Set getCpuCores() {
        return CpuPinning.getAvailableCoreSet();
    }
}
