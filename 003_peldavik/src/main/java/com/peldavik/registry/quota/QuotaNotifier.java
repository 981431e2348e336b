package com.peldavik.registry.quota;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.notification.Notifier;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity;
import com.peldavik.registry.streaming.QuotaListener;

import java.util.Set;

/**
 * Tells the users the notification rules name when consumers run out of or low on quota, or the
 * system reaches a licensed limit.
 */
public class QuotaNotifier implements QuotaListener {
    private final Notifier notifier;

    public QuotaNotifier(Notifier notifier) {
        this.notifier = notifier;
    }

    /** Usage changes alone send nothing; notifications follow the quota evaluations. */
    @Override
    public void refreshQuotas() {
    }

    private static String describe(Set entities) {
        StringBuilder text = new StringBuilder();
        for (Object o : entities) {
            QUOTADATAMODEL$ConsumingEntity entity = (QUOTADATAMODEL$ConsumingEntity) o;
            text.append(text.length() == 0 ? "" : ", ").append(entity.getType()).append(' ')
                    .append(entity.getIdentifier());
            if (!entity.getTenantId().isEmpty()) {
                text.append(" (tenant ").append(entity.getTenantId()).append(')');
            }
        }
        return text.toString();
    }

    private void send(String subject, String message) {
        Logging.logMessage(4, this, "%s: %s", subject, message);
        notifier.notify(subject, message);
    }

    /** A service event of the system state, e.g. a service that went down. */
    public void notifyServiceEvent(String serviceUuid, String event, String details) {
        send(serviceUuid == null ? "System event" : "Service event", event
                + (serviceUuid == null ? "" : " (service " + serviceUuid + ")")
                + (details == null || details.isEmpty() ? "" : ": " + details));
    }

    public void notifyOutOfQuota(Set entities) {
        send("Out of quota", "Quota exhausted for " + describe(entities));
    }

    public void notifyLowOnQuota(Set entities) {
        send("Low on quota", "Quota almost exhausted for " + describe(entities));
    }

    public void notifyOutOfQuotaUnits(Set units) {
        send("License limit reached", "The licensed limit is reached for " + units);
    }
}
