/*
 * Creates, updates, deletes and reads tenant domain configurations through a tenant manager, keyed
 * by tenant id. A save picks update or create by whether the id already exists, checking
 * TENANT_UPDATE scoped to that tenant or an unscoped TENANT_CREATE. It then saves under the
 * caller's user name and commits. A delete needs TENANT_DELETE and an existing tenant. Reads skip
 * the permission check when no access context is given.
 */
package com.peldavik.registry.config2;

import static com.peldavik.common.access.Permission.TENANT_CREATE;
import static com.peldavik.common.access.Permission.TENANT_DELETE;
import static com.peldavik.common.access.Permission.TENANT_GET;
import static com.peldavik.common.access.Permission.TENANT_UPDATE;
import static com.peldavik.rpc.RpcChecks.checkArgument;

import com.google.common.base.Strings;
import com.google.protobuf.ByteString;
import com.peldavik.common.access.AccessContext;
import com.peldavik.proto.TENANTDATAMODEL;
import com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.dao.TenantManager;

import java.util.Collection;
import java.util.Collections;

public class TenantDomainHandler implements ConfigHandler {
    private final TenantManager tenantManager;

    public TenantDomainHandler(TenantManager tenantManager) {
        this.tenantManager = tenantManager;
    }

    public void set(AccessContext accessContext, String configName,
                    TENANTDATAMODEL$TenantDomainConfiguration tenantConfig) {
        if (tenantConfig != null) {
            try (DatabaseTransaction txn = tenantManager.openTransaction()) {
                // The existence check and the save share one transaction, so the permission chosen
                // matches the state the save sees.
                if (tenantManager.tenantIdExists(configName, txn)) {
                    accessContext.checkPermission(TENANT_UPDATE, ByteString.copyFromUtf8(configName));
                } else {
                    accessContext.checkPermission(TENANT_CREATE);
                }
                // Passes the caller's user name bytes and the arguments as given, in the same
                // transaction.
                tenantManager.saveTenant(accessContext.getUserNameBytes(), true, configName, tenantConfig, txn);
                txn.commit();
            }
        } else {
            // The delete permission is unscoped and is checked before the transaction opens.
            accessContext.checkPermission(TENANT_DELETE);
            try (DatabaseTransaction txn = tenantManager.openTransaction()) {
                // Fail with a clear message if there is nothing to delete
                checkArgument(tenantManager.tenantIdExists(configName, txn),
                        "Tenant domain configuration '" + configName + "' does not exist and cannot be deleted.");
                tenantManager.deleteTenant(accessContext.getUserNameBytes(), configName, txn);
                txn.commit();
            }
        }
    }

    @Override
    public Collection get(AccessContext accessContext, String tenantId) {
        // A null or empty id lists all tenants under an unscoped TENANT_GET check.
        if (!Strings.isNullOrEmpty(tenantId)) {
            if (accessContext != null) {
                // A single read checks TENANT_GET scoped to the tenant id bytes.
                accessContext.checkPermission(TENANT_GET, ByteString.copyFromUtf8(tenantId));
            }
            // An unknown id yields an empty list.
            if (tenantManager.findTenant(tenantId) != null) {
                return Collections.singletonList(tenantManager.findTenant(tenantId));
            } else {
                return Collections.emptyList();
            }
        } else {
            if (accessContext != null) {
                accessContext.checkPermission(TENANT_GET);
            }
            return tenantManager.getAllTenants();
        }
    }

    @Override
    public void set(AccessContext accessContext, String configName, Object config) {
        set(accessContext, configName, (TENANTDATAMODEL$TenantDomainConfiguration) config);
    }
}
