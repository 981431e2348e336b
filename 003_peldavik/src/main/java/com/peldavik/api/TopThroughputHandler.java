/*
 * Appends each non-negative sample, converted through ClientMetricsParser, to the client builder's
 * top throughput-bytes-per-second list.
 */
package com.peldavik.api;

import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.MGMTAPI$Client$Builder;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$ValueSample;

class TopThroughputHandler implements ClientMetricsHandler {
	TopThroughputHandler(ClientMetricsParser parser) {
		this.parser = parser;
	}

	@Override
	public void handle(Metrics$ValueSample sample,
			MGMTAPI$Client$Builder builder) {
		// Negative values stop here; zero and NaN still reach the builder.
		if (sample.getDoubleValue() < 0) {
			return;
		}

		builder.addTopThroughputBytesPerSec(ClientMetricsParser
				.convertSample(sample));
	}

	final ClientMetricsParser parser;
}
