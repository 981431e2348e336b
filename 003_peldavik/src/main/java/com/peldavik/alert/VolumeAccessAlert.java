/*
 * Declares the alert registry.unresolvable_services on metric
 * /registry/resolver/unresolvable_service_uuids. All of its settings go to ConfigurableAlert
 * through the constructor.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when clients ask for services the registry cannot resolve.
 */
public class VolumeAccessAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "registry.unresolvable_services";

    /**
     * Tagged by service-uuid alone; the %(service-uuid)s placeholder in the message names that tag
     * and must stay in step with it.
     */
    public VolumeAccessAlert(MetricSource context) {
        super(context, IDENTIFIER,
                "Alert when clients ask for services the registry cannot resolve.",
                "Check that the service is registered and reachable.",
                "Service %(service-uuid)s cannot be resolved.",
                AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/registry/resolver/unresolvable_service_uuids", new String[] {"service-uuid"});
    }
}
