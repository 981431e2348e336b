/*
 * Logs each decommissioned device that is empty and has an empty-since time, with how long it has
 * been empty; it always returns null, so it changes nothing.
 */
package com.peldavik.maintenance.healthmanager.maintenance;

import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.PlacementHealth;
import com.peldavik.d.model.SystemState;
import com.peldavik.healthmanager.maintenance.HealthPolicyTask;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.server.healthmanager.decision.HealthDecision;
import com.peldavik.util.DurationFormat;

/**
 * Lists in its status the decommissioned devices that hold no data any more: they can be removed
 * from the system.
 */
public class DeviceEmptyPolicy extends HealthPolicyTask {
    private static final String NAME = "DeviceEmpty";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public HealthDecision evaluate(long now, SystemState state, PlacementHealth placementHealth,
            GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig config) {
        for (AbstractDevice device : state.getDevices()) {
            // A device is skipped if its empty-since time is not positive, or if it is not both
            // DECOMMISSIONED and empty.
            if (device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED
                    && device.getDeviceEmptySinceMs() > 0 && device.isEmpty()) {
                log(String.format("Device %d is empty for %s and can be removed", device.getDeviceId(),
                        DurationFormat.formatDuration(Math.max(0, now - device.getDeviceEmptySinceMs()))));
            }
        }
        return null;
    }
}
