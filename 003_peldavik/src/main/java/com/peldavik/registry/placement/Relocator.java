package com.peldavik.registry.placement;

/**
 * Finds one replica move that brings the devices of a {@link PlacementRegistry} closer to an even
 * utilization.
 */
public interface Relocator {
    /**
     * Returns a candidate move, or null when no move improves the balance. The registry's
     * assignments are left unchanged.
     */
    RelocationResult findRelocation();
}
