/*
 * Returns one decision that sets ONLINE every device passing isReplacement, with a cause for each
 * device that names the status it leaves; when no device qualifies it returns null, so nothing is
 * committed.
 */
package com.peldavik.maintenance.healthmanager.maintenance;

import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.PlacementHealth;
import com.peldavik.d.model.SystemState;
import com.peldavik.healthmanager.maintenance.DeviceRetirementPolicy;
import com.peldavik.healthmanager.maintenance.HealthPolicyTask;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$MountState;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$OwnerType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.server.healthmanager.decision.DeviceDecision;
import com.peldavik.server.healthmanager.decision.HealthDecision;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts healthy devices back into service that the health manager drained or regenerated (e.g.
 * after their service was unavailable) once they are empty and fully available again: they
 * replace the capacity that was moved away.
 */
public class ReplacementPolicy extends HealthPolicyTask {
    private static final String NAME = "Replacement";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public HealthDecision evaluate(long now, SystemState state, PlacementHealth placementHealth,
            GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig config) {
        List<DeviceDecision> decisions = new ArrayList<>();
        for (AbstractDevice device : state.getDevices()) {
            if (isReplacement(device)) {
                // The cause embeds the old status, e.g. "Device is empty and available again after
                // DRAIN".
                decisions.add(new DeviceDecision(device.getDeviceId(), DIRDATAMODEL$StorageDevice$Status.ONLINE,
                        "Device is empty and available again after " + device.getDeviceStatus()));
                log(String.format("Setting empty available device %d ONLINE", device.getDeviceId()));
            }
        }
        // All qualifying devices go into a single HealthDecision under this policy's name.
        return decisions.isEmpty() ? null : new HealthDecision(NAME, null, decisions);
    }

    /**
     * Package-private and static, so it can be checked on a single device. Every clause must hold:
     * status DRAIN or REGENERATE, latest mode change owned by the health manager, not defective,
     * not excluded, mounted, complete, and evacuated as DeviceRetirementPolicy judges it.
     */
    static boolean isReplacement(AbstractDevice device) {
        // A device whose latest mode change came from any other owner stays in DRAIN or REGENERATE
        // here, however healthy it is.
        return (device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.DRAIN
                    || device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.REGENERATE)
                && device.getLatestModeChangeOwner() == DIRDATAMODEL$StorageDevice$OwnerType.HEALTH_MANAGER
                && !device.isDefective()
                && !device.isExcluded()
                && device.getMountState() == DIRDATAMODEL$StorageDevice$MountState.MOUNTED
                && device.isComplete()
                && DeviceRetirementPolicy.isEvacuated(device);
    }
}
