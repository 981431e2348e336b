package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when a device reallocates sectors.
 */
public class SmartSensorParams extends ConfigurableAlert {
    public static final String IDENTIFIER = "device.reallocated_sectors";

    public SmartSensorParams(MetricSource context) {
        super(context, IDENTIFIER,
                "Alert when a device reallocates sectors.",
                "Plan to replace the device.",
                "Device %(device-id)s on %(hostname)s reallocates sectors.",
                AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/device/smart/reallocated_sector_ct", new String[] {"device-id", "hostname"});
    }
}
