/*
 * Provider installed by installFactory: buildState returns the fixed state, and among the base
 * class's collaborators only the factory is non-null. getSnapshot still goes through the inherited
 * createSnapshot, which builds a DatabaseTransaction over this state with null stores and the
 * factory's handler. With a null database, shutdown does not try to detach it.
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

class StateOnlyProvider extends SystemStateProvider {
    /**
     * Returned by every buildState call; nothing is scanned or cached.
     */
    final RegistryState state;


    StateOnlyProvider(RegistryDatabase database,
                      ServiceDatabase serviceDatabase,
                      DeviceRegistry deviceRegistry,
                      VolumeStore volumeStore,
                      QuotaPoolDao quotaPools,
                      TaskStore taskStore,
                      LabelStore labelStore,
                      AuditLogService auditLog, SystemStateFactory stateFactory,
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
