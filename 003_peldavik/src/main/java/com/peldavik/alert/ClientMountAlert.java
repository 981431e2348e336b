/*
 * Defines the client mount failure alert solely by constants handed to ConfigurableAlert.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert when a client fails to mount a volume.
 */
public class ClientMountAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "client.mount_failed";

    public ClientMountAlert(MetricSource context) {
        // Reads the gauge /client/mount_failed with ANY_CLIENT_GAUGE_VALUE_GREATER_ZERO_ALERT; the
        // labels client-uuid and hostname are the keys the message template fills in.
        super(context, IDENTIFIER,
                "Alert when a client fails to mount a volume.",
                "Check the client's mount options and access rights.",
                "Client %(client-uuid)s on %(hostname)s failed to mount a volume.",
                AlertType.ANY_CLIENT_GAUGE_VALUE_GREATER_ZERO_ALERT, "/client/mount_failed", new String[] {"client-uuid", "hostname"});
    }
}
