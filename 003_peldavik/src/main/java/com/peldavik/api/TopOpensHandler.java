/*
 * Appends each converted sample to the client builder's top-opens-per-second list, one entry per
 * accepted sample.
 */
package com.peldavik.api;

import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.MGMTAPI$Client$Builder;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$ValueSample;

class TopOpensHandler implements ClientMetricsHandler {
	TopOpensHandler(ClientMetricsParser parser) {
		this.parser = parser;
	}

	@Override
	public void handle(Metrics$ValueSample sample,
                     MGMTAPI$Client$Builder builder) {
		// Negative values are invalid and skipped
		if (sample.getDoubleValue() < 0) {
			return;
		}
		
		// Reaching here means the value was zero, positive or NaN, since NaN fails the less-than
		// test.
		builder.addTopOpensPerSec(ClientMetricsParser.convertSample(sample));
	}

	final ClientMetricsParser parser;
}
