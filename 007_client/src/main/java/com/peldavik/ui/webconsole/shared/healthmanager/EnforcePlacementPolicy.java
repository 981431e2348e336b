/*
 * Serializable policy record whose optional settings are boxed so that null can mean not
 * configured. The Builder copies its values into a new policy on each build, and getDefault builds
 * one from all the constant defaults. The plain getters return the raw, possibly null values; the
 * OrDefault getters resolve a null to the matching constant at read time.
 */
package com.peldavik.ui.webconsole.shared.healthmanager;

import java.io.Serializable;

/**
 * Health manager policy for ENFORCE_PLACEMENT tasks. Unset optional values fall back to the
 * defaults through the ...OrDefault getters.
 */
public class EnforcePlacementPolicy implements Serializable {
  private static final long serialVersionUID = 1L;

  private static final boolean DEFAULT_ENABLE = true;
  private static final boolean DEFAULT_RESTRICT_TO_MAINTENANCE_WINDOW = false;
  private static final boolean DEFAULT_ON_DEMAND = true;
  /** One day. */
  private static final long DEFAULT_INTERVAL_S = 24 * 60 * 60;

  /**
   * Primitive, so unlike the other settings it has no unset state and defaults to false.
   */
  private boolean enable;
  private Boolean restrictToMaintenanceWindow;
  private Boolean onDemand;
  private Long intervalInSec;

  public static class Builder {
    private boolean enable;
    private Boolean restrictToMaintenanceWindow;
    private Boolean onDemand;
    private Long intervalInSec;

    public Builder enable(boolean enable) {
      this.enable = enable;
      return this;
    }

    public Builder restrictToMaintenanceWindow(Boolean restrict) {
      this.restrictToMaintenanceWindow = restrict;
      return this;
    }

    public Builder onDemand(Boolean onDemand) {
      this.onDemand = onDemand;
      return this;
    }

    /** null means no periodic runs. */
    public Builder intervalInSec(Long intervalInSec) {
      this.intervalInSec = intervalInSec;
      return this;
    }

    /**
     * Each call creates a new policy, so one builder can produce several independent policies.
     */
    public EnforcePlacementPolicy build() {
      EnforcePlacementPolicy policy = new EnforcePlacementPolicy();
      policy.enable = enable;
      policy.restrictToMaintenanceWindow = restrictToMaintenanceWindow;
      policy.onDemand = onDemand;
      policy.intervalInSec = intervalInSec;
      return policy;
    }
  }

  public static EnforcePlacementPolicy getDefault() {
    return new Builder().enable(DEFAULT_ENABLE)
        .restrictToMaintenanceWindow(DEFAULT_RESTRICT_TO_MAINTENANCE_WINDOW)
        .onDemand(DEFAULT_ON_DEMAND)
        .intervalInSec(DEFAULT_INTERVAL_S)
        .build();
  }

  @Deprecated
  EnforcePlacementPolicy() {
  }

  public boolean isEnable() {
    return enable;
  }

  public Boolean isRestrictToMaintenanceWindow() {
    return restrictToMaintenanceWindow;
  }

  public Boolean isOnDemand() {
    return onDemand;
  }

  public Long getIntervalInSec() {
    return intervalInSec;
  }

  /**
   * Returns the stored Boolean when it is set and false otherwise, so the result is never null.
   */
  public Boolean isRestrictToMaintenanceWindowOrDefault() {
    return restrictToMaintenanceWindow != null ? restrictToMaintenanceWindow
        : DEFAULT_RESTRICT_TO_MAINTENANCE_WINDOW;
  }

  public Boolean isOnDemandOrDefault() {
    return onDemand != null ? onDemand : DEFAULT_ON_DEMAND;
  }

  /**
   * Example: a policy built without intervalInSec returns 86400 here but null from
   * getIntervalInSec.
   */
  public Long getIntervalInSecOrDefault() {
    return intervalInSec != null ? intervalInSec : DEFAULT_INTERVAL_S;
  }
}
