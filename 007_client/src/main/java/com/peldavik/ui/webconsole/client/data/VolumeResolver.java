package com.peldavik.ui.webconsole.client.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Volume names and tenants by volume uuid, as last loaded from the API.
 */
public class VolumeResolver {
  private final Map<String, String> namesByUuid = new HashMap<>();
  private final Map<String, String> tenantIdsByUuid = new HashMap<>();

  public void clear() {
    namesByUuid.clear();
    tenantIdsByUuid.clear();
  }

  public void addVolume(String volumeUuid, String name, String tenantId) {
    namesByUuid.put(volumeUuid, name);
    tenantIdsByUuid.put(volumeUuid, tenantId);
  }

  /** Null when the volume is unknown. */
  public String getVolumeName(String volumeUuid) {
    return volumeUuid == null ? null : namesByUuid.get(volumeUuid);
  }

  /** Null when the volume is unknown or belongs to no tenant. */
  public String getTenantIdByVolumeUuid(String volumeUuid) {
    return volumeUuid == null ? null : tenantIdsByUuid.get(volumeUuid);
  }

  /** The uuid of the volume with this name, or null. */
  public String findVolumeUuid(String name) {
    for (Map.Entry<String, String> entry : namesByUuid.entrySet()) {
      if (entry.getValue() != null && entry.getValue().equals(name)) {
        return entry.getKey();
      }
    }
    return null;
  }
}
