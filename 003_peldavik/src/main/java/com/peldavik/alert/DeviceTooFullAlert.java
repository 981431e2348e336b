/*
 * Describes the alert for data devices that are too full, and creates DeviceTooFullRule instances
 * bound to the shared MetricSource. evaluate passes straight through to the instance's runChecks.
 * The %(0)b placeholder in the texts stands for the first rule parameter, the free-space threshold
 * that DeviceTooFullRule parses as a long.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

public class DeviceTooFullAlert implements Sensor {

    public static final String TOO_FULL_ID = "device.too_full";

    private final MetricSource context;

    public DeviceTooFullAlert(MetricSource context) {
        this.context = context;
    }

    @Override
    public SensorInstance createInstance(List<String> params) {
        return new DeviceTooFullRule(this, context, params);
    }

    @Override
    public void evaluate(SensorInstance i) {
        i.runChecks();
    }

    @Override
    public String getIdentifier() {
        return TOO_FULL_ID;
    }

    @Override
    public String getDescription() {
        return "Alert on DATA devices that have less than %(0)b free space."
                + " These devices will not be considered further when placing file data.";
    }

    @Override
    public String getSuggestedAction() {
        return "Make sure the Health Manager's Rebalance policy is enabled,"
                + " the system has enough free space globally, and"
                + " that individual devices are large enough.";
    }

    @Override
    public String getMessage() {
        // %(0)b repeats the threshold from the description, so the message shows the same limit
        // that the rule compares against.
        return "Data device %(device-id)s on %(hostname)s has insufficient remaining storage space"
                + " (less than %(0)b), and will no longer be considered when placing file data.";
    }

}
