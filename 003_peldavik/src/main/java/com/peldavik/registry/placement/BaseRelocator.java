package com.peldavik.registry.placement;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Base class for {@link Relocator}s.
 */
abstract class BaseRelocator implements Relocator {
    protected final PlacementRegistry registry;
    private final DeviceSelector selector;

    BaseRelocator(PlacementRegistry registry, DeviceSelector selector) {
        this.registry = registry;
        this.selector = selector;
    }

    /**
     * Looks for a replica on the source device that can be relocated to the target device, or to
     * any device other than the source when no target is given, without the target becoming
     * overutilized or the source underutilized.
     *
     * @param source the device to relocate from.
     * @param target the device to relocate to. Can be null.
     * @return the relocation found, or null. The registry's assignments are left unchanged.
     */
    protected RelocationResult relocate(DeviceUsage source, DeviceUsage target) {
        // Only checked with assertions enabled. A null target passes, because the source never
        // equals null.
        assert !source.equals(target) : "Can't relocate on same device: " + source;

        Collection volumes = registry.volumesByDevice().get(source);
        List<VolumePlacement> filteredVolumes = registry.listVolumes(volumes, true);
        // Every path through the loop puts the volume back on the source before continuing or
        // returning, so the registry ends unchanged.
        for (VolumePlacement volume : filteredVolumes) {
            // Take the volume from it.
            registry.unassign(volume, source);
            // Find a target device for it.
            final DeviceUsage deviceUsage = selector.select(registry.devices(), volume,
                    DeviceSelector.defaultOrder(registry));
            // Skip when no device was found, it is not the requested target, or it is the source.
            if (deviceUsage == null
                    || (target != null && !deviceUsage.equals(target))
                    || (target == null && deviceUsage.equals(source))) {
                // Undo the previous unassign.
                registry.assign(volume, source);
                continue;
            }
            // Tentatively assign it to check the resulting utilizations.
            registry.assign(volume, deviceUsage);
            // The average is taken with the volume on the new device, so both checks see the state
            // after the move.
            double avg = registry.averageUtilization();
            boolean sourceUnderutilized = PlacementMath.isUnderutilized(source, avg);
            boolean targetOverutilized = PlacementMath.isOverutilized(deviceUsage, avg);
            // Restore the original assignment.
            registry.unassign(volume, deviceUsage);
            registry.assign(volume, source);
            if (targetOverutilized
                    || sourceUnderutilized) {
                continue;
            }
            // We found some place to put it.
            return new RelocationResult(volume, source, deviceUsage);
        }
        return null;
    }

   /**
    *  Compares loads by their current utilization plus their pending load. Two loads are
    *  considered equal if they differ by no more than {@code equalUtilizationDeviance}
    *  or if both are less than {@code utilizationFloor}.
    */
    static Comparator utilizationDeviationOrder(double equalUtilizationDeviance,
                                                           double utilizationFloor) {
        // Only checked with assertions enabled.
        assert equalUtilizationDeviance > 0 : "equalUtilizationDeviance must be > 0.";
        return new UtilizationDeviationComparator(utilizationFloor, equalUtilizationDeviance);
    }

    /// Orders loads by their current utilization minus their pending load, highest first.
    static Comparator descendingLoadOrder() {
        return new DescendingLoadComparator();
    }
}
