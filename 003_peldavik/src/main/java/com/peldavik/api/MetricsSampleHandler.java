/*
 * Callback that writes one metric sample's value into the VolumeMetrics builder of the sample's
 * database.
 */
package com.peldavik.api;

import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.MGMTAPI$VolumeMetrics$Builder;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$ValueSample;

interface MetricsSampleHandler {
  public void handle(Metrics$ValueSample sample,
                     MGMTAPI$VolumeMetrics$Builder builder);
}
