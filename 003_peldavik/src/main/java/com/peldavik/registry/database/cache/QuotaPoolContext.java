package com.peldavik.registry.database.cache;

import com.peldavik.common.config.PlacementConfig;
import com.peldavik.registry.database.dao.DeviceRegistry;

/**
 * What quota computation needs besides usage and pools: the devices and the placement settings.
 */
public class QuotaPoolContext {
    private final DeviceRegistry devices;
    private final PlacementConfig placementConfig;

    public QuotaPoolContext(DeviceRegistry devices, PlacementConfig placementConfig) {
        this.devices = devices;
        this.placementConfig = placementConfig;
    }

    public DeviceRegistry getDevices() {
        return devices;
    }

    public PlacementConfig getPlacementConfig() {
        return placementConfig;
    }
}
