package com.peldavik.d.model;

import com.peldavik.common.config.PlacementConfig;
import com.peldavik.registry.database.RegistryDatabase;

/**
 * The placement configuration the system state is built with. It also answers for the replicas
 * of the registry database once the database is attached; without one there is no primary and
 * nothing lags.
 */
public class PlacementSettings implements DatabaseAccess {
    private final PlacementConfig config;
    private volatile RegistryDatabase database;

    public PlacementSettings(PlacementConfig config) {
        this.config = config;
    }

    public PlacementConfig getConfig() {
        return config;
    }

    void setDatabase(RegistryDatabase database) {
        this.database = database;
    }

    @Override
    public long getPrimaryReplica() {
        RegistryDatabase db = database;
        return db == null ? RegistryDatabase.NO_PRIMARY : db.getPrimaryDeviceId();
    }

    /** A replica that is not part of the database's replica set cannot be in sync. */
    @Override
    public boolean isReplicaOutOfSync(long primaryDeviceId, long deviceId) {
        RegistryDatabase db = database;
        if (db == null || primaryDeviceId == RegistryDatabase.NO_PRIMARY || deviceId == primaryDeviceId) {
            return false;
        }
        for (com.peldavik.replication.DeviceId replica : db.getLocalDevices()) {
            if (replica.getDeviceId() == deviceId) {
                return false;
            }
        }
        return true;
    }
}
