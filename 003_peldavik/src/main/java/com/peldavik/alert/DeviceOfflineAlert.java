/*
 * Describes the device-offline alert and builds its rule objects. createInstance hands the shared
 * MetricSource and the parameter list to a new DeviceOfflineRule, and evaluate only asks that
 * instance to run its own checks.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

public class DeviceOfflineAlert implements Sensor {

    public static final String OFFLINE_ID = "device.offline_for_too_long";

    private final MetricSource context;

    public DeviceOfflineAlert(MetricSource context) {
        this.context = context;
    }

    @Override
    public SensorInstance createInstance(List<String> params) {
        return new DeviceOfflineRule(this, context, params);
    }

    @Override
    public void evaluate(SensorInstance i) {
        i.runChecks();
    }

    @Override
    public String getIdentifier() {
        return OFFLINE_ID;
    }

    @Override
    public String getDescription() {
        return "Alert on devices that have been offline, as they are unused capacity.";
    }

    @Override
    public String getSuggestedAction() {
        return "Set the device to ONLINE.";
    }

    @Override
    public String getMessage() {
        // The %(device-id)s placeholder matches the device-id key that DeviceOfflineRule groups
        // and joins its metrics by.
        return "Device %(device-id)s has been offline for a while.";
    }

}
