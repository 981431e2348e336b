/*
 * Provider installed by installStateProvider. Its buildState always returns the given state, while
 * the inherited createSnapshot wraps that state in a new DatabaseTransaction on each call, using
 * the stores passed here and the factory's handler. The database is passed to the base class as
 * null, so this provider is never a listener and unregisterInstance skips it.
 */
package com.peldavik.d.model;

import com.peldavik.registry.database.dao.DeviceRegistry;
import com.peldavik.registry.database.dao.LabelStore;
import com.peldavik.registry.database.dao.QuotaPoolDao;
import com.peldavik.registry.database.dao.ServiceDatabase;
import com.peldavik.registry.database.dao.VolumeStore;
import com.peldavik.registry.database.maintenance.TaskStore;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.registry.service.AuditLogService;

class StateAndFactoryProvider extends SystemStateProvider {

    final RegistryState state;

    StateAndFactoryProvider(RegistryDatabase database,
            ServiceDatabase serviceDatabase,
            DeviceRegistry deviceRegistry,
            VolumeStore volumeStore,
            QuotaPoolDao quotaPools,
            TaskStore taskStore,
            LabelStore labelStore,
            AuditLogService auditLog,
            SystemStateFactory stateFactory,
            RegistryState state) {
        super(database,
                serviceDatabase,
                deviceRegistry,
                volumeStore,
                quotaPools,
                taskStore,
                labelStore,
                auditLog,
                stateFactory);
        this.state = state;
    }


    @Override
    protected RegistryState buildState() {
        return state;
    }

}
