package com.peldavik.diagnostics;

/**
 * Gives access to the kernel log lines a monitor has collected.
 */
public interface KernelLogProvider {

    /** Milliseconds of the last read of the kernel log, 0 if it was not read yet. */
    long getLastRetrievalTime();

    String getKernelLogText();

    /** Forgets the ext4 errors counted for the device. */
    void resetExt4ErrorCount(long deviceId);
}
