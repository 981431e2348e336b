/*
 * Decides, for each data device, whether a rebalance task is needed and builds it. A device is
 * skipped (null is returned, which TaskGenerator.addDescriptor drops) in three cases: its data
 * content is not online, its capacity is not positive, or a threshold policy is set and reports it
 * as not overutilized. Otherwise the descriptor restricts the task to that one device and carries
 * the optional rebalance settings.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.AbstractDevice;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.RebalanceThresholds;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$RebalanceSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.function.Function;

/**
 * Generates a {@link MAINTENANCEDATAMODEL$TaskDescriptor} to rebalance the
 * provided data device.
 *
 * @see MAINTENANCEDATAMODEL$TaskType#REBALANCE_DATA_DEVICE
 */
class RebalanceDataDeviceDescriber implements Function {
    /**
     * Null disables the utilization check, so every device with online data content and positive
     * capacity gets a task.
     */
    final RebalanceThresholds policy;
    /**
     * Null leaves the rebalance settings unset on every produced descriptor.
     */
    final MAINTENANCEDATAMODEL$RebalanceSettings settings;

    RebalanceDataDeviceDescriber(RebalanceThresholds policy, MAINTENANCEDATAMODEL$RebalanceSettings settings) {
        this.policy = policy;
        this.settings = settings;
    }

    @Override
    public MAINTENANCEDATAMODEL$TaskDescriptor apply(Object o) {
        return describeDevice((AbstractDevice) o);
    }

    public MAINTENANCEDATAMODEL$TaskDescriptor describeDevice(AbstractDevice d) {
        if (!d.isContentOnline(DIRDATAMODEL$DeviceContent$ContentType.DATA_DEVICE))
            return null;
        if (d.getCapacityBytes() <= 0) {
            // device is missing monitoring data cannot rebalance
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Skipping data device missing monitoring data %s",
                    d.getDeviceId());
            return null;
        }
        // The policy receives the free bytes and the capacity bytes. Only devices it reports as
        // overutilized continue to descriptor building.
        if (policy != null && !policy.isOverutilized(d.getFreeBytes(),
                d.getCapacityBytes())) {
            // skip not overutilized devices
            return null;
        }

        MAINTENANCEDATAMODEL$TaskDescriptor$Builder tdBuilder =
                MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                .addRestrictToDevices(d.getDeviceId())
                .setTaskType(MAINTENANCEDATAMODEL$TaskType.REBALANCE_DATA_DEVICE);
        if (settings != null) {
            tdBuilder.setRebalanceSettings(settings);
        }
        return tdBuilder.build();
    }
}
