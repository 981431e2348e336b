package com.peldavik.registry.placement;

import java.util.Comparator;

// A comparator for devices returning the devices with the lowest utilization first.
class AscendingUtilizationComparator implements Comparator {
    /**
     * Ties compare as 0, so a stable sort keeps devices of equal utilization in input order.
     */
    public int compareUtilization(DeviceUsage o1, DeviceUsage o2) {
        return Double.compare(o1.getUtilization(), o2.getUtilization());
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareUtilization((DeviceUsage) o1, (DeviceUsage) o2);
    }
}
