/*
 * Fixed provider installed by SystemStateProvider.installSnapshot: buildState always returns the
 * given state, and createSnapshot always returns the same given transaction. Because both methods
 * are overridden, no scan, no caching and no primary check happen here. Neither method reads the
 * null stores and null database this provider is constructed with.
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

class SnapshotStateProvider extends SystemStateProvider {
    final RegistryState state;
    /**
     * Shared by every getSnapshot call while this provider is installed; no new transaction is
     * made per call.
     */
    final DatabaseTransaction snapshot;

    SnapshotStateProvider(RegistryDatabase database,
                          ServiceDatabase serviceDatabase,
                          DeviceRegistry deviceRegistry,
                          VolumeStore volumeStore,
                          QuotaPoolDao quotaPools,
                          TaskStore taskStore,
                          LabelStore labelStore,
                          AuditLogService auditLog,
                          SystemStateFactory stateFactory,
                          RegistryState state,
                          DatabaseTransaction snapshot) {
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
        this.snapshot = snapshot;
    }

    /**
     * Skips the base implementation, which would build a fresh DatabaseTransaction from stores
     * that are null here.
     */
    @Override
    protected DatabaseTransaction createSnapshot() {
        return snapshot;
    }

    @Override
    protected RegistryState buildState() {
        return state;
    }

}
