/*
 * Appends non-negative samples, converted by ClientMetricsParser, to the client builder's top IOPS
 * list; each accepted sample adds one entry.
 */
package com.peldavik.api;

import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.MGMTAPI$Client$Builder;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$ValueSample;

class TopIopsHandler implements ClientMetricsHandler {
	TopIopsHandler(ClientMetricsParser parser) {
		this.parser = parser;
	}

	@Override
	public void handle(Metrics$ValueSample sample,
			MGMTAPI$Client$Builder builder) {
		// A value of -1 returns here, while 0 or NaN goes on.
		if (sample.getDoubleValue() < 0) {
			return;
		}

		builder.addTopIops(ClientMetricsParser.convertSample(sample));
	}

	final ClientMetricsParser parser;
}
