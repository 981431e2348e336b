/*
 * Describes the alert for services that cannot collect SMART data, and creates
 * DevicesWithoutSmartDataRule instances bound to the shared MetricSource. evaluate hands off to
 * the instance's runChecks. All four texts are fixed strings without numeric placeholders, which
 * matches a rule that accepts no parameters.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

public class DevicesWithoutSmartDataAlert implements Sensor {

    public static final String SMART_DATA_ID = "device.devices_without_smart_data";

    private final MetricSource context;

    public DevicesWithoutSmartDataAlert(MetricSource context) {
        this.context = context;
    }

    @Override
    public SensorInstance createInstance(List<String> params) {
        return new DevicesWithoutSmartDataRule(this, context, params);
    }

    @Override
    public void evaluate(SensorInstance i) {
        i.runChecks();
    }

    @Override
    public String getIdentifier() {
        return SMART_DATA_ID;
    }

    @Override
    public String getDescription() {
        return "Alert on devices without SMART health monitoring data.";
    }

    @Override
    public String getSuggestedAction() {
        // The action is about host setup and not about one device, because the rule's metric is
        // keyed only by service-uuid.
        return "Check the service logs and fix the host setup so that smartctl reports health data for all"
                + " Peldavik devices. The problem may be due to a disk controller with insufficient functionality,"
                + " or due to the use of logical volumes instead of raw block devices.";
    }

    @Override
    public String getMessage() {
        // %(service-uuid)s matches the single key of the metric that DevicesWithoutSmartDataRule
        // reads.
        return "Service %(service-uuid)s on %(hostname)s is unable to acquire SMART health data for some devices."
                + " The Health Manager will be unable to assess the health of these devices, and may be not be able"
                + " to regenerate the data redundancy in time.";
    }

}
