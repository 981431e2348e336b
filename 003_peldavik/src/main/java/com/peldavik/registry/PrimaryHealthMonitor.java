/*
 * Tracks how long the local registry replica has gone without a primary while it still holds local
 * devices, and raises one alert once that time passes a threshold. start schedules run at a fixed
 * interval. Each run either clears the counters and records the replica-set size in a gauge, or
 * adds one interval to the downtime counter. run, sendDowntimeAlert and resetDowntime share
 * downtimeMillis and alertSent, which keep the alert to one per outage. sendDowntimeAlert always
 * logs a warning; when the email constant is set, it also mails superusers through SMTP settings
 * reached via the first config source that opens a replica.
 */
package com.peldavik.registry;

import com.google.common.base.Strings;
import com.peldavik.common.EmailSender;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Scheduler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL$TableHandle;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration;
import com.peldavik.registry.config.SystemConfigurationService;
import com.peldavik.registry.database.DatabaseConfig;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.registry.database.RegistryDatabase2;
import com.peldavik.registry.database.Table;
import com.peldavik.registry.database.dao.ConfigTableSource;
import com.peldavik.registry.database.definition.RegistryDatabaseDefinition;
import com.peldavik.replication.LocalReplica;
import com.peldavik.db.replication.ReplicaSet;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.mail.MessagingException;

/**
 * Registry will send alert emails if it has not been able to contact other
 * replicas for longer than {@link #primaryDowntimeToAlert}.
 *
 * <p> </p>
 * There are possible reasons for this scenario:
 *  <li> network issues preventing other replicas from connecting to this
 *  replica</li>
 *  <li> clock drift between replicas</li>
 *
 * <p>To use this feature, <code>registry.send_email_alert_on_failed_primary_check=true</code>
 * has to be set and a mail server has to be configured.
 * Additionally the time interval between checks and the time until emails are
 * sent can be specified.
 */
public class PrimaryHealthMonitor implements Runnable {
    /**
     * Period between runs and, since downtime grows by exactly this amount per failing run, also
     * the step size of downtimeMillis.
     */
    final static TimeConstant primaryCheckInterval = new TimeConstant(
            "registry.primary_check_interval", 30L, TimeUnit.SECONDS);
    /**
     * Threshold compared with downtimeMillis; a value of zero keeps start from scheduling any
     * check at all.
     */
    final static TimeConstant primaryDowntimeToAlert = new TimeConstant(
            "registry.primary_downtime_to_alert", 3L, TimeUnit.MINUTES);
    /**
     * Off by default, in which case alerts only reach the log.
     */
    final static BooleanConstant sendEmailOnFailedPrimaryCheck = new BooleanConstant(
            "registry.send_email_alert_on_failed_primary_check", false);
    /**
     * Holds the replica-set size after a healthy check, and 0 during downtime or when the set
     * cannot be read.
     */
    final static Gauge replicaCountMetric = new Gauge(
            "/registry/replica_count", Metrics$MetricDescription$Unit.NO_UNIT,
            "Current number of registry replicas");
    /**
     * Raw map whose values are cast to MailConfigSource when mail is sent; they are tried in the
     * order values() yields them.
     */
    private final Map configSources;
    private final RegistryConfig config;
    private final RegistryDatabase2 database;
    private final RegistryDatabase replicaState;
    private final Scheduler scheduler;
    private final EmailSender mailSender;
    /**
     * Set only by start; stays null when checks are disabled, and shutdown checks for that.
     */
    private ScheduledFuture checkTask;
    /**
     * Downtime counted before the current run; the increment comes after the alert check, so the
     * alert fires one run after the threshold is reached.
     */
    private long downtimeMillis;
    /**
     * Stops later runs of the same outage from alerting again; cleared only by resetDowntime.
     */
    private boolean alertSent;

    public PrimaryHealthMonitor(Map configSources,
                                RegistryDatabase replicaState,
                                RegistryConfig config,
                                RegistryDatabase2 database,
                                Scheduler scheduler,
                                EmailSender mailSender) {
        this.configSources = configSources;
        this.replicaState = replicaState;
        this.config = config;
        this.database = database;
        this.scheduler = scheduler;
        this.mailSender = mailSender;
        downtimeMillis = 0;
    }

    /**
     * With the defaults (30 s interval, 3 min threshold), the first failing run sees 0 ms and the
     * sixth leaves 180000 ms. The seventh sends the alert, reporting 180 seconds. Any run that
     * finds a primary, or no local devices, starts over from zero.
     */
    @Override
    public void run() {
        // A replica with no local devices counts as healthy, so it never accumulates downtime.
        if (replicaState.hasPrimary() || replicaState.getLocalDevices().isEmpty()) {
            resetDowntime();
            try {
                ReplicaSet replicas = database.getReplicaSet();
                if (replicas != null) {
                    replicaCountMetric.set(replicas.size());
                } else {
                    replicaCountMetric.set(0);
                }
            } catch (ErrorResponseException e) {
                // A failed read reports zero replicas instead of leaving the previous value in the
                // gauge.
                replicaCountMetric.set(0);
            }
        } else {
            if (downtimeMillis >= primaryDowntimeToAlert.getInMs() && !alertSent) {
                sendDowntimeAlert();
                alertSent = true;
            }
            downtimeMillis += primaryCheckInterval.getInMs();
            replicaCountMetric.set(0);
        }
    }

    /**
     * Schedules this check every {@link #primaryCheckInterval}, unless
     * {@link #primaryDowntimeToAlert} is zero.
     */
    public void start() {
        // A zero threshold disables the monitor entirely; otherwise the check interval is passed
        // as both timing arguments.
        if (primaryDowntimeToAlert.getInMs() != 0) {
            checkTask = scheduler.schedule(this, primaryCheckInterval.getInMs(),
                    primaryCheckInterval.getInMs());
        }
    }

    public void shutdown() {
        if (checkTask != null) {
            // cancel(true) lets a run already in progress be interrupted.
            checkTask.cancel(true);
        }
    }


    /**
     * Logs the downtime and, if enabled, mails all superusers as well
     */
    void sendDowntimeAlert() {
        String hostname = config.getHostName();
        // Integer division drops partial seconds, e.g. 185500 ms is reported as 185.
        final String message = "Registry devices " + replicaState.getLocalDevices()
                + " on server " + hostname
                + " is online but could not communicate with other replicas "
                + "for at least " + downtimeMillis /1000 + " seconds.\n"
                + "If you recently received this message for other registry devices, "
                + "YOUR PELDAVIK CLUSTER MAY BE UNAVAILABLE!\n\n"
                + "Possible reasons are\n"
                + " - Network or firewall configuration issues: Please make sure that "
                + "all registry servers can communicate with each other via their "
                + "TCP and UDP ports.\n"
                + " - Clock drift: Please check your NTP setup across all registry "
                + "servers and make sure that system clocks are properly synchronized.\n\n"
                + "For a deeper analysis of possible reasons, check your registry "
                + "service log files on server " + hostname + ".\n";
        // Logged before the email setting is checked, so the warning appears even when mail alerts
        // are off.
        Logging.logMessage(Logging.LEVEL_WARN, this, message);

        if (! sendEmailOnFailedPrimaryCheck.get()) {
            return;
        }

        final String footer = "\nThis message was sent from the Registry "
                + "service on " + hostname + ".\n";
        final String subject = "[WARNING] Peldavik Registry on server "
                + hostname + " unable to detect a primary Registry service";
        // Declared outside the try so the finally block can shut down whichever replica was
        // opened.
        LocalReplica registryReplica = null;

        try {
            // The first source whose openReplica succeeds is used; a failure only logs and moves
            // on, and if every source fails no mail is sent and nothing more is logged.
            for (MailConfigSource source: (Iterable<MailConfigSource>) configSources.values()) {
                try {
                    registryReplica = source.openReplica();
                    break;
                } catch (ErrorResponseException e) {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                                       "Could not retrieve mail configuration from %s", e);
                }

            }
            if (registryReplica != null ) {
                DatabaseConfig databaseConfig =
                        new DatabaseConfig(registryReplica.getAddress(), MailConfigSource.getReplicaConfig(registryReplica));

                // Built over the opened replica's address and configuration, giving access to the
                // system-configuration and user tables read below.
                RegistryDatabaseDefinition db = new RegistryDatabaseDefinition(databaseConfig, null);
                Table table =
                        db.getTable(DIRDATAMODEL$TableHandle.SYSTEM_CONFIGURATION);
                SystemConfigurationService endPoint =
                        new SystemConfigurationService(config);
                // getSmtpConfig is queried on this service after its store is set to the
                // system-configuration table.
                endPoint.setStore(new ConfigTableSource(table));

                table = db.getTable(DIRDATAMODEL$TableHandle.USERS);
                List<USERDATAMODEL$UserConfiguration> superusers
                        = table.filter(new SuperUserPredicate(this));

                for (USERDATAMODEL$UserConfiguration superuser: superusers) {
                    String mail = superuser.getEmail();
                    // Users without an address are skipped silently. Users with one are skipped
                    // with a warning when no SMTP config is available, so a missing SMTP setup
                    // yields one warning per such superuser.
                    if (Strings.isNullOrEmpty(mail) || endPoint.getSmtpConfig() == null) {
                        if (!Strings.isNullOrEmpty(mail)) {
                            Logging.logMessage(Logging.LEVEL_WARN, this,
                                    "Could not send message to superuser '%s' because of missing mail configuration: mail='%s', "
                                            + "SMTP config is %s.",
                                    superuser.getId(), mail, endPoint.getSmtpConfig() == null ? "missing" : "present");
                        }
                        continue;
                    }

                    try {
                        mailSender.send(
                                mail, subject, message + footer, null, null, null, null, hostname, endPoint.getSmtpConfig(), null, false);

                        Logging.logMessage(Logging.LEVEL_INFO, this, "Sent alert mail to user %s (email address: %s).", superuser.getId(), mail);

                    } catch (MessagingException e) {
                        // A send failure is logged for that user and the loop goes on with the
                        // next superuser.
                        Logging.logMessage(Logging.LEVEL_WARN, this, "could not send message to superuser %s: %s", superuser.getId(), e);
                    }
                }
            }
        } catch (RuntimeException e) {
            // Runtime failures in the mailing steps are logged here instead of escaping to run,
            // which then still marks the alert as sent.
            Logging.logMessage(Logging.LEVEL_WARN, this,
                               "could not send message to superusers because of an internal error: %s", e);
        } finally {
            if (registryReplica != null) {
                try {
                    // The replica is shut down even when mailing failed; an exception from
                    // shutdown is logged as an error and swallowed.
                    registryReplica.shutdown();
                } catch ( RuntimeException e) {
                    Logging.logError(Logging.LEVEL_ERROR, this, e);
                }
            }
        }
    }

    /**
     * Called when this Registry instance is able to communicate with other
     * instances again; resets the downtime.
     */
    void resetDowntime() {
        downtimeMillis = 0;
        alertSent = false;
    }
}
