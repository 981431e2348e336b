package com.peldavik.monitoring.alerts;

import com.google.common.collect.ImmutableList;
import com.peldavik.alert.SensorInstance;
import com.peldavik.alerts.AlertStore;
import com.peldavik.proto.AUTOMATION$AlertConfiguration;
import com.peldavik.proto.AUTOMATION$RuleDescriptor;

/**
 * A rule: a sensor instance, the severity of its alerts and when to raise them. The rule is the
 * handler of its sensor and hands each set of violations on to the alert store.
 */
public class MonitoringRule implements RuleParameterListener {
    private final AlertStore alertStore;
    private final String identifier;
    private final SensorInstance sensor;
    private final AlertSeverity severity;
    private final AUTOMATION$AlertConfiguration alertConfig;

    public MonitoringRule(AlertStore alertStore, String identifier, SensorInstance sensor,
            AlertSeverity severity, AUTOMATION$AlertConfiguration alertConfig) {
        this.alertStore = alertStore;
        this.identifier = identifier;
        this.sensor = sensor;
        this.severity = severity;
        this.alertConfig = alertConfig;
        sensor.setHandler(this);
    }

    public String getIdentifier() {
        return identifier;
    }

    public AlertSeverity getSeverity() {
        return severity;
    }

    public SensorInstance getSensor() {
        return sensor;
    }

    public SensorInstance getInstance() {
        return sensor;
    }

    public AUTOMATION$RuleDescriptor getDescriptor() {
        return AUTOMATION$RuleDescriptor.newBuilder().setRuleIdentifier(identifier)
                .setSensor(sensor.toDescriptor()).setAlertConfig(alertConfig).build();
    }

    /** Hands the sensor's current violations to the alert store. */
    @Override
    public void update(String qualifier, ImmutableList violations) {
        alertStore.update(identifier, severity, alertConfig, qualifier, violations);
    }

    /** Stops the sensor and drops the alerts of this rule. */
    public void dispose() {
        sensor.setHandler(null);
        sensor.runChecks();
        alertStore.removeRule(identifier);
    }

    @Override
    public String toString() {
        return identifier + "(" + severity + ")";
    }
}
