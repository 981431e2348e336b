package com.peldavik.monitoring.notification;

import com.google.common.base.Strings;
import com.peldavik.common.EmailSender;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$SmtpServerConfig;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration;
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
    private final EmailSender mailSender = new EmailSender();

    public synchronized void initialize(UserConfigurationDao users, NotificationRuleStore rules,
            SystemConfigurationService configuration, NotificationContext context,
            AuditLogService auditLog) {
        this.users = users;
        this.rules = rules;
        this.configuration = configuration;
        this.context = context;
        this.auditLog = auditLog;
    }

    /**
     * Mails subject and message to every superuser with an e-mail address through the SMTP server
     * of the system configuration. Before initialize or without an SMTP server nothing is sent.
     */
    public void notify(String subject, String message) {
        UserConfigurationDao userStore;
        GLOBALCONFIGURATION$SystemConfiguration$SmtpServerConfig smtp;
        synchronized (this) {
            userStore = users;
            smtp = configuration == null ? null : configuration.getSmtpConfig();
        }
        if (userStore == null || smtp == null) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "no mail configuration, not sending '%s'", subject);
            return;
        }
        for (USERDATAMODEL$UserConfiguration user : userStore.getSuperUsers()) {
            if (Strings.isNullOrEmpty(user.getEmail())) {
                continue;
            }
            try {
                mailSender.send(user.getEmail(), subject, message, null, null, null, null, null, smtp, null, false);
            } catch (Exception e) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "could not send '%s' to user %s: %s", subject, user.getId(), e);
            }
        }
    }

    @Override
    public synchronized String toString() {
        return "Notifier[" + (context == null ? "not initialized" : context) + "]";
    }
}
