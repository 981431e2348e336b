/*
 * Adds each sample whose value is not negative, after ClientMetricsParser converts it, to the
 * client's repeated top-deletes-per-second entries.
 */
package com.peldavik.api;

import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.MGMTAPI$Client$Builder;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$ValueSample;

class TopDeletesHandler implements ClientMetricsHandler {
	TopDeletesHandler(ClientMetricsParser parser) {
		this.parser = parser;
	}

	@Override
	public void handle(Metrics$ValueSample sample,
			MGMTAPI$Client$Builder builder) {
		// Only values below zero return early; 0.0 is still appended.
		if (sample.getDoubleValue() < 0) {
			return;
		}

		builder.addTopDeletesPerSec(ClientMetricsParser.convertSample(sample));
	}

	final ClientMetricsParser parser;
}
