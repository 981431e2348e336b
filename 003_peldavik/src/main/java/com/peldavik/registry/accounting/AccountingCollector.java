package com.peldavik.registry.accounting;

import com.peldavik.common.clients.ClientFactory;
import com.peldavik.registry.database.dao.VolumeStore;

import java.util.concurrent.ScheduledExecutorService;

/**
 * What the system state needs to collect the accounting of the volumes from their metadata
 * services: the collecting registry's ID, the clients of the metadata services, the volumes and
 * the executor the collection runs on.
 */
public class AccountingCollector {
    private final String collectorId;
    private final ClientFactory clientFactory;
    private final VolumeStore volumes;
    private final ScheduledExecutorService executor;

    public AccountingCollector(String collectorId, ClientFactory clientFactory, VolumeStore volumes,
            ScheduledExecutorService executor) {
        this.collectorId = collectorId;
        this.clientFactory = clientFactory;
        this.volumes = volumes;
        this.executor = executor;
    }

    public String getCollectorId() {
        return collectorId;
    }

    public ClientFactory getClientFactory() {
        return clientFactory;
    }

    public VolumeStore getVolumes() {
        return volumes;
    }

    public ScheduledExecutorService getExecutor() {
        return executor;
    }
}
