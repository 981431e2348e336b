package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when a device is throttled for its temperature.
 */
public class TemperatureSensorParams extends ConfigurableAlert {
    public static final String IDENTIFIER = "device.thermal_throttle";

    public TemperatureSensorParams(MetricSource context) {
        super(context, IDENTIFIER,
                "Alert when a device is throttled for its temperature.",
                "Check the cooling of the server.",
                "Device %(device-id)s on %(hostname)s is throttled for its temperature.",
                AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/device/nvme_thermal_throttle", new String[] {"device-id", "hostname"});
    }
}
