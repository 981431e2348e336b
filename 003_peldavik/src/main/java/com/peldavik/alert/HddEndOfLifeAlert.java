/*
 * Declares the HDD end-of-life alert, which creates PowerOnHoursSensor instances over the given
 * MetricSource; evaluate only calls runChecks. It also publishes HOURS_THRESHOLD as a
 * LongConstant, and its description carries a %(0)s placeholder next to the hours.
 */
package com.peldavik.alert;

import com.peldavik.constants.LongConstant;
import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

public class HddEndOfLifeAlert implements Sensor {
    /**
     * The default is 4 * 365 * 24 = 35040 hours, four years of continuous power-on time with leap
     * days ignored. PowerOnHoursSensor does not read this constant; its threshold comes from the
     * instance's single parameter.
     */
    public static final LongConstant HOURS_THRESHOLD =
            new LongConstant("device.hddPowerOnHoursIsOld", 4 * 365 * 24);
    public static final String IDENTIFIER = "device.hddReachesEndOfLife";
    private final MetricSource context;

    public HddEndOfLifeAlert(MetricSource context) {
        this.context = context;
    }

    @Override
    public SensorInstance createInstance(List parameters) {
        return new PowerOnHoursSensor(this, context, parameters);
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
        return "Alert on HDDs where SMART power-on hours indicate a device that reaches end-of-life " +
                "(more than %(0)s hours).";
    }

    @Override
    public String getSuggestedAction() {
        return "Plan to replace the HDD in due time.";
    }

    @Override
    public String getMessage() {
        return "The HDD %(device-id)s on %(hostname)s power-on-hours from SMART indicate that the device is " +
                "reaching its expected life time, which is typically around 5 years. " +
                "While some models may last longer, the sharply decreasing MTBF towards the end of life " +
                "may eventually lead to data loss.";
    }
}
