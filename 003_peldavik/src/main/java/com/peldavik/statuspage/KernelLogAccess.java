package com.peldavik.statuspage;

/**
 * Read access to the kernel log lines a monitor collected.
 */
public interface KernelLogAccess {

  /** Time of the last retrieval in seconds, 0 before the first. */
  long getLastRetrievalTime();

  String getRecentLogText();

  /** Sets the device's file system error count back to zero. */
  void resetDeviceErrorCount(long deviceId);
}
