package com.peldavik.common;

/** The formats MetricsExporter writes. */
public enum MetricsFormat {
    /** Prometheus text exposition format 0.0.4. */
    PROMETHEUS_TEXT,
    /** Length-delimited io.prometheus.client.MetricFamily messages. */
    PROTOBUF,
    /** io.prometheus.client.MetricFamily messages in protobuf text format. */
    PROTOBUF_TEXT
}
