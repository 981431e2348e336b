/*
 * Each round, this policy picks out devices that are mounted, defective and empty, and whose
 * status is neither ONLINE nor OFFLINE, and proposes to unmount them. evaluate walks the devices
 * of the SystemState and builds one DeviceDecision per match. It takes the LED state for each
 * decision from DeviceDefaults, then wraps all decisions into a single HealthDecision named after
 * the policy.
 */
package com.peldavik.healthmanager.maintenance;

import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.DeviceDefaults;
import com.peldavik.d.model.PlacementHealth;
import com.peldavik.d.model.SystemState;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$MountState;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.server.healthmanager.decision.DeviceDecision;
import com.peldavik.server.healthmanager.decision.HealthDecision;

import java.util.ArrayList;
import java.util.List;

/**
 * Unmounts defective devices once they hold no data any more (drained, regenerated or
 * decommissioned), so they can be pulled, and gives them the defaults of a defective device
 * (failure LED on).
 */
public class DeviceMountPolicy extends HealthPolicyTask {
    private static final String NAME = "DeviceMount";

    /**
     * Source of per-device defaults; only their LED status is read here.
     */
    private final DeviceDefaults deviceDefaults;

    public DeviceMountPolicy(DeviceDefaults deviceDefaults) {
        this.deviceDefaults = deviceDefaults;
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
            // A device qualifies only if every test passes: it is defective, still MOUNTED, has a
            // status other than ONLINE or OFFLINE (for example DRAIN or DECOMMISSIONED), and is
            // empty. A qualifying device gets a decision again every round for as long as its
            // mount state still reads MOUNTED.
            if (!device.isDefective()
                    || device.getMountState() != DIRDATAMODEL$StorageDevice$MountState.MOUNTED
                    || device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.ONLINE
                    || device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.OFFLINE
                    || !device.isEmpty()) {
                continue;
            }
            DIRDATAMODEL$StorageDevice defaults = deviceDefaults.getDefaults(device.getDeviceId());
            // Unlike the retirement and drain policies, no status is passed here; the decision
            // carries the new mount state and, when the defaults have one, the LED status.
            DeviceDecision decision = new DeviceDecision(device.getDeviceId(), null,
                    "Defective device holds no data any more")
                    .setMountState(DIRDATAMODEL$StorageDevice$MountState.UNMOUNTED);
            if (defaults.hasLedStatus()) {
                decision.setLedStatus(defaults.getLedStatus());
            }
            decisions.add(decision);
            log(String.format("Unmounting empty defective device %d", device.getDeviceId()));
        }
        // Null tells the caller there is nothing to do this round; otherwise one decision bundles
        // every device found.
        return decisions.isEmpty() ? null : new HealthDecision(NAME, null, decisions);
    }
}
