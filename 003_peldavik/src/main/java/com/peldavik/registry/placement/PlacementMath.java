package com.peldavik.registry.placement;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class PlacementMath {
/**
 * Computes the average utilization of the given devices.
 *
 * @param deviceUsage the devices of the pool.
 */
public static double averageUtilization(Collection deviceUsage) {
    // An empty pool averages to 0 rather than dividing by zero. The mean is over per-device
    // ratios, not total used over total capacity. For example, 100 of 1000 and 900 of 3000 bytes
    // give 0.2, not 0.25.
    if (deviceUsage.isEmpty()) return 0;
    double average = 0;
    for (DeviceUsage device : (Collection<DeviceUsage>) deviceUsage) {
        average += device.getUtilization();
    }
    return average / deviceUsage.size();
}

/**
 * Computes the acceptable maximum for a device's utilization.
 */
public static double upperThreshold(double averageUtilization) {
    // Up to an average of 0.75 the band is plus or minus 0.2. Above that it narrows linearly and
    // closes at 1.0. An average of 0.9 gives 0.98 upper and 0.82 lower, and both branches meet at
    // 0.75 with 0.95 and 0.55.
    if (averageUtilization <= .75) {
        return averageUtilization + .2;
    } else {
        return averageUtilization + (.2 - ((averageUtilization - .75) * 4 / 5.));
    }
}

/**
 * Computes the acceptable minimum for a device's utilization.
 */
public static double lowerThreshold(double averageUtilization) {
    if (averageUtilization <= .75) {
        // Clamped at 0 only in this branch. The other branch stays between 0.55 and 1.0 for
        // averages from 0.75 to 1.0.
        return Math.max(averageUtilization - .2, 0);
    } else {
        return averageUtilization - (.2 - ((averageUtilization - .75) * 4 / 5.));
    }
}

/**
 * Returns whether the volume utilization of the given device fell below 
 * the dynamic balance threshold.
 *
 * @param averageUtilization the current average utilization of the device's service type.
 */
public static boolean isUnderutilized(DeviceUsage usage, double averageUtilization) {
    double deviceUtilization = usage.getUtilization();
    // Strictly below, so a device exactly at the threshold is not underutilized.
    return deviceUtilization < lowerThreshold(averageUtilization);
}

/**
 * Returns whether the volume utilization of the given device rose above
 * the dynamic balance threshold.
 *
 * @param averageUtilization the current average utilization of the device's service type.
 */
public static boolean isOverutilized(DeviceUsage usage, double averageUtilization) {
    double deviceUtilization = usage.getUtilization();
    // Strictly above, so a device exactly at the threshold is not overutilized.
    return deviceUtilization > upperThreshold(averageUtilization);
}

/**
 * Returns a filtered list of the given devices, including only the underutilized ones,
 * sorted by ascending utilization.
 *
 * @param devices the collection of devices to filter.
 * @param averageUtilization the average utilization the threshold is derived from.
 *
 * @return a list of underutilized devices.
 */
public static java.util.List filterUnderutilized(
    Collection devices, double averageUtilization) {
    // Copied out of the filtered view before sorting. Collections.sort is stable, so devices of
    // equal utilization keep their input order.
    ArrayList  underutilized = Lists.newArrayList(
        Collections2.filter(devices, new UnderutilizedPredicate(averageUtilization)));
    Collections.sort(underutilized, new AscendingUtilizationComparator());
    return underutilized;
}

/**
 * Returns a filtered list of the given devices, including only the overutilized ones.
 *
 * @param devices the collection of devices to filter.
 * @param averageUtilization the average utilization the threshold is derived from.
 *
 * @return a list of overutilized devices.
 */
public static java.util.List filterOverutilized(
    Collection devices, double averageUtilization) {
    // Copied out of the filtered view, so sorting does not touch the input collection.
    ArrayList overfilled = Lists.newArrayList(
        Collections2.filter(devices, new OverutilizedPredicate(averageUtilization)));
    Collections.sort(overfilled, new DescendingUtilizationComparator());
    return overfilled;
}
}
