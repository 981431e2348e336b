package com.peldavik.registry.placement.scoring;

import com.peldavik.common.config.PlacementConfig;

import java.util.Comparator;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

/**
 * The ranking of candidate devices for a new replica. Devices are ranked by the number of volume
 * replicas they hold, then by utilization, and last by device ID so the ranking is total.
 */
public class DeviceScorers {
    private final PlacementConfig config;

    private DeviceScorers(PlacementConfig config) {
        this.config = config;
    }

    public static DeviceScorers create(PlacementConfig config) {
        return new DeviceScorers(config);
    }

    public PlacementConfig getConfig() {
        return config;
    }

    /**
     * Builds the ranking over devices of type T.
     *
     * @param replicaCount the number of replicas on a device.
     * @param utilization  the share of the device's capacity in use.
     * @param deviceId     the device's ID.
     */
    public <T> Comparator<T> ranking(ToIntFunction<T> replicaCount, ToDoubleFunction<T> utilization,
            ToDoubleFunction<T> deviceId) {
        return Comparator.<T>comparingInt(replicaCount)
                .thenComparingDouble(utilization)
                .thenComparingDouble(deviceId);
    }
}
