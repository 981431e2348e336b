/*
 * Declares the alert server.memory_allocation_deadlock on metric
 * /kernel/memory_allocation_deadlock_error. All of its settings go to ConfigurableAlert through
 * the constructor.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when the kernel reports possible memory allocation deadlocks.
 */
public class LowMemoryAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "server.memory_allocation_deadlock";

    /**
     * The message template uses %(hostname)s, which must stay one of the tag names passed last,
     * here service-uuid and hostname.
     */
    public LowMemoryAlert(MetricSource context) {
        super(context, IDENTIFIER,
                "Alert when the kernel reports possible memory allocation deadlocks.",
                "Reduce the memory settings of the services or add memory.",
                "The kernel on %(hostname)s reports possible memory allocation deadlocks.",
                AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/kernel/memory_allocation_deadlock_error", new String[] {"service-uuid", "hostname"});
    }
}
