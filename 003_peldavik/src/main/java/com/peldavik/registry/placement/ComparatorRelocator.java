package com.peldavik.registry.placement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A {@link Relocator} that moves replicas from the overutilized devices, fullest first, to the
 * underutilized ones, emptiest first, and otherwise to any device the selector picks.
 */
public class ComparatorRelocator extends BaseRelocator {
    private final RelocationRegistry view;

    ComparatorRelocator(PlacementRegistry registry, DeviceSelector selector, RelocationRegistry view) {
        super(registry, selector);
        this.view = view;
    }

    @Override
    public RelocationResult findRelocation() {
        double average = registry.averageUtilization();
        List<DeviceUsage> sources = PlacementMath.filterOverutilized(registry.devices(), average);
        List<DeviceUsage> targets = PlacementMath.filterUnderutilized(registry.devices(), average);
        List<DeviceUsage> ordered = new ArrayList<>(targets);
        ordered.sort(fillLevelComparator(view));
        for (DeviceUsage source : sources) {
            for (DeviceUsage target : ordered) {
                RelocationResult result = relocate(source, target);
                if (result != null) return result;
            }
            RelocationResult result = relocate(source, null);
            if (result != null) return result;
        }
        return null;
    }

    /** Orders devices by ascending utilization. */
    static Comparator utilizationComparator(RelocationRegistry registry) {
        return new AscendingUtilizationComparator();
    }

    /**
     * Orders devices by ascending number of replicas, then by the number of replicas of their
     * service, then by utilization.
     */
    static Comparator fillLevelComparator(RelocationRegistry registry) {
        return (a, b) -> {
            DeviceUsage x = (DeviceUsage) a;
            DeviceUsage y = (DeviceUsage) b;
            int c = Integer.compare(registry.deviceVolumeCount(x), registry.deviceVolumeCount(y));
            if (c != 0) return c;
            c = Integer.compare(registry.serviceVolumeCount(x.getServiceId()),
                    registry.serviceVolumeCount(y.getServiceId()));
            if (c != 0) return c;
            return Double.compare(x.getUtilization(), y.getUtilization());
        };
    }
}
