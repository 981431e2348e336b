package com.peldavik.healthmanager.maintenance;

import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.PlacementHealth;
import com.peldavik.d.model.SystemState;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$LEDStatus;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.server.healthmanager.decision.DeviceDecision;
import com.peldavik.server.healthmanager.decision.HealthDecision;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the failure LED in line with the device health: on for defective devices that hold no data
 * any more (safe to pull), off again once a device is healthy. A LOCATE set by a user is left
 * alone.
 */
public class DeviceLedPolicy extends HealthPolicyTask {
    private static final String NAME = "DeviceLed";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public HealthDecision evaluate(long now, SystemState state, PlacementHealth placementHealth,
            GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig config) {
        List<DeviceDecision> decisions = new ArrayList<>();
        for (AbstractDevice device : state.getDevices()) {
            DIRDATAMODEL$StorageDevice$LEDStatus wanted = wantedLed(device.isDefective(), device.isDefective() && device.isEmpty(),
                    device.getLedStatus());
            if (wanted == null) {
                continue;
            }
            decisions.add(new DeviceDecision(device.getDeviceId(), null,
                    device.isDefective() ? "Device is defective" : "Device is healthy again")
                    .setLedStatus(wanted));
            log(String.format("Setting LED of device %d to %s", device.getDeviceId(), wanted));
        }
        return decisions.isEmpty() ? null : new HealthDecision(NAME, null, decisions);
    }

    /** The LED status to set, or null to leave the current one. */
    static DIRDATAMODEL$StorageDevice$LEDStatus wantedLed(boolean defective, boolean replaceable,
            DIRDATAMODEL$StorageDevice$LEDStatus current) {
        if (replaceable) {
            return current == DIRDATAMODEL$StorageDevice$LEDStatus.FAIL || current == DIRDATAMODEL$StorageDevice$LEDStatus.LOCATE
                    ? null : DIRDATAMODEL$StorageDevice$LEDStatus.FAIL;
        }
        if (defective) {
            return null;
        }
        return current == DIRDATAMODEL$StorageDevice$LEDStatus.FAIL ? DIRDATAMODEL$StorageDevice$LEDStatus.OFF : null;
    }
}
