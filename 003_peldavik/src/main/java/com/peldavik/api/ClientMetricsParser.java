/*
 * Collects client top-N metric samples into one Client message per client uuid. parseMetrics may
 * be called for several streams: it picks a handler by stream name and hands each sample that
 * carries a client qualifier to the builder of that client, creating it on first sight. getClients
 * then builds a message from each builder, in the order the clients were first met.
 */
package com.peldavik.api;

import com.peldavik.proto.MGMTAPI$Client;
import com.peldavik.proto.MGMTAPI$Client$Builder;
import com.peldavik.proto.MGMTAPI$Client$TopEntry;
import com.peldavik.proto.Metrics$MetricStream;
import com.peldavik.proto.Metrics$ValueSample;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the top-N client metric streams into one Client message per client, keyed by the
 * sample's "client-uuid=" qualifier.
 */
class ClientMetricsParser {
  static final String CLIENT_QUALIFIER_PREFIX = "client-uuid=";

  /**
   * Builders for each client uuid, in insertion order; they stay here across parseMetrics calls,
   * so later streams add to the same clients.
   */
  private final Map<String, MGMTAPI$Client$Builder> builders = new LinkedHashMap<>();

  /** The streams parseMetrics understands. */
  static List<String> getMetricNames() {
    // These names must match the cases of handlerFor, or the polled streams reach parseMetrics and
    // are skipped there.
    return Arrays.asList("/client/top_iops", "/client/top_throughput", "/client/top_opens",
        "/client/top_stats", "/client/top_creates", "/client/top_deletes", "/client/top_readdir");
  }

  /** A sample as a top entry with its qualifiers and value. */
  static MGMTAPI$Client$TopEntry convertSample(Metrics$ValueSample sample) {
    // All qualifiers are copied, including the client and volume qualifiers.
    return MGMTAPI$Client$TopEntry.newBuilder().addAllQualifier(sample.getQualifierList())
        .setValue(sample.getDoubleValue()).build();
  }

  void parseMetrics(Metrics$MetricStream stream) {
    ClientMetricsHandler handler = handlerFor(stream.getName());
    // A stream with an unknown name is ignored whole, and no client builder is created for it.
    if (handler == null) {
      return;
    }
    for (Metrics$ValueSample sample : stream.getSampleList()) {
      String client = clientOf(sample);
      // A sample without a client qualifier is dropped and creates no builder.
      if (client != null) {
        handler.handle(sample, builders.computeIfAbsent(client, c -> MGMTAPI$Client.newBuilder()));
      }
    }
  }

  private ClientMetricsHandler handlerFor(String streamName) {
    switch (streamName) {
      case "/client/top_iops":
        // A new handler is made for each stream, with this parser passed to it.
        return new TopIopsHandler(this);
      case "/client/top_throughput":
        return new TopThroughputHandler(this);
      case "/client/top_opens":
        return new TopOpensHandler(this);
      case "/client/top_stats":
        return new TopStatsHandler(this);
      case "/client/top_creates":
        return new TopCreatesHandler(this);
      case "/client/top_deletes":
        return new TopDeletesHandler(this);
      case "/client/top_readdir":
        return new TopReaddirsHandler(this);
      default:
        return null;
    }
  }

  /** The client uuid of the sample, null without one. */
  static String clientOf(Metrics$ValueSample sample) {
    for (String qualifier : sample.getQualifierList()) {
      if (qualifier.startsWith(CLIENT_QUALIFIER_PREFIX)) {
        return qualifier.substring(CLIENT_QUALIFIER_PREFIX.length());
      }
    }
    return null;
  }

  /** The clients seen so far with their top entries. */
  Map<String, MGMTAPI$Client> getClients() {
    Map<String, MGMTAPI$Client> clients = new LinkedHashMap<>();
    // Building does not clear the builders, so getClients can be called again after more streams
    // are parsed.
    builders.forEach((client, builder) -> clients.put(client, builder.build()));
    return clients;
  }
}
