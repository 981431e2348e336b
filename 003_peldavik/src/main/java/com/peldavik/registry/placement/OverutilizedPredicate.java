package com.peldavik.registry.placement;

import com.google.common.base.Predicate;

/**
 * A filter for overutilized devices.
 */
class OverutilizedPredicate implements Predicate {
    final double threshold;

    /**
     * The value is passed on as the average utilization, from which PlacementMath derives the
     * upper threshold.
     */
    OverutilizedPredicate(double threshold) {
        this.threshold = threshold;
    }

    public boolean matches(DeviceUsage usage) {
        return PlacementMath.isOverutilized(usage, threshold);
    }

    @Override
    public boolean apply(Object input) {
        return matches((DeviceUsage) input);
    }
}
