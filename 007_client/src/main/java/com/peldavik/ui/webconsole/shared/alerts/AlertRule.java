package com.peldavik.ui.webconsole.shared.alerts;

import java.io.Serializable;

/**
 * An alert rule of the registry: whether it is enabled and after how long a condition alerts.
 */
public class AlertRule implements Serializable {
  private static final long serialVersionUID = 1L;

  private String ruleIdentifier;
  private boolean enabled;
  private int alertAfterSeconds;

  @Deprecated
  AlertRule() {
  }

  public AlertRule(String ruleIdentifier, boolean enabled, int alertAfterSeconds) {
    this.ruleIdentifier = ruleIdentifier;
    this.enabled = enabled;
    this.alertAfterSeconds = alertAfterSeconds;
  }

  public String getRuleIdentifier() {
    return ruleIdentifier;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public int getAlertAfterSeconds() {
    return alertAfterSeconds;
  }
}
