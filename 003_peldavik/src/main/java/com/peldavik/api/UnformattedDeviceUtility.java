package com.peldavik.api;

import com.peldavik.foundation.json.JsonCodec;
import com.peldavik.foundation.json.JsonParseException;
import com.peldavik.foundation.json.JsonSource;
import com.peldavik.proto.MGMTAPI$UnformattedDevice;
import com.peldavik.proto.MGMTAPI$UnformattedDevice$Builder;

import java.util.Map;

/**
 * Reads the unformatted devices a service reports as a JSON text metric, e.g.
 * {"disk_name": "/dev/sdb", "hostname": "node1"}.
 */
final class UnformattedDeviceUtility {

  private UnformattedDeviceUtility() {
  }

  /** The device of the service; null when the text is no JSON object or names no disk. */
  static MGMTAPI$UnformattedDevice convertJsonToUnformattedDevice(String serviceUuid, String json) {
    Object parsed;
    try {
      parsed = JsonCodec.parse(new JsonSource(json));
    } catch (JsonParseException | RuntimeException e) {
      return null;
    }
    if (!(parsed instanceof Map)) {
      return null;
    }
    Map<?, ?> device = (Map<?, ?>) parsed;
    Object diskName = device.get("disk_name");
    if (diskName == null) {
      return null;
    }
    MGMTAPI$UnformattedDevice$Builder builder = MGMTAPI$UnformattedDevice.newBuilder()
        .setServiceUuid(serviceUuid).setDiskName(diskName.toString());
    if (device.get("hostname") != null) {
      builder.setHostname(device.get("hostname").toString());
    }
    return builder.build();
  }
}
