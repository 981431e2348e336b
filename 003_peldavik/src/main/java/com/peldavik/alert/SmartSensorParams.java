package com.peldavik.alert;

import com.peldavik.constants.LongConstant;
import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

/**
 * Sensor definition for devices whose SMART data indicates an upcoming failure. Its instances are
 * SmartFailureSensor, which requires one parameter, the count of failing sectors.
 */
public class SmartSensorParams implements Sensor {
    /** Reallocated, pending and uncorrectable sectors together; at this count the alert holds. */
    public static final LongConstant FAILURE_THRESHOLD =
            new LongConstant("device.smartFailureSectorThreshold", 100);
    public static final String IDENTIFIER = "device.smart_indicates_failure";
    private final MetricSource context;

    public SmartSensorParams(MetricSource context) {
        this.context = context;
    }

    @Override
    public SensorInstance createInstance(List parameters) {
        return new SmartFailureSensor(this, context, parameters);
    }

    @Override
    public void evaluate(SensorInstance instance) {
        instance.runChecks();
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public String getDescription() {
        return "Alert on devices whose SMART data counts at least %(0)s reallocated, pending or "
                + "uncorrectable sectors.";
    }

    @Override
    public String getSuggestedAction() {
        return "Plan to replace the device.";
    }

    @Override
    public String getMessage() {
        return "The SMART data of device %(device-id)s on %(hostname)s indicates that the device is failing.";
    }
}
