/*
 * Schema step that makes sure the tenant domains table holds an entry under EMPTY_TENANT_ID,
 * creating one named DEFAULT_TENANT_NAME when the lookup returns null.
 */
package com.peldavik.registry.database.definition;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL$TableHandle;
import com.peldavik.proto.TENANTDATAMODEL;
import com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration;
import com.peldavik.registry.database.Database;
import com.peldavik.registry.database.Table;

/**
 * Migration to ensure creation of a default tenant if none exists.
 *
 */
public class DefaultTenantMigration implements SchemaMigration {
    static final String EMPTY_TENANT_ID = "";
    static final String DEFAULT_TENANT_NAME = "default";

    @Override
    public long getTargetVersion() {
        // The runner runs this step when it moves the stored schema version from 1 to 2.
        return 2;
    }

    @Override
    public void migrate(Database database) {
        Table table = database.getTable(DIRDATAMODEL$TableHandle.TENANT_DOMAINS);
        TENANTDATAMODEL$TenantDomainConfiguration emptyTenant =
                (TENANTDATAMODEL$TenantDomainConfiguration) table.get(EMPTY_TENANT_ID);

        // An existing entry is never overwritten, so running the step again changes nothing. The
        // two network entries are the CIDR ranges that match every IPv4 and every IPv6 address.
        if (emptyTenant == null) {
            table.put(EMPTY_TENANT_ID,
                    TENANTDATAMODEL$TenantDomainConfiguration.newBuilder()
                            .setTenantId(EMPTY_TENANT_ID)
                            .setName(DEFAULT_TENANT_NAME)
                            .addRestrictToNetwork("0.0.0.0/0")
                            .addRestrictToNetwork("::0/0")
                            .build());
        }
    }
}
