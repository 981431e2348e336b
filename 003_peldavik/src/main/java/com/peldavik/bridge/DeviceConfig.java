/*
 * Immutable holder for one device's settings (an enabled flag, a device name, two ports and a
 * secure flag), which are read through getters.
 */
package com.peldavik.bridge;

public class DeviceConfig {
  /**
   * Enabled and secure, with an empty name and -1 for both ports. The no-argument constructor
   * differs: it leaves both flags false.
   */
  public static DeviceConfig defaultConfig() {
    return new DeviceConfig(true, "", -1, -1, true);
  }

  private final boolean enabled;
  private final String deviceName;
  private final int port;
  private final int secondaryPort;
  private final boolean secure;

  public DeviceConfig(
      boolean enabled, String deviceName, int port, int secondaryPort, boolean secure) {
    // deviceName must not be null; this is checked only when assertions are enabled.
    assert deviceName != null;
    this.enabled = enabled;
    this.deviceName = deviceName;
    this.port = port;
    this.secondaryPort = secondaryPort;
    this.secure = secure;
  }

  public DeviceConfig() {
    this.enabled = false;
    this.deviceName = "";
    this.port = -1;
    this.secondaryPort = -1;
    this.secure = false;
  }

  public boolean getEnabled() {
    return enabled;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public int getPort() {
    return port;
  }

  public int getSecondaryPort() {
    return secondaryPort;
  }

  public boolean isSecure() {
    return secure;
  }
}
