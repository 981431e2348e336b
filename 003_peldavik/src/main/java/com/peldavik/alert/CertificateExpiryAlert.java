/*
 * Defines the certificate expiry alert entirely through the constants passed to ConfigurableAlert.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when a service's certificate is about to expire.
 */
public class CertificateExpiryAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "service.certificate_expiring";

    public CertificateExpiryAlert(MetricSource context) {
        // Reads the gauge /service/certificate_expiring with ANY_GAUGE_VALUE_GREATER_ZERO_ALERT,
        // labelled by service-uuid, the same key that %(service-uuid)s in the message template
        // names.
        super(context, IDENTIFIER,
                "Alert when a service's certificate is about to expire.",
                "Renew the certificate.",
                "The certificate of service %(service-uuid)s expires soon.",
                AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/service/certificate_expiring", new String[] {"service-uuid"});
    }
}
