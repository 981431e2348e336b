package com.peldavik.bridge;

import java.io.IOException;

/**
 * Native methods here resolve only after the static initializer has loaded bridgejni. Each bridge
 * class loads it in its own initializer, so whichever class is used first makes its natives
 * callable.
 */
public class Bridge {
  static {
    // Loading native library
    NativeLibraryLoader.load("bridgejni");
  }

  public static native long getKernelClockTickRate();

  /**
   * Log a message to journald directly.
   *
   * @param severity severity according to the syslog levels
   * @param message the logmessage
   * @param subsystem the subsystem identifier
   * @param version the version of the subsystem
   */
  public static native void logToJournald(
      int severity, String message, String subsystem, String version);

  /**
   * Returns the log lines from {@code journalctl}.
   *
   * @param intervalArg the interval argument
   * @param emitJson also emit JSON?
   * @return text journalctl output
   */
  public static native String getJournalctlContent(String intervalArg, boolean emitJson);

  public static native boolean isSystemdActive();

  public static native void initializeLogging(
      String path, String filePrefix, boolean stdout, String logLevel, int pid);

  /** Setup the status http server. */
  public static native void setupStatusServer();

  public static native String getStatusPage(String title);

  public static native byte[] serializeMetricDescriptions();

  public static native byte[] serializeMetricStreams(String[] notYetIgnored);

  /**
   * (Re)initialize the global buffer pool.
   *
   * @param hugePages use huge pages for allocations
   * @param hwProvider which hardware provider to use
   * @param workerBufSizeKiB srv-side qp bufsize in kibibytes
   * @param workerBufCount srv-side qp buf count
   * @param disableMetrics disable metrics
   */
  public static native void initializeBufferPool(
      boolean hugePages,
      String hwProvider,
      int workerBufSizeKiB,
      int workerBufCount,
      boolean disableMetrics);

  public static native void shutdownBufferPool();

  public static native boolean triggerNetlinkStatistics(NetlinkCallbackInterface cb);

  public static native boolean triggerNetlinkStatisticsOnlyRetransmit(NetlinkCallbackInterface cb);

  // Inner function of getStatvfs
  // This returns a bytearray with 14 longs
  private static native byte[] internalStatvfs(String path);

  /** Name and version of the operating system, e.g. "Debian GNU/Linux 12 (bookworm)". */
  public static native String getOsNameAndVersion();

  /** Get unique (hosting) node UUID */
  public static native String getMachineUuid();

  /** Call statvfs() and return member of statvfs struct */
  public static StatvfsResult getStatvfs(String path) throws IOException {
    // A null result means the native statvfs call failed; it is reported as an IOException naming
    // the path.
    byte[] buf = internalStatvfs(path);
    if (buf == null) {
      throw new IOException("Could not statvfs " + path);
    }
    // Exactly 14 longs of 8 bytes, i.e. 112 bytes. StatvfsResult reads fixed positions, so any
    // other length is rejected before parsing.
    if (buf.length != 14 * 8) {
      throw new IOException("Unexpected statvfs result length " + buf.length);
    }

    return new StatvfsResult(buf);
  }
}
