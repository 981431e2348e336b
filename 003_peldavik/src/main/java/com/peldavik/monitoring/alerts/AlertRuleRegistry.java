/*
 * Keeps the live set of monitoring rules, keyed by rule identifier, in step with the rule store
 * behind RuleDao. Each registration first checks that the sensor registry knows the named sensor.
 * It then either rebuilds the rule from its stored descriptor, or builds it from the given
 * defaults and saves that descriptor, so on a later start the stored copy wins over the defaults.
 * registerDefaultRules sends the fixed list of built-in rules and then the presets through that
 * same registerRule path. Every method that reads or changes the map is synchronized on the
 * registry, and a rule leaving the map through clearRules or reloadRule is disposed.
 */
package com.peldavik.monitoring.alerts;

import com.peldavik.constants.TimeConstant;
import com.peldavik.alerts.AlertDefinitions;
import com.peldavik.alerts.AlertStore;
import com.peldavik.alert.HddEndOfLifeAlert;
import com.peldavik.alert.TemperatureSensorParams;
import com.peldavik.alert.SmartSensorParams;
import com.peldavik.alert.SensorInstance;
import com.peldavik.alert.SensorRegistry;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.logging.files.LogFileSettings;
import com.peldavik.foundation.pbrpc.transport.UdpSettings;
import com.peldavik.proto.AUTOMATION$AlertConfiguration;
import com.peldavik.proto.AUTOMATION$RuleDescriptor;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.database.dao.RuleDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Stores Rules and manages their life cycle.
 */
public class AlertRuleRegistry {

    /**
     * Delay that registerDefaultRules passes as alertAfter for most built-in rules, 60 seconds by
     * default; getInS returns it in seconds, which registerRule stores as alertAfterSeconds.
     */
    public static final TimeConstant defaultAlertAfter = new TimeConstant("monitoring.defaultAlertAfter", 60L, TimeUnit.SECONDS);

    /**
     * Persistent store of rule descriptors; registerRule and saveRule write to it, and a rule
     * found here takes precedence over the defaults passed at registration.
     */
    private final RuleDao database;
    /**
     * Builds sensor instances by sensor identifier; a rule is only created when hasSensor reports
     * the sensor.
     */
    private final SensorRegistry sensorFactory;
    /**
     * Live rules keyed by rule identifier; being a TreeMap, getRules returns them in ascending
     * string order, e.g. "client/..." before "db/...".
     */
    private final Map<String, MonitoringRule> rules;
    /**
     * Handed to every MonitoringRule this registry creates.
     */
    private final AlertStore alertStore;

    public AlertRuleRegistry(SensorRegistry sensorFactory, RuleDao database, AlertStore alertStore) {
        this.sensorFactory = sensorFactory;
        this.database = database;
        this.alertStore = alertStore;
        this.rules = new TreeMap<String, MonitoringRule>();
    }

    /**
     * The database is untouched, so stored descriptors remain and the next registerRule for each
     * name rebuilds the rule from them.
     */
    public synchronized void clearRules() {
        for (MonitoringRule rule : rules.values()) {
            rule.dispose();
        }
        rules.clear();
    }

    /**
     * Adds one rule, and the order of checks matters. An unknown sensor returns with a warning
     * before the database is consulted. A stored rule is then rebuilt from its descriptor,
     * ignoring enabled and alertAfter. Only a rule absent from the database uses these arguments
     * and is saved. A second registration of a name already in the map throws
     * IllegalArgumentException, either here or from loadRuleFromDatabase.
     */
    public synchronized void registerRule(
            boolean enabled, long alertAfter, String rulename, String sensorName,
            List sensorParameters, AlertSeverity severity)
                throws ErrorResponseException {
        // Both checks run only when assertions are enabled; without them identifiers are not
        // validated here.
        assert isValidIdentifier(sensorName) : "Invalid sensord identifier: " + sensorName;
        assert isValidIdentifier(rulename) : "Invalid rule identifier: " + rulename;
        // An unknown sensor ends registration without an exception, so the rule is neither put in
        // the map nor saved.
        if (!sensorFactory.hasSensor(sensorName)) {
            // Several default rules name sensors this build does not hold yet.
            Logging.logMessage(Logging.LEVEL_WARN, this, "Rule %s not loaded: no sensor %s", rulename, sensorName);
            return;
        }
        // Stored rules keep their saved enabled flag and alert delay; only the severity and, when
        // the count differs, the parameters come from this call.
        if (database.hasRule(rulename)) {
            loadRuleFromDatabase(rulename, sensorName, severity, sensorParameters);
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Loaded rule from database: %s", rulename);
            return;
        }
        // Checked after the database branch, so this guard only covers rules that were never
        // stored.
        if (rules.containsKey(rulename)) {
            throw new IllegalArgumentException(rulename + " already registered");
        }
        // If instantiate throws, nothing has been added to the map or saved yet.
        SensorInstance sensor = sensorFactory.instantiate(sensorName, sensorParameters);
        sensor.setEnabled(enabled);
        // enabled is recorded both on the sensor and in the alert configuration; alertAfter is
        // narrowed to int seconds, e.g. the default 60 stays 60 and task/stalled keeps 1800.
        MonitoringRule rule = new MonitoringRule(alertStore, rulename, sensor, severity,
                AUTOMATION$AlertConfiguration.newBuilder()
                        .setEnabled(enabled)
                        .setAlertAfterSeconds((int)(alertAfter)).build());
        rules.put(rulename, rule);
        // Saving the descriptor makes the next registerRule for this name take the database
        // branch.
        database.save(rule.getDescriptor());
        Logging.logMessage(Logging.LEVEL_INFO, this, "Initialized rule with defaults: %s", rule.getIdentifier());
    }

    /**
     * Whole-string pattern of letters, digits, underscore, slash and dot; "device/too_full" and
     * "db.bad_state" match, while an empty string or a name containing a space or dash does not.
     */
    private static final String identifierPattern = "[0-9a-zA-Z_/.]+";

    private boolean isValidIdentifier(String name) {
        return name.matches(identifierPattern);
    }

    /**
     * Rebuilds a rule from its stored descriptor; the map key and rule identifier come from the
     * descriptor rather than rulename. A null sensorParameters list, as reloadRule passes, keeps
     * the stored parameters untouched.
     */
    private synchronized void loadRuleFromDatabase(String rulename, String sensorName, AlertSeverity severity, List sensorParameters) {
        AUTOMATION$RuleDescriptor config = database.find(rulename);
        if (rules.containsKey(config.getRuleIdentifier())) {
            throw new IllegalArgumentException(config.getRuleIdentifier() + " already registered");
        }
        // Only the count is compared: a stored ["300"] survives a new default of ["600"], while a
        // stored ["300"] facing two new values is replaced by them.
        if (sensorParameters != null && sensorParameters.size() != config.getSensor().getSensorParametersCount()) {
            // Parameter count differs from the stored rule; replace the stored parameters
            Logging.logMessage(Logging.LEVEL_INFO, this, "Reset rule parameters of rule %s from %s to %s as parameter count has changed",
                rulename, config.getSensor().getSensorParametersList(), sensorParameters);
            config = config.toBuilder().setSensor(
                config.getSensor().toBuilder().clearSensorParameters().addAllSensorParameters(sensorParameters)).build();
            // Persisting the replaced list keeps the stored descriptor and the live rule in
            // agreement for later reloads.
            database.save(config);
        }

        SensorInstance sensor;
        // A failure is logged with the rule name and rethrown unchanged; the map is not touched,
        // so the rule stays absent.
        try {
            sensor = sensorFactory.instantiate(sensorName, config.getSensor().getSensorParametersList());
            sensor.setEnabled(config.getAlertConfig().getEnabled());
        } catch (IllegalArgumentException e) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Error while loading rule %s: %s", rulename, e);
            throw e;
        }
        // Severity is not read from the descriptor; it always comes from the caller.
        MonitoringRule rule = new MonitoringRule(alertStore, config.getRuleIdentifier(), sensor, severity, config.getAlertConfig());
        rules.put(config.getRuleIdentifier(), rule);
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate while the registry changes; the
     * list holds the same rule objects as the map.
     */
    public synchronized List<MonitoringRule> getRules() {
        return new ArrayList<MonitoringRule>(this.rules.values());
    }

    /**
     * Returns null for an unknown identifier.
     */
    public synchronized MonitoringRule getRule(String rulename) {
        return rules.get(rulename);
    }

    /**
     * Writes the rule's current descriptor, so in-memory changes survive reloadRule and restarts.
     * rulename must be registered: getRule returns null otherwise and getDescriptor then throws
     * NullPointerException.
     */
    public synchronized void saveRule(String rulename) {
        MonitoringRule rule = getRule(rulename);
        database.save(rule.getDescriptor());
    }

    /**
     * Registers the default rules and the presets from AlertDefinitions.
     */
    public synchronized void registerDefaultRules() throws ErrorResponseException {
        // Checked only with assertions enabled; with rules already present, the calls below would
        // throw IllegalArgumentException at the first already-registered name whose sensor exists.
        assert rules.size() == 0;
        // Each call goes through registerRule, so a rule already in the database keeps its stored
        // settings and one whose sensor is absent is skipped with a warning. Parameters are all
        // strings; numbers are converted with Long.toString, e.g. 600 becomes "600".
        registerRule(true, defaultAlertAfter.getInS(), "device/unavailable",
                "device.unavailable_for_too_long", Arrays.asList(Long.toString(600)), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "db/bad_state",
                "db.bad_state", Collections.emptyList(), AlertSeverity.ERROR);
        registerRule(true, defaultAlertAfter.getInS(), "db/device_space_emergency",
                "db.device_space_emergency", Collections.emptyList(), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "db/has_failed_checkpoints",
                "db.has_failed_checkpoints", Collections.emptyList(), AlertSeverity.WARNING);
        // The long literal becomes the string "20000000000"; it is written as a long because it
        // exceeds the int range.
        registerRule(true, defaultAlertAfter.getInS(), "device/too_full",
                "device.too_full", Arrays.asList(Long.toString(20_000_000_000L)), AlertSeverity.INFO);
        registerRule(true, defaultAlertAfter.getInS(), "device/has_io_or_crc_errors",
                "device.crc_or_io_errors", Collections.emptyList(), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "device/has_stalled_io_requests",
                "device.stalled_io", Collections.emptyList(), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "device/db_has_stalled_io_requests",
                "db.io_stalled", Collections.emptyList(), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "device/short_reads",
                "device.short_reads", Collections.emptyList(), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "device/devices_without_smart_data",
                "device.devices_without_smart_data", Collections.emptyList(), AlertSeverity.WARNING);

        registerRule(true, defaultAlertAfter.getInS(), "volume/has_file_placement_errors",
                "volume.file_placement_errors", Collections.emptyList(), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "volume/violates_failure_domain_policy",
                "volume.failure_domain_placement_errors", Collections.emptyList(), AlertSeverity.INFO);
        registerRule(true, defaultAlertAfter.getInS(), "volume/has_insufficient_redundancy",
                "volume.has_insufficient_replicas", Collections.emptyList(), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "volume/async_replication_has_unreachable_volumes",
                "async_replication.unreachable_volumes", Collections.emptyList(), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "volume/async_replication_failed_to_keep_up",
                "async_replication.failed_volumes", Collections.emptyList(), AlertSeverity.ERROR);
        registerRule(true, defaultAlertAfter.getInS(), "volume/async_replication_stalled",
                "async_replication.stalled", Collections.emptyList(), AlertSeverity.WARNING);

        registerRule(true, defaultAlertAfter.getInS(), "client/corrupted_data_received",
                "client.corrupted_data_received", Collections.emptyList(), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "client/has_insufficient_capabilities",
                "client.fuse_capabilities", Collections.emptyList(), AlertSeverity.INFO);
        registerRule(true, defaultAlertAfter.getInS(), "client/has_timedout_requests",
                "client.has_timedout_requests", Collections.emptyList(), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "client/has_observed_inconsistent_filesize",
                "client.has_observed_inconsistent_filesize", Collections.emptyList(), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "client/has_lost_locks",
                "client.has_lost_locks", Collections.emptyList(), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "client/observed_concurrent_modification",
                "client.observed_concurrent_modification", Collections.emptyList(), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "client/has_observed_slow_io",
                "client.has_observed_slow_io", Collections.emptyList(), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "client/has_observed_direct_or_sync_ec_writes",
                "client.has_observed_direct_or_sync_ec_writes", Collections.emptyList(), AlertSeverity.INFO);
        registerRule(true, defaultAlertAfter.getInS(), "client/has_observed_conflicting_ec_writes",
                "client.has_observed_conflicting_ec_writes", Collections.emptyList(), AlertSeverity.INFO);
        registerRule(true, defaultAlertAfter.getInS(), "client/cache_limit_reached",
                "client.has_reached_cache_limit", Collections.emptyList(), AlertSeverity.INFO);

        // Registered with enabled false, so a rule not yet stored starts with its sensor and alert
        // configuration disabled.
        registerRule(false, defaultAlertAfter.getInS(), "client/old_version",
                "client.old_version", Arrays.asList("3.25 (4fbbd59204)"), AlertSeverity.WARNING);

        registerRule(true, defaultAlertAfter.getInS(), "registry/has_insufficient_redundancy",
                "registry.has_insufficient_replicas", Arrays.asList("3"), AlertSeverity.INFO);
        registerRule(true, defaultAlertAfter.getInS(), "keystore/keystore_locked",
                "keystore.some_registry_replicas_locked", Collections.emptyList(), AlertSeverity.ERROR);
        registerRule(true, defaultAlertAfter.getInS(), "configuration/invalid",
                "configuration.errors", Collections.emptyList(), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "registry/clock_out_of_sync",
                "registry.clock_out_of_sync", Collections.emptyList(), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "registry/no_recent_clock_sync_check",
                "registry.no_recent_clock_sync_check", Arrays.asList(Long.toString(300)), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "service/clock_out_of_sync",
                "service.clock_out_of_sync", Collections.emptyList(), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "client/clock_out_of_sync",
                "client.clock_out_of_sync", Collections.emptyList(), AlertSeverity.INFO);
        registerRule(true, defaultAlertAfter.getInS(), "licensing/old_release",
                "licensing.old_release", Collections.emptyList(), AlertSeverity.ERROR);
        // 60l * 60 * 24 * 14 is evaluated as long and yields 1209600, sent as "1209600".
        registerRule(true, defaultAlertAfter.getInS(), "licensing/expires_soon",
                "license.expires_soon", Arrays.asList(Long.toString(60l * 60 * 24 * 14)), AlertSeverity.WARNING);
        // The same product with 32 gives 2764800; with 90 on the next rule it gives 7776000.
        registerRule(true, defaultAlertAfter.getInS(), "volume/no_recent_scrub",
                "volume.no_scrub_for_too_long", Arrays.asList(Long.toString(60l * 60 * 24 * 32)), AlertSeverity.WARNING);
        registerRule(false, defaultAlertAfter.getInS(), "device/no_recent_cleanup",
                "device.no_cleanup_for_too_long", Arrays.asList(Long.toString(60l * 60 * 24 * 90)), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "volume/has_no_primary",
                "volume.has_no_primary", Collections.emptyList(), AlertSeverity.WARNING);
        registerRule(false, defaultAlertAfter.getInS(), "volume/accounting_layout_outdated",
                "volume.accounting_layout_outdated", Collections.emptyList(), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "volume/has_too_many_checkpoint_scheduled",
                "volume.has_too_many_checkpoint_scheduled", Collections.emptyList(), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "volume/has_files_with_errors",
                "volume.has_files_with_errors", Collections.emptyList(), AlertSeverity.WARNING);
        // The threshold setting is read at registration time and only becomes the stored parameter
        // for a rule not yet in the database.
        registerRule(true, defaultAlertAfter.getInS(), "device/smart_disk_failure",
                "device.smart_indicates_failure", Arrays.asList(Long.toString(SmartSensorParams.FAILURE_THRESHOLD.get())), AlertSeverity.WARNING);
        // Three parameters in the order lower, middle, upper; changing how many there are replaces
        // stored parameters through loadRuleFromDatabase's count check, while changing only their
        // values does not.
        registerRule(true, defaultAlertAfter.getInS(), "device/high_temperature",
                "device.high_temperature", Arrays.asList(Long.toString(TemperatureSensorParams.LOWER_LIMIT.get()),
                                                         Long.toString(TemperatureSensorParams.MIDDLE_LIMIT.get()),
                                                         Long.toString(TemperatureSensorParams.UPPER_LIMIT.get())), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "device/hdd_end_of_life",
                "device.hddReachesEndOfLife", Arrays.asList(Long.toString(HddEndOfLifeAlert.HOURS_THRESHOLD.get())), AlertSeverity.WARNING);
        registerRule(false, defaultAlertAfter.getInS(), "device/ethernet_packet_errors",
                "device.ethernet_packet_errors", Arrays.asList(Long.toString(0)), AlertSeverity.WARNING);

        registerRule(false, defaultAlertAfter.getInS(), "registry/replicaset_differs_from_config",
                "registry.replicaset_differs_from_config", Collections.emptyList(), AlertSeverity.INFO);
        // 60 * 60 is int arithmetic giving 3600, sent as "3600".
        registerRule(false, defaultAlertAfter.getInS(), "service/not_seen_for_long",
                "service.not_seen_for_long", Arrays.asList(Long.toString(60 * 60)), AlertSeverity.INFO);

        registerRule(true, defaultAlertAfter.getInS(), "service/swap_space_enabled",
                "service.swap_space_enabled", Collections.emptyList(), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "service/old_version",
                "service.old_version", Arrays.asList("3.25 (4fbbd59204)"), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "service/insufficient_free_space_for_logging",
                "service.free_space", Arrays.asList(Long.toString(LogFileSettings.MIN_FREE_SPACE.get())),
                AlertSeverity.WARNING);
        registerRule(
                true, defaultAlertAfter.getInS(), "service/used_file_descriptors", "service.used_file_descriptors",
                Arrays.asList("80"), AlertSeverity.WARNING);
        // Uses 600 seconds for alertAfter instead of the default constant; task/stalled below uses
        // 1800 and both frequent_restarts rules use 600.
        registerRule(
                true, 60 * 10, "service/full_jvm_heap", "service.full_jvm_heap",
                Collections.emptyList(), AlertSeverity.INFO);
        registerRule(
                true, defaultAlertAfter.getInS(), "service/file_lock_limit", "service.file_lock_limit",
                Collections.emptyList(), AlertSeverity.WARNING);
        registerRule(
                true, defaultAlertAfter.getInS(), "task/failed", "task.failed_task",
                Collections.emptyList(), AlertSeverity.WARNING);
        registerRule(true, 60 * 30, "task/stalled", "task.stalled_task", Collections.emptyList(), AlertSeverity.INFO);
        registerRule(true, defaultAlertAfter.getInS(), "system/disk_usage", "misc.free_space",
                Arrays.asList(Long.toString(75)), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "device/low_on_inodes", "device.low_inodes",
                Arrays.asList(Long.toString(10)), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "quota/low_on_quota", "quota.low_on_quota",
                Collections.emptyList(), AlertSeverity.INFO);
        registerRule(true, defaultAlertAfter.getInS(), "quota/out_of_quota", "quota.out_of_quota",
                Collections.emptyList(), AlertSeverity.INFO);
        registerRule(true, defaultAlertAfter.getInS(), "quota/low_on_license_quota", "quota.low_on_license_quota",
                Collections.emptyList(), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "quota/license_quota_exceeded", "quota.out_of_license_quota",
                Collections.emptyList(), AlertSeverity.WARNING);
        registerRule(true, defaultAlertAfter.getInS(), "service/udp_send_buffer_size", "service.udp_send_buffer_size",
                Arrays.asList(Long.toString(UdpSettings.SEND_BUFFER_SIZE.get())), AlertSeverity.INFO);
        registerRule(true, defaultAlertAfter.getInS(), "service/udp_receive_buffer_size", "service.udp_receive_buffer_size",
                Arrays.asList(Long.toString(UdpSettings.RECEIVE_BUFFER_SIZE.get())), AlertSeverity.INFO);
        registerRule(true, defaultAlertAfter.getInS(), "policies/auto_replicated_files_redundancy_hdd", "policies.auto_replicated_files_redundancy_hdd",
                Collections.emptyList(), AlertSeverity.INFO);
        registerRule(true, defaultAlertAfter.getInS(), "policies/auto_replicated_files_redundancy_ssd", "policies.auto_replicated_files_redundancy_ssd",
                Collections.emptyList(), AlertSeverity.INFO);
        registerRule(true, defaultAlertAfter.getInS(), "policies/auto_metadata_redundancy", "policies.auto_metadata_redundancy",
                Collections.emptyList(), AlertSeverity.INFO);
        registerRule(true, defaultAlertAfter.getInS(), "policies/rules_with_deprecated_presets", "policies.rules_with_deprecated_presets",
                Collections.emptyList(), AlertSeverity.INFO);

        registerRule(true, defaultAlertAfter.getInS(), "nfs_ha/virtual_ip_activation_errors", "nfsha.virtual_ip_activation_failed",
                Collections.emptyList(), AlertSeverity.ERROR);
        registerRule(true, defaultAlertAfter.getInS(), "server/unsupported_cpu_model", "service.old_cpu_model",
                Collections.emptyList(), AlertSeverity.ERROR);
        registerRule(true, defaultAlertAfter.getInS(), "server/unsupported_nic_model", "service.old_nic_model",
                Collections.emptyList(), AlertSeverity.ERROR);
        registerRule(true, defaultAlertAfter.getInS(), "server/no_ntp_detected", "service.no_ntp_detected",
                Collections.emptyList(), AlertSeverity.ERROR);

        registerRule(true, 10 * 60, "service/frequent_restarts", "service.frequent_restart",
                Arrays.asList("60"), AlertSeverity.ERROR);
        registerRule(true, 10 * 60, "client/frequent_restarts", "client.frequent_restart",
                Arrays.asList("60"), AlertSeverity.ERROR);
        registerRule(true, defaultAlertAfter.getInS(), "system/kernel_problem", "system.kernel_problem",
                Collections.emptyList(), AlertSeverity.WARNING);

        registerRule(true, defaultAlertAfter.getInS(), "service/differing_registry_address_configuration",
                "service.differing_registry_configuration", Collections.emptyList(), AlertSeverity.WARNING);

        registerRule(true, defaultAlertAfter.getInS(), "service/shared_secret_outdated", "service.shared_secret_outdated",
                Collections.emptyList(), AlertSeverity.ERROR);

        registerRule(true, defaultAlertAfter.getInS(), "service/old_java_version", "service.old_java_version",
                Collections.emptyList(), AlertSeverity.INFO);

        // Register the preset rules
        AlertDefinitions.registerAlerts(sensorFactory, this);
        // The count covers every rule in the map at this point, including any added by
        // AlertDefinitions; rules skipped for a missing sensor are not counted.
        Logging.logMessage(Logging.LEVEL_INFO, this, "Loaded %d alerting rules", rules.size());
    }

    /**
     * Reloads the rule from the database, reverting all changes made since the last write into the
     * database.
     */
    public synchronized void reloadRule(String ruleIdentifier) throws ErrorResponseException {
        MonitoringRule rule = getRule(ruleIdentifier);
        if (rule == null) {
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "Rule " + ruleIdentifier + " unknown, can't reload");
        }
        // The live descriptor is read only to learn the sensor identifier; the rebuilt rule takes
        // its settings from the stored copy.
        AUTOMATION$RuleDescriptor config = rule.getDescriptor();
        // Removing first lets loadRuleFromDatabase pass its duplicate check, and the old rule is
        // disposed before its replacement is built; if loading throws, the identifier stays absent
        // from the map.
        rules.remove(ruleIdentifier);
        rule.dispose();
        // null parameters keep the stored list, and the old rule's severity is carried over
        // because loadRuleFromDatabase takes severity from its caller.
        loadRuleFromDatabase(ruleIdentifier, config.getSensor().getSensorIdentifier(), rule.getSeverity(), null);
        Logging.logMessage(Logging.LEVEL_INFO, this, "Reloaded rule %s from database after update", ruleIdentifier);
    }
}
