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
 * Returns a fixed state without any primary check. The inherited createSnapshot wraps that state
 * in a new transaction per call.
 */
class StateOnlyProvider extends SystemStateProvider {
    final RegistryState state;


    StateOnlyProvider(RegistryDatabase database,
                      ServiceDatabase sequenceSource,
                      DeviceRegistry replicaSource,
                      VolumeStore taskStore,
                      QuotaPoolDao volumeStore,
                      TaskStore metricsSink,
                      LabelStore quotaStore,
                      AuditLogService serviceTable, SystemStateFactory stateFactory,
                      RegistryState state) {
        // installFactory passes null for every store, so those transactions hold null stores next
        // to the factory's handler.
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
