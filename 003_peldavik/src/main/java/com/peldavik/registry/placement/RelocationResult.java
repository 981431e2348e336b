/*
 * Immutable record of one proposed move: the volume whose replica moves, its source device and its
 * target. BaseRelocator.relocate builds it after restoring the registry, so applying the move is
 * left to the caller.
 */
package com.peldavik.registry.placement;

/** Result of a replica relocation. */
public class RelocationResult {
    private final VolumePlacement volume;
    private final DeviceUsage source;
    private final DeviceUsage target;

    RelocationResult(VolumePlacement volume, DeviceUsage source, DeviceUsage target) {
    this.volume = volume;
    this.source = source;
    this.target = target;
  }

    VolumePlacement getVolume() {
    return volume;
    }

    DeviceUsage getSource() {
    return source;
    }

    DeviceUsage getTarget() {
    return target;
    }
}
