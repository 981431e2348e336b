/*
 * Each round, this policy scans the ONLINE devices with data-device content, counts the healthy
 * ones and picks the first defective one that has no DRAIN_DATA_DEVICE task. If there is a
 * candidate and the healthy count reaches the constructor's threshold, evaluate returns one
 * HealthDecision. That decision holds a DRAIN_DEVICE task restricted to the candidate and a
 * DeviceDecision setting its status to DRAIN. Otherwise it returns null, logging the reason when
 * the threshold holds the drain back. placementLimits gives callers a configurable count of needed
 * ONLINE data devices.
 */
package com.peldavik.healthmanager.maintenance;

import com.peldavik.common.config.PlacementConfig;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.PlacementHealth;
import com.peldavik.d.model.SystemState;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.server.healthmanager.decision.DeviceDecision;
import com.peldavik.server.healthmanager.decision.HealthDecision;
import com.peldavik.server.healthmanager.decision.ScheduledTask;

import java.util.Collections;

/**
 * Drains defective devices that are still ONLINE, one per round, as long as enough ONLINE data
 * devices stay to place the data on (the placement limit).
 */
public class DeviceStatusPolicy extends HealthPolicyTask {
    private static final String NAME = "DeviceStatus";
    private static final IntegerConstant minOnlineDataDevices =
            new IntegerConstant("healthManager.deviceStatus.minOnlineDataDevices", 3);

    /**
     * Lower bound on healthy ONLINE data devices checked before a drain; the candidate is
     * defective and so is never part of this count.
     */
    private final int minOnlineDevices;

    /** @param minOnlineDevices ONLINE healthy data devices that must remain after a drain */
    public DeviceStatusPolicy(int minOnlineDevices) {
        this.minOnlineDevices = minOnlineDevices;
    }

    /** The number of ONLINE healthy data devices placement needs. */
    public static int placementLimits(PlacementConfig placementConfig) {
        // Returns the current value of the constant stored under
        // healthManager.deviceStatus.minOnlineDataDevices, which is created with 3.
        return minOnlineDataDevices.get();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public HealthDecision evaluate(long now, SystemState state, PlacementHealth placementHealth,
            GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig config) {
        int healthyOnline = 0;
        AbstractDevice candidate = null;
        for (AbstractDevice device : state.getDevices()) {
            // Devices that are not ONLINE, or that hold no data-device content, neither count
            // toward the limit nor become candidates.
            if (device.getDeviceStatus() != DIRDATAMODEL$StorageDevice$Status.ONLINE
                    || !device.hasContent(DIRDATAMODEL$DeviceContent$ContentType.DATA_DEVICE)) {
                continue;
            }
            if (!device.isDefective()) {
                healthyOnline++;
            } else if (candidate == null && !device.hasTask(MAINTENANCEDATAMODEL$TaskType.DRAIN_DATA_DEVICE)) {
                candidate = device;
            }
        }
        if (candidate == null) {
            return null;
        }
        // Example: with a threshold of 3 and two healthy ONLINE data devices, 2 < 3, so the
        // candidate stays ONLINE and only a log message is written.
        if (healthyOnline < minOnlineDevices) {
            log(String.format("Defective device %d is not drained: only %d healthy ONLINE data devices (need %d)",
                    candidate.getDeviceId(), healthyOnline, minOnlineDevices));
            return null;
        }
        String details = "Device " + candidate.getDeviceId() + " is defective: "
                + candidate.getDeviceHealth().getErrorReport();
        // The task uses ScheduledTask's default priority and is restricted to the candidate's id,
        // so it drains only that device.
        MAINTENANCEDATAMODEL$TaskDescriptor drain = MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                .setTaskType(MAINTENANCEDATAMODEL$TaskType.DRAIN_DEVICE)
                .setTaskPriority(ScheduledTask.DEFAULT_PRIORITY.get())
                .addRestrictToDevices(candidate.getDeviceId())
                .build();
        log("--> Decision: drain " + details);
        return new HealthDecision(NAME, new ScheduledTask(drain, details), Collections.singletonList(
                new DeviceDecision(candidate.getDeviceId(), DIRDATAMODEL$StorageDevice$Status.DRAIN, details)));
    }
}
