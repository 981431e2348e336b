/*
 * Copies a sample's double value, narrowed to float, into the builder's lookup-operations rate. It
 * replaces whatever rate an earlier sample for the same database left there.
 */
package com.peldavik.api;

import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.MGMTAPI$VolumeMetrics$Builder;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$ValueSample;

class ReadOnlyRateUpdater implements MetricsSampleHandler {
  ReadOnlyRateUpdater(VolumeMetricsParser parser) {
    this.parser = parser;
  }

  @Override
  public void handle(Metrics$ValueSample sample,
                     MGMTAPI$VolumeMetrics$Builder builder) {
    builder.setLookupOperationsRate((float) sample.getDoubleValue());
  }

  @SuppressWarnings("unused")
  final VolumeMetricsParser parser;
}
