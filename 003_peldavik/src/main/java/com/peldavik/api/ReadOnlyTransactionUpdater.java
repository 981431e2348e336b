/*
 * Stores a sample's double value as the builder's lookup-operations count, overwriting any earlier
 * value for that database.
 */
package com.peldavik.api;

import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.MGMTAPI$VolumeMetrics$Builder;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$ValueSample;

class ReadOnlyTransactionUpdater implements MetricsSampleHandler {
  ReadOnlyTransactionUpdater(VolumeMetricsParser parser) {
    this.parser = parser;
  }

  @Override
  public void handle(Metrics$ValueSample sample,
                     MGMTAPI$VolumeMetrics$Builder builder) {
    // Casting to long truncates toward zero: 7.8 becomes 7, and NaN becomes 0.
    builder.setLookupOperations((long) sample.getDoubleValue());
  }
  
  @SuppressWarnings("unused")
  final VolumeMetricsParser parser;
}
