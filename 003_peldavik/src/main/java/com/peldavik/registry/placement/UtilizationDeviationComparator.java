/*
 * Orders VolumeLoad entries of one volume by current utilization plus pending load, ascending, but
 * treats small differences as ties so that nearly equal devices keep their relative order in a
 * stable sort.
 */
package com.peldavik.registry.placement;

import java.util.Comparator;

class UtilizationDeviationComparator implements Comparator {
    final double utilizationFloor, equalUtilizationDeviance;

    UtilizationDeviationComparator(double utilizationFloor, double equalUtilizationDeviance) {
        this.utilizationFloor = utilizationFloor;
        this.equalUtilizationDeviance = equalUtilizationDeviance;
    }

    public int compareEntries(VolumeLoad a, VolumeLoad b) {
        assert a.getVolume().equals(b.getVolume()) : "Can't compare parameters for different volumes.";
        double entry1 = a.getCurrentUtilization()
                + a.getPendingLoad();
        double entry2 = b.getCurrentUtilization()
                + b.getPendingLoad();
        // Each sum must stay below 1.0; this is checked only with assertions enabled.
        assert entry1 < 1.0 : a;
        assert entry2 < 1.0 : b;
        // Two loads both under the floor are equal however far apart they are: with a floor of
        // 0.1, sums of 0.02 and 0.09 give 0.
        if (entry1 < utilizationFloor
                && entry2 < utilizationFloor) {
            return 0;
        }
        // With a deviance of 0.05, sums of 0.40 and 0.44 compare equal, while 0.40 and 0.46 give a
        // negative result.
        if (Math.abs(entry1 - entry2) > equalUtilizationDeviance) {
            return Double.compare(entry1, entry2);
        } else {
            return 0;
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareEntries((VolumeLoad) o1, (VolumeLoad) o2);
    }
}
