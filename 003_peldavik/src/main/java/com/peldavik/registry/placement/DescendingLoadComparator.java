/*
 * Orders VolumeLoad entries of the same volume by current utilization minus pending load, highest
 * first.
 */
package com.peldavik.registry.placement;

import java.util.Comparator;

class DescendingLoadComparator implements Comparator {
    public int compareEntries(VolumeLoad a, VolumeLoad b) {
        assert a.getVolume().equals(b.getVolume()) : "Can't compare parameters for different volumes.";
        double entry1 = a.getCurrentUtilization()
                - a.getPendingLoad();
        double entry2 = b.getCurrentUtilization()
                - b.getPendingLoad();
        // The arguments are swapped to give descending order: 0.6 − 0.1 = 0.5 sorts before 0.4 −
        // 0.0 = 0.4.
        return Double.compare(entry2, entry1);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareEntries((VolumeLoad) o1, (VolumeLoad) o2);
    }
}
