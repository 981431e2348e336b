/*
 * Handles one volume metric sample by writing its value, as a whole count, into the update
 * operations of the volume metrics builder.
 */
package com.peldavik.api;

import com.peldavik.proto.MGMTAPI$VolumeMetrics$Builder;
import com.peldavik.proto.Metrics$ValueSample;

/**
 * Stores the committed transaction count as the volume's update operations.
 */
class CommitUpdater implements MetricsSampleHandler {
  CommitUpdater(VolumeMetricsParser parser) {
    this.parser = parser;
  }

  /**
   * The cast to long drops any fraction, so a sample value of 41.9 sets 41 update operations.
   */
  @Override
  public void handle(Metrics$ValueSample sample,
                     MGMTAPI$VolumeMetrics$Builder builder) {
    builder.setUpdateOperations((long) sample.getDoubleValue());
  }

  @SuppressWarnings("unused")
  final VolumeMetricsParser parser;
}
