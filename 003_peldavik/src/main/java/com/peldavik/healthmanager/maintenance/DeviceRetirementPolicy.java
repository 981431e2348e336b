/*
 * Each round, this policy issues DECOMMISSIONED decisions for devices that meet four conditions:
 * they are in DRAIN or REGENERATE, the health manager put them there, they are defective, and they
 * are evacuated. evaluate tests each device of the SystemState with isRetirable, which relies on
 * isEvacuated and that in turn on hasActiveTask. isEvacuated is public, so other code can apply
 * the same test. All decisions of a round go into one HealthDecision, or the result is null when
 * there are none.
 */
package com.peldavik.healthmanager.maintenance;

import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.PlacementHealth;
import com.peldavik.d.model.SystemState;
import com.peldavik.maintenance.tasks.TaskTypeGroups;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$OwnerType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.server.healthmanager.decision.DeviceDecision;
import com.peldavik.server.healthmanager.decision.HealthDecision;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Decommissions defective devices the health manager took out of service once they are empty and
 * no drain or regenerate task works on them any more (healthy ones go back ONLINE, see
 * ReplacementPolicy).
 */
public class DeviceRetirementPolicy extends HealthPolicyTask {
    private static final String NAME = "DeviceRetirement";
    /**
     * Task types that count as evacuation work. The static block fills the set once from the
     * groups TaskTypeGroups returns for DRAIN_DEVICE and REGENERATE_DEVICE, so any type in either
     * returned group counts.
     */
    private static final Set<MAINTENANCEDATAMODEL$TaskType> EVACUATION_TYPES =
            EnumSet.noneOf(MAINTENANCEDATAMODEL$TaskType.class);

    static {
        EVACUATION_TYPES.addAll(TaskTypeGroups.getTaskTypes(MAINTENANCEDATAMODEL$TaskType.DRAIN_DEVICE));
        EVACUATION_TYPES.addAll(TaskTypeGroups.getTaskTypes(MAINTENANCEDATAMODEL$TaskType.REGENERATE_DEVICE));
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public HealthDecision evaluate(long now, SystemState state, PlacementHealth placementHealth,
            GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig config) {
        List<DeviceDecision> decisions = new ArrayList<>();
        for (AbstractDevice device : state.getDevices()) {
            if (isRetirable(device)) {
                // The reason names the status the device had, e.g. "Device is empty after DRAIN".
                decisions.add(new DeviceDecision(device.getDeviceId(),
                        DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED,
                        "Device is empty after " + device.getDeviceStatus()));
                log(String.format("Decommissioning empty device %d", device.getDeviceId()));
            }
        }
        return decisions.isEmpty() ? null : new HealthDecision(NAME, null, decisions);
    }

    static boolean isRetirable(AbstractDevice device) {
        // All four conditions must hold. A device whose latest mode change came from another owner
        // is never decommissioned here, and neither is a healthy device.
        return (device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.DRAIN
                    || device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.REGENERATE)
                && device.getLatestModeChangeOwner() == DIRDATAMODEL$StorageDevice$OwnerType.HEALTH_MANAGER
                && device.isDefective()
                && isEvacuated(device);
    }

    /** Empty and no drain or regenerate task works on it any more. */
    public static boolean isEvacuated(AbstractDevice device) {
        // Requires an empty-since time above zero as well as isEmpty, so a device whose empty time
        // is still 0 is not taken as evacuated even if it reads empty.
        return device.getDeviceEmptySinceMs() > 0 && device.isEmpty() && !hasActiveTask(device);
    }

    private static boolean hasActiveTask(AbstractDevice device) {
        // Any non-terminated task of an evacuation type on the device blocks retirement;
        // terminated tasks do not.
        for (com.peldavik.d.model.MaintenanceTask task : device.getTasks()) {
            if (EVACUATION_TYPES.contains(task.getTaskType()) && !task.isTerminated()) {
                return true;
            }
        }
        return false;
    }
}
