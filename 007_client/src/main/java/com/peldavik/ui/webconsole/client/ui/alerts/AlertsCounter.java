/*
 * An immutable pair of alert counts, split by severity.
 */
package com.peldavik.ui.webconsole.client.ui.alerts;

/**
 * Number of firing alerts, by severity.
 */
public class AlertsCounter {
  private final int critical;
  private final int warning;

  public AlertsCounter(int critical, int warning) {
    this.critical = critical;
    this.warning = warning;
  }

  public int getCritical() {
    return critical;
  }

  public int getWarning() {
    return warning;
  }

  /**
   * For example, 2 critical and 3 warning give 5.
   */
  public int getTotal() {
    return critical + warning;
  }
}
