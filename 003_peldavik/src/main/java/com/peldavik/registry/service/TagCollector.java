/*
 * Adds the tags of every device passed to it into a set supplied by the caller, skipping
 * decommissioned devices. Each call returns false, and the collected tags build up in the shared
 * set.
 */
package com.peldavik.registry.service;

import com.google.common.base.Predicate;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;

import java.util.Set;

class TagCollector implements Predicate {
  final private DeviceRegistryService registry;
  final private Set tags;

  TagCollector(final DeviceRegistryService registry, final Set tags) {
    this.registry = registry;
    this.tags = tags;
  }

  public boolean collectTags(final DIRDATAMODEL$StorageDevice device) {
    // A device that has no tags is skipped, so such a device adds nothing to the set.
    if (device.getDeviceStatus() != DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED
        && device.getTagsCount() > 0) {
      tags.addAll(device.getTagsList());
    }
    return false;
  }

  @Override
  public boolean apply(final Object device) {
    return collectTags((DIRDATAMODEL$StorageDevice) device);
  }

}
