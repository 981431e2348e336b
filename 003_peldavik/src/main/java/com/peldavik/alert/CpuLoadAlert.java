/*
 * Defines the CPU soft lockup alert as fixed arguments to ConfigurableAlert.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when the kernel reports CPU soft lockups.
 */
public class CpuLoadAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "server.soft_lockup";

    public CpuLoadAlert(MetricSource context) {
        // Watches /kernel/soft_lockup_error, one of the metrics KernelProblemSensor sums, with
        // ANY_COUNTER_RATE_GREATER_ZERO_ALERT; the labels carry service-uuid and hostname, yet the
        // message fills in only hostname.
        super(context, IDENTIFIER,
                "Alert when the kernel reports CPU soft lockups.",
                "Check the load and the kernel log of the host.",
                "The kernel on %(hostname)s reports CPU soft lockups.",
                AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/kernel/soft_lockup_error", new String[] {"service-uuid", "hostname"});
    }
}
