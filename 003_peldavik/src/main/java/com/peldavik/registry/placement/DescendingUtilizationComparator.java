package com.peldavik.registry.placement;

import java.util.Comparator;

// A comparator for devices returning the devices with the highest utilization first.
class DescendingUtilizationComparator implements Comparator {
    public int compareUtilization(DeviceUsage o1, DeviceUsage o2) {
        return Double.compare(o2.getUtilization(), o1.getUtilization());
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareUtilization((DeviceUsage) o1, (DeviceUsage) o2);
    }
}
