/*
 * Relocator built on ComparatorRelocator, giving it read-only registry access through a
 * RegistryAdapter; its static helpers wrap a fresh adapter around a registry to expose the
 * utilizationComparator and fillLevelComparator orders.
 */
package com.peldavik.registry.placement;

import java.util.Comparator;

class FillLevelRelocator extends ComparatorRelocator {
    FillLevelRelocator(PlacementRegistry registry, DeviceSelector selector) {
        super(registry, selector, new RegistryAdapter(registry));
    }

    static Comparator utilizationOrder(PlacementRegistry registry) {
        return utilizationComparator(new RegistryAdapter(registry));
    }

    static Comparator fillOrder(PlacementRegistry registry) {
        return fillLevelComparator(new RegistryAdapter(registry));
    }
}
