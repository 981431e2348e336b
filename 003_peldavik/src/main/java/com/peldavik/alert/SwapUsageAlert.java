/*
 * Declares the alert server.page_allocation_failure on metric /kernel/page_allocation_failure. All
 * of its settings go to ConfigurableAlert through the constructor.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when the kernel fails to allocate memory pages.
 */
public class SwapUsageAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "server.page_allocation_failure";

    /**
     * Of the two tags passed, service-uuid and hostname, only %(hostname)s appears in the message
     * template.
     */
    public SwapUsageAlert(MetricSource context) {
        super(context, IDENTIFIER,
                "Alert when the kernel fails to allocate memory pages.",
                "Reduce the memory settings of the services or add memory.",
                "The kernel on %(hostname)s fails to allocate memory pages.",
                AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/kernel/page_allocation_failure", new String[] {"service-uuid", "hostname"});
    }
}
