package com.peldavik.monitoring.alerts;

/** How serious the alerts of a rule are. */
public enum AlertSeverity {
    INFO,
    WARNING,
    ERROR
}
