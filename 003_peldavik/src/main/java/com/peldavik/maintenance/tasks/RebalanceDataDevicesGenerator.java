/*
 * Expands a rebalance request into one REBALANCE_DATA_DEVICE task per qualifying data device,
 * using RebalanceDataDeviceDescriber to filter and build each one. Without a device restriction,
 * it walks every enabled data device and filters them by utilization thresholds. With a
 * restriction, it walks only the listed devices and applies no threshold, so each listed device
 * with online data content and positive capacity gets a task.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.SystemState;
import com.peldavik.maintenance.RebalanceThresholds;
import com.peldavik.proto.MAINTENANCEDATAMODEL$RebalanceSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.function.Function;

class RebalanceDataDevicesGenerator extends TaskGenerator {
    private static final Collection taskTypes =
            Collections.unmodifiableCollection(
                EnumSet.of(MAINTENANCEDATAMODEL$TaskType.REBALANCE_DATA_DEVICE));

    @Override
    MAINTENANCEDATAMODEL$TaskType getTaskType() {
        return MAINTENANCEDATAMODEL$TaskType.REBALANCE_DATA_DEVICES;
    }

    @Override
    Collection getSupportedTypes() {
        return taskTypes;
    }

    /**
     * Generate individual rebalance tasks, one per data device.
     */
    @Override
    public Collection generate(SystemState systemState,
            MaintenanceTask request) {
        Collection result = new ArrayList<>();
        if (request.getRestrictToDevicesList().isEmpty()) {
            // generate default rebalance for all data devices
            MAINTENANCEDATAMODEL$RebalanceSettings settings = null;
            RebalanceThresholds rebalanceThresholds = null;
            if (request.hasRebalanceSettings()) {
                settings = request.getRebalanceSettings();
                // The thresholds are derived from the request's settings, and the same settings
                // are also copied into each descriptor.
                rebalanceThresholds = new RebalanceThresholds(settings);
            } else {
                // Without request settings, the default thresholds still filter the devices, and
                // the descriptors carry no rebalance settings.
                rebalanceThresholds = RebalanceThresholds.DEFAULT;
            }
            addForDataDevices(systemState,
                    rebalanceDescriber(rebalanceThresholds, settings),
                    result);
        } else {
            // only for specific devices
            MAINTENANCEDATAMODEL$RebalanceSettings settings = null;
            if (request.hasRebalanceSettings()) {
                settings = request.getRebalanceSettings();
            }
            addForRestrictedDevices(systemState,
                    request,
                    rebalanceDescriber(null, settings),
                    result);
        }

        return result;
    }

    private static Function rebalanceDescriber(RebalanceThresholds rebalanceThresholds,
            MAINTENANCEDATAMODEL$RebalanceSettings settings) {
        Function describer = new RebalanceDataDeviceDescriber(
                rebalanceThresholds, settings);
        return describer;
    }
}
