package com.peldavik.alerts;

import com.google.common.collect.ImmutableList;
import com.peldavik.monitoring.alerts.AlertSeverity;
import com.peldavik.proto.AUTOMATION$AlertConfiguration;
import com.peldavik.registry.database.Table;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The alerts of the monitoring rules. Each evaluation of a rule's sensor hands its violations
 * (the labels of each affected entity) to update; an entity raises the alert once it has been
 * reported for the rule's alert-after time and is cleared when it is no longer reported.
 */
public class AlertStore {
  private final Map<String, Alert> alerts = new LinkedHashMap<>();
  private Table table;

  /** The registry table alerts are kept in. */
  public synchronized void setTable(Table table) {
    this.table = table;
  }

  synchronized Table getTable() {
    return table;
  }

  /**
   * The violations of one evaluation of a rule; qualifier tells apart alerts of one rule (may be
   * null or empty). A disabled rule raises nothing.
   */
  @SuppressWarnings("unchecked")
  public synchronized void update(String ruleIdentifier, AlertSeverity severity,
      AUTOMATION$AlertConfiguration config, String qualifier, ImmutableList violations) {
    String alertIdentifier = qualifier == null || qualifier.isEmpty() ? ruleIdentifier
        : ruleIdentifier + "/" + qualifier;
    boolean enabled = config == null || !config.hasEnabled() || config.getEnabled();
    if (!enabled || violations == null || violations.isEmpty()) {
      alerts.remove(alertIdentifier);
      return;
    }
    long alertAfterMs = config == null ? 0 : config.getAlertAfterSeconds() * 1000L;
    alerts.computeIfAbsent(alertIdentifier, id -> new Alert(ruleIdentifier, id))
        .update(severity, alertAfterMs, (List<Map<String, String>>) violations, System.currentTimeMillis());
  }

  /** Drops all alerts of the rule. */
  public synchronized void removeRule(String ruleIdentifier) {
    alerts.values().removeIf(alert -> alert.getRuleIdentifier().equals(ruleIdentifier));
  }

  /**
   * Silences the alert for silenceForS seconds, or acknowledges it when no duration is given.
   * Returns false when no such alert fires.
   */
  public synchronized boolean silence(String alertIdentifier, Long silenceForS) {
    Alert alert = alerts.get(alertIdentifier);
    if (alert == null || !alert.isFiring(System.currentTimeMillis())) {
      return false;
    }
    if (silenceForS == null) {
      alert.acknowledge();
    } else {
      alert.silence(System.currentTimeMillis() + silenceForS * 1000L);
    }
    return true;
  }

  /** The alerts that fire now. */
  public synchronized List<Alert> getActiveAlerts() {
    long now = System.currentTimeMillis();
    List<Alert> active = new ArrayList<>();
    for (Alert alert : alerts.values()) {
      if (alert.isFiring(now)) {
        active.add(alert);
      }
    }
    return active;
  }
}
