package com.peldavik.d.model;

/** Resolves keys to device, service and volume IDs. */
public interface DeviceIdResolver {

  String DEVICE_ID_PREFIX = "device-id=";

  long deviceIdOf(String deviceId);

  long serviceIdOf(String serviceUuid);

  long volumeIdOf(String volumeUuid);

  double ratioOf(String ratioName);

  /**
   * For example, device 42 gives "device-id=42".
   */
  static String toDeviceIdKey(long deviceId) {
    return DEVICE_ID_PREFIX + deviceId;
  }
}
