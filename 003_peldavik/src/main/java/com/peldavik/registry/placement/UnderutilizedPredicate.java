/*
 * Guava Predicate that matches a DeviceUsage below the lower threshold; the stored value is passed
 * to isUnderutilized as the average utilization, so with 0.5 a device under 0.3 matches.
 */
package com.peldavik.registry.placement;

import com.google.common.base.Predicate;

/**
 * A filter for underutilized devices.
 */
class UnderutilizedPredicate implements Predicate {
    final double threshold;

    UnderutilizedPredicate(double threshold) {
        this.threshold = threshold;
    }

    public boolean matches(DeviceUsage usage) {
        return PlacementMath.isUnderutilized(usage, threshold);
    }

    @Override
    public boolean apply(Object input) {
        return matches((DeviceUsage) input);
    }
}
