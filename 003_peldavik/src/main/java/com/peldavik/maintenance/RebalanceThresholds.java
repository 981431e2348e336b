/*
 * Classifies devices by free space relative to capacity: below the lower fraction a device counts
 * as overutilized, above the upper fraction as underutilized. bytesToMove tells how many bytes
 * would lift a device's free space to the lower boundary, capped when a maximum is set. Thresholds
 * come from a task's rebalance settings or from DEFAULT, which is built from two configurable
 * constants.
 */
package com.peldavik.maintenance;

import com.google.common.base.Preconditions;
import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.constants.DoubleConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.MAINTENANCEDATAMODEL$RebalanceSettings;
import com.peldavik.util.DurationFormat;

import java.util.Collection;
import java.util.HashSet;

public class RebalanceThresholds {
    /**
     * Default fractions, overridable through the named config keys; DEFAULT reads them once when
     * the class is initialized.
     */
    private static final DoubleConstant lowerBoundary = new DoubleConstant("task.rebalance.freeSpace.lowerBoundaryFraction", 0.25);
    private static final DoubleConstant upperBoundary = new DoubleConstant("task.rebalance.freeSpace.upperBoundaryFraction", 0.5);

    /**
     * A maxBytesToMove of 0 means bytesToMove is not capped.
     */
    public static final RebalanceThresholds DEFAULT = new RebalanceThresholds((float) lowerBoundary.get(),
            (float) upperBoundary.get(), 0);
    private final float lowerFraction;
    private final float upperFraction;
    private final long maxBytesToMove;

    /**
     * Builds from a task's settings and logs the resulting boundaries as percentages, mentioning
     * the byte cap only when one is set.
     */
    public RebalanceThresholds(MAINTENANCEDATAMODEL$RebalanceSettings settings) {
        this(settings.getFreeSpaceLowerBoundaryFraction(), settings.getFreeSpaceUpperBoundaryFraction(),
                settings.getMaxBytesToMove());
        Logging.logMessage(Logging.LEVEL_INFO, this, "Devices with less than %.2f%% free space left are considered overutilized "
                + "and devices with more than %.2f%% free space left are considered underutilized.%s",
                lowerFraction * 100.0,
                upperFraction * 100.0,
                maxBytesToMove > 0 ? " Number of bytes to move is limited to " + DurationFormat.formatBytes(maxBytesToMove) + "." : "");
    }

    public RebalanceThresholds(float lowerFraction, float upperFraction, long maxBytesToMove) {
        // Each fraction must lie strictly between 0 and 1, otherwise IllegalArgumentException is
        // thrown.
        Preconditions.checkArgument(lowerFraction > 0 && lowerFraction < 1, "free space lower boundary fraction is out of range");
        Preconditions.checkArgument(upperFraction > 0 && upperFraction < 1, "free space upper boundary fraction is out of range");
        this.lowerFraction = lowerFraction;
        this.upperFraction = upperFraction;
        this.maxBytesToMove = maxBytesToMove;
    }

    public Collection<DeviceInfo> filterOverutilized(Collection<DeviceInfo> devices) {
        Collection<DeviceInfo> overutilized = new HashSet<>();
        for (DeviceInfo device : devices) {
            // Overutilized candidates must be active, while filterUnderutilized only requires
            // isOnline; both results are HashSets, so input order is not kept.
            if (!device.isActive()) {
                continue;
            } else if (isOverutilized(device.getFreeBytes(), device.getCapacity())) {
                overutilized.add(device);
            }
        }
        return overutilized;
    }

    public boolean isOverutilized(long freeBytes, long allocatedBytes) {
        // The caller passes capacity as allocatedBytes. Example with lowerFraction 0.25 and
        // capacity 1000: free 200 is below 250, so overutilized; free 250 is not.
        return freeBytes < allocatedBytes * lowerFraction;
    }

    public Collection<DeviceInfo> filterUnderutilized(Collection<DeviceInfo> devices) {
        Collection<DeviceInfo> underutilized = new HashSet<>();
        for (DeviceInfo device : devices) {
            if (!device.isOnline()) {
                continue;
            } else if (isUnderutilized(device.getFreeBytes(), device.getCapacity())) {
                underutilized.add(device);
            }
        }
        return underutilized;
    }

    public boolean isUnderutilized(long freeBytes, long allocatedBytes) {
        // Example with upperFraction 0.5 and capacity 1000: free 600 is above 500, so
        // underutilized; free exactly 500 is not.
        return freeBytes > allocatedBytes * upperFraction;
    }

    public float getFreeSpaceUpperBoundaryFraction() {
        return upperFraction;
    }

    public long bytesToMove(long capacity, long freeSpace) {
        // Example: capacity 1000, lowerFraction 0.25, free 100 gives 250 - 100 = 150; with
        // maxBytesToMove 100 the result is 100. Free 300 gives -50, which the cap leaves as it is.
        long result = (long) (capacity * lowerFraction - freeSpace);
        return maxBytesToMove > 0 ? Math.min(maxBytesToMove, result) : result;
    }
}
