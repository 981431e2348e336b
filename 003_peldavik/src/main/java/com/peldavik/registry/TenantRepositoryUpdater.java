/*
 * Feeds tenant records from the registry database into an in-memory TenantAccessCache and answers
 * access checks from it. initialize must run first: it stores the tenant source and registers this
 * object as a database listener. onPrimaryChanged reloads every tenant when the change reports
 * true, and updateTenant refreshes or drops one tenant by id. checkAccess turns the cached access
 * state for a client address, tenant id and nauth value into allow or deny.
 */
package com.peldavik.registry;

import com.google.protobuf.ByteString;
import com.peldavik.common.access.AccessChecker;
import com.peldavik.common.access.TenantAccessCache;
import com.peldavik.common.access.ResolvedHost;
import com.peldavik.common.access.TenantGroupStore;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;
import com.peldavik.proto.TENANT;
import com.peldavik.proto.TENANT$Tenant;
import com.peldavik.proto.TENANTDATAMODEL;
import com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.registry.database.dao.TenantManager;
import com.peldavik.registry.service.TenantConverter;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the local tenant repository up to date with the tenant data in the
 * registry database.
 */
public class TenantRepositoryUpdater implements AccessChecker, DatabaseListener {
    /**
     * Backing store owned by the cache below; both exist only in memory and start empty for each
     * updater.
     */
    private final TenantGroupStore tenantStore = new TenantGroupStore();
    private final TenantAccessCache tenantRepository = new TenantAccessCache(tenantStore);
    /** provides access to tenant master data */
    private TenantManager tenantDirectory;

    public TenantRepositoryUpdater() {
    }

    /**
     * provides the necessary backends to update the local tenant repository
     *
     * @param tenantDirectory provides access to tenant master data storage
     * @param replicaState database whose state changes trigger a reload
     */
    public void initialize(TenantManager tenantDirectory,
                           RegistryDatabase replicaState) {
        this.tenantDirectory = tenantDirectory;
        replicaState.addListener(this);
    }

    @Override
    public void onPrimaryChanged(boolean b, DIRTYPES$DatabaseSequenceNumber databaseSequenceNumber) {
        // A false flag is ignored, so the full reload happens only when the change reports true.
        if (b == false) {
            return;
        }
        // Before initialize, tenantDirectory is null; the resulting NullPointerException is caught
        // and logged below, as it is in updateTenant.
        try {
            List<TENANTDATAMODEL$TenantDomainConfiguration> tenants =
                    tenantDirectory.getTenants((Collection) null);

            // Tenants are pushed one at a time, so an exception partway leaves earlier tenants
            // applied and later ones as they were.
            for (TENANTDATAMODEL$TenantDomainConfiguration tenant: tenants) {
                TENANT$Tenant tenantProto = TenantConverter.toProtoTenant(tenant);
                tenantRepository.update(Collections.singletonList(tenantProto));
            }
        } catch (RuntimeException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                               "Could not reeinitialize tenant repo after failover: %s", e);
        }
    }


    /** read a single tenant from database and update tenant repository */
    public void updateTenant(String tenantId) {
        try {
            TENANTDATAMODEL$TenantDomainConfiguration tenant =
                    this.tenantDirectory.getTenant(tenantId);
            if (tenant == null) {
                // tenant no longer exists: the same id without rules drops its entry
                tenantRepository.update(Collections.singletonList(
                        TENANT$Tenant.newBuilder().setTenantId(tenantId).build()));
                return;
            }
            TENANT$Tenant tenantProto = TenantConverter.toProtoTenant(tenant);
            tenantRepository.update(Collections.singletonList(tenantProto));
        } catch (RuntimeException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Could not update tenant repo: %s", e);
        }
    }

    @Override
    public boolean checkAccess(InetAddress clientAddress,
                                     ByteString tenantId,
                                     ByteString nauth) {
        int accessState = tenantRepository.getAccessState(
                clientAddress, tenantId, nauth);
        // Any effective state other than ACCESS_DENIED grants access.
        int effectiveAccess = ResolvedHost.getEffectiveAccess(accessState);
        return effectiveAccess != ResolvedHost.ACCESS_DENIED;
    }
}
