/*
 * Creates a new TemperatureSensor over the shared metric source for each parameter list and
 * evaluates an instance by calling its runChecks. The other methods return fixed texts.
 */
package com.peldavik.alert;

import com.peldavik.constants.LongConstant;
import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

/**
 * Sensor definition for devices running too hot. Its instances are TemperatureSensor, which
 * requires three parameters, the limits in degrees Celsius for HDDs, SATA SSDs and NVMe devices.
 */
public class TemperatureSensorParams implements Sensor {
    /**
     * Default of 60 under the key device.hddTemperatureLimit; the next two constants hold 70 and
     * 80 under the SSD and NVMe keys.
     */
    public static final LongConstant LOWER_LIMIT = new LongConstant("device.hddTemperatureLimit", 60);
    public static final LongConstant MIDDLE_LIMIT = new LongConstant("device.ssdTemperatureLimit", 70);
    public static final LongConstant UPPER_LIMIT = new LongConstant("device.nvmeTemperatureLimit", 80);
    public static final String IDENTIFIER = "device.high_temperature";
    private final MetricSource context;

    public TemperatureSensorParams(MetricSource context) {
        this.context = context;
    }

    @Override
    public SensorInstance createInstance(List parameters) {
        // The list is passed on unchecked; TemperatureSensor rejects any size other than three.
        return new TemperatureSensor(this, context, parameters);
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
        // %(0)s, %(1)s and %(2)s follow the HDD, SSD, NVMe order in which TemperatureSensor reads
        // its parameters.
        return "Alert on devices whose SMART temperature reaches %(0)s C (HDD), %(1)s C (SSD) "
                + "or %(2)s C (NVMe).";
    }

    @Override
    public String getSuggestedAction() {
        return "Check the cooling of the server.";
    }

    @Override
    public String getMessage() {
        return "Device %(device-id)s on %(hostname)s runs at a high temperature.";
    }
}
