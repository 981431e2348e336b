package com.peldavik.registry;

import com.peldavik.registry.database.dao.TenantListener;
import com.peldavik.registry.streaming.TenantStream;
import com.peldavik.registry.streaming.VolumeMappingService;

/**
 * Hands tenant changes on to the tenant stream. Volume mappings carry tenant names, so their
 * subscribers get a full refresh.
 */
class TenantChangeForwarder implements TenantListener {
    private final RegistryServer2 server;
    private final TenantStream tenantStream;
    private final VolumeMappingService volumeMappings;

    TenantChangeForwarder(RegistryServer2 server, TenantStream tenantStream,
            VolumeMappingService volumeMappings) {
        this.server = server;
        this.tenantStream = tenantStream;
        this.volumeMappings = volumeMappings;
    }

    @Override
    public void onTenantChanged(String tenantId) {
        tenantStream.onTenantChanged(tenantId);
        volumeMappings.onVolumeBatchEnd();
    }
}
