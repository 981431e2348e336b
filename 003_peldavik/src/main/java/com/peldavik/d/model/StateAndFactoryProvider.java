package com.peldavik.d.model;

import com.peldavik.registry.database.dao.DeviceRegistry;
import com.peldavik.registry.database.dao.LabelStore;
import com.peldavik.registry.database.dao.QuotaPoolDao;
import com.peldavik.registry.database.dao.ServiceDatabase;
import com.peldavik.registry.database.dao.VolumeStore;
import com.peldavik.registry.database.maintenance.TaskStore;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.registry.service.AuditLogService;

/**
 * Fixed state without a primary check. The inherited createSnapshot builds a new transaction per
 * call from the stores given to installStateProvider.
 */
class StateAndFactoryProvider extends SystemStateProvider {

    final RegistryState state;

    StateAndFactoryProvider(RegistryDatabase database,
            ServiceDatabase sequenceSource,
            DeviceRegistry replicaSource,
            VolumeStore taskStore,
            QuotaPoolDao volumeStore,
            TaskStore metricsSink,
            LabelStore quotaStore,
            AuditLogService serviceTable,
            SystemStateFactory stateFactory,
            RegistryState state) {
        // The database is null; the overridden buildState never uses it.
        super(database,
                sequenceSource,
                replicaSource,
                taskStore,
                volumeStore,
                metricsSink,
                quotaStore,
                serviceTable,
                stateFactory);
        this.state = state;
    }


    @Override
    protected RegistryState buildState() {
        return state;
    }

}
