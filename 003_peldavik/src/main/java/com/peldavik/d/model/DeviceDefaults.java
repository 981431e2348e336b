package com.peldavik.d.model;

import com.peldavik.common.config.PlacementConfig;
import com.peldavik.devicehealth.DeviceHealthManager;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$DeviceHealth;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$DeviceHealth$DeviceHealthStatus;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$LEDStatus;

/**
 * Settings devices take when nothing else is known: a device without health record is healthy;
 * a defective device that is drained gets its failure LED switched on, so it can be found.
 */
public class DeviceDefaults {
    public static final DIRDATAMODEL$StorageDevice$DeviceHealth DEFAULT_DEVICE_HEALTH =
            DIRDATAMODEL$StorageDevice$DeviceHealth.newBuilder()
                    .setHealthStatus(DIRDATAMODEL$StorageDevice$DeviceHealth$DeviceHealthStatus.HEALTHY).build();

    private final PlacementConfig config;
    /** The device health checks over the metrics the services report; null if none run. */
    private final DeviceHealthManager healthChecks;

    public DeviceDefaults(PlacementConfig config) {
        this(config, null);
    }

    public DeviceDefaults(PlacementConfig config, DeviceHealthManager healthChecks) {
        this.config = config;
        this.healthChecks = healthChecks;
    }

    public DeviceHealthManager getHealthChecks() {
        return healthChecks;
    }

    public PlacementConfig getConfig() {
        return config;
    }

    /** The settings a defective device gets when it is drained. */
    public DIRDATAMODEL$StorageDevice getDefaults(long deviceId) {
        return DIRDATAMODEL$StorageDevice.newBuilder().setDeviceId(deviceId)
                .setLedStatus(DIRDATAMODEL$StorageDevice$LEDStatus.FAIL).build();
    }
}
