package com.peldavik.healthmanager.maintenance;

import com.peldavik.d.model.Volume;

import java.util.Comparator;

class VolumeCleanupOrder implements Comparator<Volume> {
  /**
   * Ascending by stored cleanup time, so volumes never cleaned (0) come first. Equal times keep
   * their list order.
   */
  public int compareVolumes(Volume one, Volume other) {
    // Ordering by the time cleanup was last finished for one volume
    return Long.compare(one.getLastCleanupMs(), other.getLastCleanupMs());
  }

  @Override
  public int compare(Volume one, Volume other) {
    return compareVolumes(one, other);
  }
}
