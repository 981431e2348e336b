package com.peldavik.monitoring.notification;

import com.peldavik.registry.config.SystemConfigurationService;
import com.peldavik.registry.database.dao.NotificationRuleStore;
import com.peldavik.registry.database.dao.UserConfigurationDao;
import com.peldavik.registry.service.AuditLogService;

/**
 * Sends the registry's notifications (quota and health events) to the users the notification
 * rules name. It is built before the registry database is open and gets its stores once they
 * exist.
 */
public class Notifier {
    private UserConfigurationDao users;
    private NotificationRuleStore rules;
    private SystemConfigurationService configuration;
    private NotificationContext context;
    private AuditLogService auditLog;

    public synchronized void initialize(UserConfigurationDao users, NotificationRuleStore rules,
            SystemConfigurationService configuration, NotificationContext context,
            AuditLogService auditLog) {
        this.users = users;
        this.rules = rules;
        this.configuration = configuration;
        this.context = context;
        this.auditLog = auditLog;
    }

    @Override
    public synchronized String toString() {
        return "Notifier[" + (context == null ? "not initialized" : context) + "]";
    }
}
