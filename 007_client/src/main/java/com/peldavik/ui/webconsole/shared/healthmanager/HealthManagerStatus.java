package com.peldavik.ui.webconsole.shared.healthmanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Overall system health as the health manager reports it, with the reasons for a degraded state.
 */
public class HealthManagerStatus implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum SystemHealth {
    HEALTHY,
    DEGRADED
  }

  private SystemHealth systemHealth;
  private List<String> reasons = new ArrayList<>();

  @Deprecated
  HealthManagerStatus() {
  }

  public HealthManagerStatus(SystemHealth systemHealth, List<String> reasons) {
    this.systemHealth = systemHealth;
    this.reasons = reasons;
  }

  public SystemHealth getSystemHealth() {
    return systemHealth;
  }

  public List<String> getReasons() {
    return reasons;
  }
}
