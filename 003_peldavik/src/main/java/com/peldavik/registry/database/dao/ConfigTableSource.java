/*
 * Reads and writes the system configuration under the single key KEY, and falls back to a
 * configuration built from the static default getters when no record is stored.
 * getSystemConfiguration reads outside any transaction. readSystemConfiguration,
 * writeSystemConfiguration, save, exists and delete all take the caller's transaction, such as one
 * from beginTransaction. save and delete register a change callback on that transaction that runs
 * publish, which rereads the table and passes the result to the optional stream.
 */
package com.peldavik.registry.database.dao;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$AuditLogConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$DeviceManagerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$PolicyEngineConfig;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table;
import com.peldavik.registry.streaming.SystemConfigStream;

/**
 * The global system configuration, one record. Without a stored record the default configuration
 * is returned. After each committed write the configuration stream publishes the new
 * configuration to its subscribers.
 */
public class ConfigTableSource {
    /**
     * Every read, write and delete in this class uses this one key.
     */
    static final String KEY = "system";

    private final Table table;
    private final SystemConfigStream stream;

    public ConfigTableSource(Table table) {
        // With no stream, writes are still stored but publish does nothing.
        this(table, null);
    }

    public ConfigTableSource(Table table, SystemConfigStream stream) {
        this.table = table;
        this.stream = stream;
    }

    public static GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig getDefaultHealthManagerConfig() {
        // The defaults enable the health manager, the DNS server and the policy engine.
        return GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig.newBuilder().setEnable(true).build();
    }

    public static GLOBALCONFIGURATION$SystemConfiguration$DeviceManagerConfig getDefaultDeviceManagerConfig() {
        // Newly created data devices and metadata devices both start online by default.
        return GLOBALCONFIGURATION$SystemConfiguration$DeviceManagerConfig.newBuilder()
                .setSetCreatedDataDevicesOnline(true)
                .setSetCreatedMetadataDevicesOnline(true)
                .build();
    }

    public static GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig getDefaultDnsServerConfig() {
        return GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig.newBuilder().setEnable(true).build();
    }

    public static GLOBALCONFIGURATION$SystemConfiguration$PolicyEngineConfig getDefaultPolicyEngineConfig() {
        return GLOBALCONFIGURATION$SystemConfiguration$PolicyEngineConfig.newBuilder().setEnable(true).build();
    }

    /** Audit entries are kept for 90 days. */
    public static GLOBALCONFIGURATION$SystemConfiguration$AuditLogConfiguration getDefaultAuditLogConfiguration() {
        // 90 days times 24 gives 2160 hours.
        return GLOBALCONFIGURATION$SystemConfiguration$AuditLogConfiguration.newBuilder()
                .setPurgeEntriesAfterHours(90 * 24).build();
    }

    /** The configuration of a cluster that has not stored one yet. */
    static GLOBALCONFIGURATION$SystemConfiguration getDefaultSystemConfiguration() {
        // Each section comes from a public getter, so changing a getter also changes what a
        // cluster without a stored record reads.
        return GLOBALCONFIGURATION$SystemConfiguration.newBuilder()
                .setHealthManagerConfig(getDefaultHealthManagerConfig())
                .setDeviceManagerConfig(getDefaultDeviceManagerConfig())
                .setDnsServerConfig(getDefaultDnsServerConfig())
                .setPolicyEngineConfig(getDefaultPolicyEngineConfig())
                .setAuditLogConfiguration(getDefaultAuditLogConfiguration())
                .build();
    }

    public DatabaseTransaction beginTransaction() {
        return table.beginTransaction();
    }
    public GLOBALCONFIGURATION$SystemConfiguration getSystemConfiguration() {
        GLOBALCONFIGURATION$SystemConfiguration stored = (GLOBALCONFIGURATION$SystemConfiguration) table.get(KEY);
        // The default is returned but never written, so exists stays false until something calls
        // save.
        return stored == null ? getDefaultSystemConfiguration() : stored;
    }

    public GLOBALCONFIGURATION$SystemConfiguration readSystemConfiguration(DatabaseTransaction txn)
            throws ErrorResponseException {
        // Unlike getSystemConfiguration, this loads the key first, reads through the caller's
        // transaction and declares ErrorResponseException.
        table.load(KEY);
        GLOBALCONFIGURATION$SystemConfiguration stored = (GLOBALCONFIGURATION$SystemConfiguration) table.get(KEY, txn);
        return stored == null ? getDefaultSystemConfiguration() : stored;
    }

    public boolean getPolicyEngineEnabled() {
        return getSystemConfiguration().getPolicyEngineConfig().getEnable();
    }

    public boolean exists(DatabaseTransaction txn) {
        // This is the only way to tell a stored record from the default, because the read methods
        // never return null.
        return table.contains(KEY, txn);
    }

    public void save(GLOBALCONFIGURATION$SystemConfiguration configuration, DatabaseTransaction txn) {
        table.put(KEY, configuration, txn);
        // The callback ignores the lsn and does not use the argument; publish rereads the table.
        txn.addChange(lsn -> publish());
    }
    public void writeSystemConfiguration(GLOBALCONFIGURATION$SystemConfiguration configuration,
            DatabaseTransaction txn) throws ErrorResponseException {
        // Does the same load as the read path before delegating; save on its own skips it and
        // throws nothing checked.
        table.load(KEY);
        save(configuration, txn);
    }

    /** Deletes the stored configuration, so the default applies again. */
    public void delete(DatabaseTransaction txn) {
        table.delete(KEY, txn);
        // After a delete, publish rereads the table, finds no record and sends subscribers the
        // default configuration.
        txn.addChange(lsn -> publish());
    }

    private void publish() {
        // Null only when the one-argument constructor was used.
        if (stream != null) {
            stream.refreshSystemConfig();
            stream.notifySubscribers(getSystemConfiguration());
        }
    }
}
