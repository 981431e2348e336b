package com.peldavik.ui.webconsole.client.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Tenant names by tenant id, as last loaded from the API.
 */
public class TenantResolver {
  private final Map<String, String> namesById = new HashMap<>();

  public void setTenants(Map<String, String> tenantNamesById) {
    namesById.clear();
    namesById.putAll(tenantNamesById);
  }

  /** Null when the tenant is unknown. */
  public String getTenantName(String tenantId) {
    return tenantId == null ? null : namesById.get(tenantId);
  }

  /** The id of the tenant with this name, or null. */
  public String findTenantId(String name) {
    for (Map.Entry<String, String> entry : namesById.entrySet()) {
      if (entry.getValue() != null && entry.getValue().equals(name)) {
        return entry.getKey();
      }
    }
    return null;
  }
}
