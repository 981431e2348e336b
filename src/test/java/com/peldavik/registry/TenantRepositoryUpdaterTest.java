package com.peldavik.registry;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.registry.database.dao.TenantManager;

import java.net.InetAddress;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** The tenant repository follows the tenants of the database. */
class TenantRepositoryUpdaterTest {

    @Test
    void deletedTenantLosesItsNetworkRules() throws Exception {
        TENANTDATAMODEL$TenantDomainConfiguration[] stored = {TENANTDATAMODEL$TenantDomainConfiguration.newBuilder()
                .setTenantId("t1").addRestrictToNetwork("10.0.0.0/8").build()};
        TenantManager tenants = new TenantManager(null, null, null) {
            @Override
            public TENANTDATAMODEL$TenantDomainConfiguration getTenant(String tenantId) {
                return stored[0];
            }
        };
        TenantRepositoryUpdater updater = new TenantRepositoryUpdater();
        updater.initialize(tenants, new RegistryDatabase(null, Collections.emptyList()));
        updater.updateTenant("t1");
        // Makes getTenant return null, as for a deleted tenant.
        stored[0] = null;
        updater.updateTenant("t1");

        assertTrue(updater.checkAccess(InetAddress.getByName("192.168.0.1"), ByteString.copyFromUtf8("t1"), null));
    }
}
