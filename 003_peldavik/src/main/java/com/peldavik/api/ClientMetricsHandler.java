package com.peldavik.api;

import com.peldavik.proto.MGMTAPI$Client$Builder;
import com.peldavik.proto.Metrics$ValueSample;

/**
 * Copies one client metric sample into the builder of the client it belongs to.
 */
interface ClientMetricsHandler {
  void handle(Metrics$ValueSample sample, MGMTAPI$Client$Builder builder);
}
