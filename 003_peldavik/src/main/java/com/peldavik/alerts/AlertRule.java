package com.peldavik.alerts;

import com.peldavik.alert.AlertType;
import com.peldavik.monitoring.alerts.AlertSeverity;

import java.util.List;

/**
 * One built-in alert: the sensor that watches a metric (type, metric path, tag names, texts) and
 * the rule's defaults (enabled, severity, threshold parameters, null when it has none).
 */
class AlertRule {
  final boolean enabled;
  final AlertSeverity severity;
  final String key;
  final String description;
  final String remediation;
  final String messageTemplate;
  final AlertType alertType;
  final List<String> parameters;
  final String metricPath;
  final String[] tags;

  AlertRule(boolean enabled, AlertSeverity severity, String key, String description,
      String remediation, String messageTemplate, AlertType alertType, List<String> parameters,
      String metricPath, String... tags) {
    this.enabled = enabled;
    this.severity = severity;
    this.key = key;
    this.description = description;
    this.remediation = remediation;
    this.messageTemplate = messageTemplate;
    this.alertType = alertType;
    this.parameters = parameters;
    this.metricPath = metricPath;
    this.tags = tags;
  }

  AlertRule(boolean enabled, AlertSeverity severity, String key, String description,
      String remediation, String messageTemplate, AlertType alertType, String metricPath,
      String... tags) {
    this(enabled, severity, key, description, remediation, messageTemplate, alertType, null,
        metricPath, tags);
  }
}
