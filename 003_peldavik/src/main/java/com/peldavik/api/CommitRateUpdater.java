/*
 * Handles one metric sample by writing its double value, narrowed to float, into the
 * update-operations rate of the VolumeMetrics builder that VolumeMetricsParser picked for the
 * sample's database.
 */
package com.peldavik.api;

import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.MGMTAPI$VolumeMetrics$Builder;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$ValueSample;

class CommitRateUpdater implements MetricsSampleHandler {
	CommitRateUpdater(VolumeMetricsParser parser) {
		this.parser = parser;
	}
	
	@Override
	public void handle(Metrics$ValueSample sample,
                     MGMTAPI$VolumeMetrics$Builder builder) {
		builder.setUpdateOperationsRate((float) sample.getDoubleValue());
	}
	  
	@SuppressWarnings("unused")
	final VolumeMetricsParser parser;
}
