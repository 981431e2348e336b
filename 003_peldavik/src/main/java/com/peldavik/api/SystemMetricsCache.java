/*
 * Polls the metrics source once per bundle and keeps each answer for a short time in two EnumMaps,
 * one entry per bundle. getMetricNamesForMetricBundle decides which metric paths a poll asks for.
 * getSystemMetricsForBundle takes the cached or freshly polled answer from the synchronized poll
 * method and, when qualifiers are given, builds a filtered copy instead of changing the cached
 * one.
 */
package com.peldavik.api;

import com.google.common.collect.ImmutableList;
import com.peldavik.constants.TimeConstant;
import com.peldavik.proto.MetricsDataSource$PollRequest;
import com.peldavik.proto.MetricsDataSource$PollResponse;
import com.peldavik.proto.MetricsDataSource$PollResponse$Builder;
import com.peldavik.proto.MetricsDataSourceServiceClient;
import com.peldavik.proto.Metrics$MetricStream;
import com.peldavik.proto.Metrics$MetricStream$Builder;
import com.peldavik.proto.Metrics$ValueSample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Polls the registry's metrics source for the metrics of a bundle and keeps each answer for a
 * short time, so the many calls one page of the user interface makes poll once.
 */
class SystemMetricsCache {
  private static final TimeConstant CACHE_TIME = new TimeConstant("api.systemMetricsCacheTime",
      5L, TimeUnit.SECONDS);

  private final MetricsDataSourceServiceClient metricsClient;
  /**
   * Only poll reads or writes these maps, under this object's lock; a bundle's response and its
   * poll time are always written together.
   */
  private final Map<UIMetrics.MetricBundle, MetricsDataSource$PollResponse> responses =
      new EnumMap<>(UIMetrics.MetricBundle.class);
  private final Map<UIMetrics.MetricBundle, Long> pollTimes = new EnumMap<>(UIMetrics.MetricBundle.class);

  SystemMetricsCache(MetricsDataSourceServiceClient metricsClient) {
    this.metricsClient = metricsClient;
  }

  /** The metric paths polled for the bundle. */
  static List<String> getMetricNamesForMetricBundle(UIMetrics.MetricBundle bundle) {
    List<String> names = new ArrayList<>();
    // A bundle with no case here polls an empty metric list.
    switch (bundle) {
      case DASHBOARD:
        for (UIMetrics.DashboardMetric metric : UIMetrics.DashboardMetric.values()) {
          names.add(metric.getValue());
        }
        break;
      case SERVICE:
        for (UIMetrics.ServiceMetric metric : UIMetrics.ServiceMetric.values()) {
          names.add(metric.getValue());
        }
        break;
      case CLIENT_DETAILS_BY_QUALIFIER:
        names.addAll(ClientMetricsParser.getMetricNames());
        break;
      case UNFORMATTED_DEVICE:
        names.add(UIMetrics.DeviceMetricSingleCall.UNFORMATTED_DEVICES.getValue());
        break;
      default:
        break;
    }
    // The immutable copy keeps callers from changing the list that is handed to the poll request.
    return ImmutableList.copyOf(names);
  }

  /**
   * The bundle's metrics, from the cache while it is fresh. With qualifiers, only samples that
   * carry at least one of them are kept.
   */
  MetricsDataSource$PollResponse getSystemMetricsForBundle(UIMetrics.MetricBundle bundle,
      Set<String> qualifiers) {
    MetricsDataSource$PollResponse response = poll(bundle);
    if (qualifiers == null || qualifiers.isEmpty()) {
      return response;
    }
    MetricsDataSource$PollResponse$Builder filtered = MetricsDataSource$PollResponse.newBuilder();
    for (Metrics$MetricStream stream : response.getStreamList()) {
      // Each stream is kept with its name even when none of its samples match, so the filtered
      // answer has the same streams, in the same order, as the cached one.
      Metrics$MetricStream$Builder kept = Metrics$MetricStream.newBuilder().setName(stream.getName());
      for (Metrics$ValueSample sample : stream.getSampleList()) {
        // A sample is kept when its qualifiers share at least one value with the requested set,
        // e.g. sample qualifiers [a, b] with filter {b, c} is kept, [a] is dropped.
        if (!Collections.disjoint(sample.getQualifierList(), qualifiers)) {
          kept.addSample(sample);
        }
      }
      filtered.addStream(kept);
    }
    return filtered.build();
  }

  private synchronized MetricsDataSource$PollResponse poll(UIMetrics.MetricBundle bundle) {
    long now = System.currentTimeMillis();
    Long polledAt = pollTimes.get(bundle);
    // If CACHE_TIME gives 5000 ms, a bundle polled at 1000 is served from the cache up to 6000 and
    // polled again from 6001; a bundle never polled has no time and is polled at once.
    if (polledAt == null || now - polledAt > CACHE_TIME.getInMs()) {
      // The remote call runs while the lock is held, so callers for any bundle wait for it; if it
      // throws, neither map changes, the previous answer stays and the next call polls again.
      responses.put(bundle, metricsClient.poll(MetricsDataSource$PollRequest.newBuilder()
          .setSendDerivedMetrics(true).addAllMetric(getMetricNamesForMetricBundle(bundle)).build()));
      pollTimes.put(bundle, now);
    }
    return responses.get(bundle);
  }
}
