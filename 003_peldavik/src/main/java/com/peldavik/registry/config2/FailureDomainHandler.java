/*
 * Holds a single failure domain configuration under the fixed key GLOBAL_SCOPE, whatever name the
 * caller passes. Setting a configuration overwrites that entry and records an audit event. Setting
 * null deletes the entry, but only when it exists, and records a deletion event. get returns zero
 * or one configuration. Each set and get first requires the matching system configuration
 * permission.
 */
package com.peldavik.registry.config2;

import static com.peldavik.common.access.Permission.CONFIGURATION_SYSTEM_GET;
import static com.peldavik.common.access.Permission.CONFIGURATION_SYSTEM_SET;
import static com.peldavik.rpc.RpcChecks.checkArgument;

import com.peldavik.common.access.AccessContext;
import com.peldavik.proto.CONFIGURATION;
import com.peldavik.proto.CONFIGURATION$GlobalConfigurationType;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$SubjectType;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainConfiguration;
import com.peldavik.registry.database.Table;
import com.peldavik.registry.service.AuditLogService;

import java.util.Collection;
import java.util.Collections;

public class FailureDomainHandler implements ConfigHandler {
    /**
     * The only table key this class uses; configName is never used as a key.
     */
    public static final String GLOBAL_SCOPE = "ALL";

    private final Table configDatabase;
    private final AuditLogService auditor;

    public FailureDomainHandler(Table configDatabase, AuditLogService auditor) {
        this.configDatabase = configDatabase;
        this.auditor = auditor;
    }

    public void set(AccessContext accessContext, String configName, GLOBALCONFIGURATION$FailureDomainConfiguration failureDomainConfiguration) {
        accessContext.checkPermission(CONFIGURATION_SYSTEM_SET);


        // A non-null configuration replaces the stored one; null deletes it.
        if (failureDomainConfiguration != null) {
            configDatabase.put(GLOBAL_SCOPE, failureDomainConfiguration);
            // The audit subject is the FAILURE_DOMAINS type name, not configName.
            auditor.record(accessContext, "Changed global failure domain configuration",
                DIRDATAMODEL$AuditEvent$SubjectType.CONFIGURATION,
                CONFIGURATION$GlobalConfigurationType.FAILURE_DOMAINS.toString(), null);
        } else {
            // Fail with a clear message if there is nothing to delete
            checkArgument(configDatabase.contains(GLOBAL_SCOPE),
                "Failure domain configuration does not exist and cannot be deleted.");

            // Reached only when the entry exists, because the check above throws otherwise.
            configDatabase.delete(GLOBAL_SCOPE);
            auditor.record(accessContext, "Deleted global failure domain configuration",
                DIRDATAMODEL$AuditEvent$SubjectType.CONFIGURATION,
                CONFIGURATION$GlobalConfigurationType.FAILURE_DOMAINS.toString(), null);
        }
    }

    @Override
    public Collection get(AccessContext accessContext, String configName) {
        accessContext.checkPermission(CONFIGURATION_SYSTEM_GET);
        // The table returns an untyped value, and the cast relies on GLOBAL_SCOPE holding a
        // FailureDomainConfiguration, which is all that set in this class writes there.
        GLOBALCONFIGURATION$FailureDomainConfiguration config =
            (GLOBALCONFIGURATION$FailureDomainConfiguration) configDatabase.get(GLOBAL_SCOPE);
        // Returns an empty list when nothing is stored.
        return config != null
            ? Collections.singletonList(config)
            : Collections.emptyList();
    }

    @Override
    public void set(AccessContext accessContext, String configName, Object config) {
        set(accessContext, configName, (GLOBALCONFIGURATION$FailureDomainConfiguration) config);
    }
}
