/*
 * Saves, deletes and reads the single global system configuration. A save first validates the
 * configuration and prefixes any validation error message, then writes the configuration and an
 * audit event in one transaction; a delete needs an existing configuration. When a saved
 * configuration disables health management, a second transaction clears content timestamps on
 * devices that have available content. Reads return the full configuration to callers with the
 * read permission or with no access context, and to other callers a copy holding only some S3
 * proxy fields.
 */
package com.peldavik.registry.config2;

import static com.peldavik.common.access.Permission.CONFIGURATION_SYSTEM_GET;
import static com.peldavik.common.access.Permission.CONFIGURATION_SYSTEM_SET;
import static com.peldavik.rpc.RpcChecks.checkArgument;

import com.google.protobuf.ByteString;
import com.peldavik.common.access.AccessContext;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.d.model.DeviceEditor;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.proto.CONFIGURATION;
import com.peldavik.proto.CONFIGURATION$GlobalConfigurationType;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$SubjectType;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$Builder;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$S3ProxyConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$S3ProxyConfig$Builder;
import com.peldavik.registry.config.SystemConfigurationValidator;
import com.peldavik.registry.database.dao.ConfigTableSource;
import com.peldavik.registry.service.AuditLogService;

import java.util.Collection;
import java.util.Collections;

public class SystemConfigHandler implements ConfigHandler {

    private final ConfigTableSource systemConfigDatabase;
    private final AuditLogService auditor;

    public SystemConfigHandler(ConfigTableSource systemConfigDatabase,
            AuditLogService auditor) {
        this.systemConfigDatabase = systemConfigDatabase;
        this.auditor = auditor;
    }

    public void set(AccessContext accessContext, String configName,
            GLOBALCONFIGURATION$SystemConfiguration config)
            throws ErrorResponseException {
        // Permission is checked before validation, so a caller without it gets a permission error
        // even for an invalid configuration.
        accessContext.checkPermission(CONFIGURATION_SYSTEM_SET);

        if (config != null) {
            try {
                // Only non-null configurations are validated, because null means delete.
                SystemConfigurationValidator.validate(config);
            } catch (ErrorResponseException e) {
                // Keeps the other fields of the original error response and replaces only its
                // message; for example "bad port" becomes "System configuration could not be
                // saved: bad port".
                throw new ErrorResponseException(e.getErrorResponse().toBuilder()
                        .setErrorMessage(
                                "System configuration could not be saved: " + e.getErrorResponse().getErrorMessage())
                        .build());
            }
        }

        // Write configuration to database
        try (com.peldavik.registry.database.DatabaseTransaction txn = systemConfigDatabase.beginTransaction()) {
            // A null configuration means delete, and the existence check uses the same transaction
            // as the delete.
            if (config == null) {
                // Fail with a clear message if there is nothing to delete
                checkArgument(systemConfigDatabase.exists(txn),
                        "System configuration does not exist and cannot be deleted.");

                systemConfigDatabase.delete(txn);
                // The deletion audit passes ByteString.EMPTY as its detail, while the save passes
                // null.
                auditor.record(accessContext, "Deleted global system configuration",
                        DIRDATAMODEL$AuditEvent$SubjectType.CONFIGURATION,
                        CONFIGURATION$GlobalConfigurationType.SYSTEM_CONFIGURATION.toString(), ByteString.EMPTY, txn);
            } else {
                // The write and the audit record are given the same transaction, which the commit
                // below completes.
                systemConfigDatabase.save(config, txn);
                auditor.record(accessContext, "Changed global system configuration",
                        DIRDATAMODEL$AuditEvent$SubjectType.CONFIGURATION,
                        CONFIGURATION$GlobalConfigurationType.SYSTEM_CONFIGURATION.toString(), null, txn);
            }
            // Commits only after both the write and its audit record.
            txn.commit();
        }

        // Runs only after the configuration transaction commits, and only when a health manager
        // config is present with enable false; an absent health manager config leaves timestamps
        // alone.
        if (config != null && config.hasHealthManagerConfig() && !config.getHealthManagerConfig().getEnable()) {
            // disables health handling, clear all timestamps
            try (DatabaseTransaction txn = SystemStateProvider.getSnapshot()) {
                // Skips devices without available content and devices for which editDevice returns
                // null.
                for (AbstractDevice device : txn.getAllDevices()) {
                    if (!device.hasAvailableContent()) {
                        continue;
                    }
                    DeviceEditor editor = txn.editDevice(device);
                    if (editor == null) {
                        continue;
                    }
                    editor.clearContentTimestamps();
                }
                // One commit covers the edits to every device.
                txn.commit();
            }
        }
    }

    @Override
    public Collection get(AccessContext accessContext, String configName) {
        // A null context gets the full configuration without any check, a context holding
        // CONFIGURATION_SYSTEM_GET gets the full configuration, and any other context gets the
        // filtered copy.
        if (accessContext != null) {
            if (accessContext.hasPermission(CONFIGURATION_SYSTEM_GET)) {
                return Collections.singletonList(buildConfiguration(false));
            } else {
                return Collections.singletonList(buildConfiguration(true));
            }
        }
        // no access context: return the full configuration
        return Collections.singletonList(buildConfiguration(false));
    }

    /**
     * With filterSecrets false, returns the stored configuration as it is. With true, builds a new
     * configuration that copies only the S3 proxy hostnames, HTTP and HTTPS ports, redirect flag
     * and browser bucket name; every other field is left out.
     */
    private GLOBALCONFIGURATION$SystemConfiguration buildConfiguration(boolean filterSecrets) {
        if (!filterSecrets) {
            return systemConfigDatabase.getSystemConfiguration();
        }
        GLOBALCONFIGURATION$SystemConfiguration$Builder filteredConfigurationBuilder = GLOBALCONFIGURATION$SystemConfiguration
                .newBuilder();
        GLOBALCONFIGURATION$SystemConfiguration systemConfiguration = systemConfigDatabase
                .getSystemConfiguration();
        // Without an S3 proxy section, the filtered result is an empty configuration.
        if (systemConfiguration.hasS3Proxy()) {
            GLOBALCONFIGURATION$SystemConfiguration$S3ProxyConfig$Builder s3ProxyBuilder = GLOBALCONFIGURATION$SystemConfiguration$S3ProxyConfig
                    .newBuilder();
            // Each field is copied only when it is set in the stored configuration, so unset
            // fields stay unset in the copy.
            if (systemConfiguration.getS3Proxy().getHostnameCount() > 0) {
                s3ProxyBuilder.addAllHostname(systemConfiguration.getS3Proxy().getHostnameList());
            }
            if (systemConfiguration.getS3Proxy().hasHttpPort()) {
                s3ProxyBuilder.setHttpPort(systemConfiguration.getS3Proxy().getHttpPort());
            }
            if (systemConfiguration.getS3Proxy().hasHttpsPort()) {
                s3ProxyBuilder.setHttpsPort(systemConfiguration.getS3Proxy().getHttpsPort());
            }
            if (systemConfiguration.getS3Proxy().hasRedirectToHttps()) {
                s3ProxyBuilder.setRedirectToHttps(systemConfiguration.getS3Proxy().getRedirectToHttps());
            }
            if (systemConfiguration.getS3Proxy().hasBrowserBucketName()) {
                s3ProxyBuilder.setBrowserBucketNameBytes(systemConfiguration.getS3Proxy().getBrowserBucketNameBytes());
            }
            filteredConfigurationBuilder.setS3Proxy(s3ProxyBuilder.build());
        }
        return filteredConfigurationBuilder.build();
    }

    @Override
    public void set(AccessContext accessContext, String configName, Object config)
            throws ErrorResponseException {
        set(accessContext, configName, (GLOBALCONFIGURATION$SystemConfiguration) config);
    }
}
