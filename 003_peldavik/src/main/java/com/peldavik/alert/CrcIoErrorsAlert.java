/*
 * Declares the CRC and IO error alert: a fixed identifier plus the description, suggested-action
 * and message texts. Instances are created as CrcIoErrorsSensor over the MetricSource given to the
 * constructor, and evaluate only calls the instance's runChecks. The message contains
 * %(device-id)s and %(hostname)s placeholders.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

public class CrcIoErrorsAlert implements Sensor {
    /**
     * This is the same string that getIdentifier returns, exposed as a constant.
     */
    public static final String IDENTIFIER = "device.crc_or_io_errors";
    private final MetricSource context;

    public CrcIoErrorsAlert(MetricSource context) {
        this.context = context;
    }

    @Override
    public SensorInstance createInstance(List parameters) {
        return new CrcIoErrorsSensor(this, context, parameters);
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
        return "Alert on devices that have CRC, IO errors or corrupted on disk data.";
    }

    @Override
    public String getSuggestedAction() {
        return "Check the SMART status of the disk and system log files of the service and the machine.";
    }

    @Override
    public String getMessage() {
        return "Device %(device-id)s on %(hostname)s reported CRC, IO errors or corrupted on-disk data.";
    }
}
