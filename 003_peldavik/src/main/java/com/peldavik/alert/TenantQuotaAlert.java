/*
 * Declares the alert tenant.over_quota on metric /quota/tenant_over_quota with type
 * ANY_GAUGE_VALUE_GREATER_ZERO_ALERT. All of its settings go to ConfigurableAlert through the
 * constructor.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when a tenant exceeds its quota.
 */
public class TenantQuotaAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "tenant.over_quota";

    /**
     * Keyed by tenant-uuid instead of a service or host tag; the %(tenant-uuid)s placeholder in
     * the message names that tag.
     */
    public TenantQuotaAlert(MetricSource context) {
        super(context, IDENTIFIER,
                "Alert when a tenant exceeds its quota.",
                "Raise the tenant's quota or free space.",
                "Tenant %(tenant-uuid)s exceeds its quota.",
                AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/quota/tenant_over_quota", new String[] {"tenant-uuid"});
    }
}
