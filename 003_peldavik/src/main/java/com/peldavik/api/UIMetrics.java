package com.peldavik.api;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * The metrics the management API hands to the user interface, by the path the services report
 * them under, and the bundles they are polled from the registry in.
 */
final class UIMetrics {

  private UIMetrics() {
  }

  /** Groups of metrics that are polled together and cached as one answer. */
  enum MetricBundle {
    DASHBOARD,
    SERVICE,
    CLIENT_DETAILS_BY_QUALIFIER,
    UNFORMATTED_DEVICE
  }

  enum DashboardMetric {
    DATA_DEVICE_CAPACITY("/device/total_capacity_data"),
    DATA_DEVICE_USAGE("/device/total_usage_data"),
    METADATA_DEVICE_CAPACITY("/device/total_capacity_metadata"),
    METADATA_DEVICE_USAGE("/device/total_usage_metadata");

    private final String value;

    DashboardMetric(String value) {
      this.value = value;
    }

    String getValue() {
      return value;
    }
  }

  enum ServiceMetric {
    CLUSTER_UUID("/services/service/cluster_uuid"),
    RELEASE_VERSION("/services/service/release_version");

    private final String value;

    ServiceMetric(String value) {
      this.value = value;
    }

    String getValue() {
      return value;
    }
  }

  enum DeviceMetricSingleCall {
    UNFORMATTED_DEVICES("/device/cluster_unformatted_devices");

    private final String value;

    DeviceMetricSingleCall(String value) {
      this.value = value;
    }

    String getValue() {
      return value;
    }
  }

  /** Metrics whose samples are returned one per qualifier set instead of one value. */
  static Set<String> metricsWithQualifiersValues() {
    return ImmutableSet.copyOf(ClientMetricsParser.getMetricNames());
  }
}
