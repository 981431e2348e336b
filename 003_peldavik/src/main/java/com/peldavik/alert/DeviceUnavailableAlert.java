/*
 * Describes the unavailable-device alert and creates DeviceUnavailableRule instances bound to the
 * shared MetricSource. evaluate just runs the instance's checks. The %(0)t placeholder refers to
 * the first rule parameter, which the rule reads as a number of seconds.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

public class DeviceUnavailableAlert implements Sensor {

    public static final String UNAVAILABLE_ID = "device.unavailable_for_too_long";
    private static final String DEVICE_TYPE_KEY = "device-type";

    private final MetricSource context;

    public DeviceUnavailableAlert(MetricSource context) {
        this.context = context;
    }

    @Override
    public SensorInstance createInstance(List<String> params) {
        return new DeviceUnavailableRule(this, context, params);
    }

    @Override
    public void evaluate(SensorInstance i) {
        i.runChecks();
    }

    @Override
    public String getIdentifier() {
        return UNAVAILABLE_ID;
    }

    @Override
    public String getDescription() {
        return "Alert on devices that have not been available for %(0)t, "
                + " but have a device mode that suggests that this is unexpected.";
    }

    @Override
    public String getSuggestedAction() {
        return "Check the device's service availability or start a regenerate tasks if the service cannot be recovered.";
    }

    @Override
    public String getMessage() {
        // The description uses the same %(0)t, so both texts show the one timeout the rule
        // compares against.
        return "Device %(device-id)s has been unavailable for at least %(0)t.";
    }

}
