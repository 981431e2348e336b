package com.peldavik.ui.webconsole.shared.monitoring.metrics;

import com.google.common.annotations.GwtIncompatible;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The value of one metric as the API hands it to the console: numbers (one sample or a time
 * series with its interval), samples with qualifiers, or texts.
 */
public class SystemMetric implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * The nested name the API uses for {@link
   * com.peldavik.ui.webconsole.shared.monitoring.metrics.QualifiersValue}.
   */
  public static class QualifiersValue
      extends com.peldavik.ui.webconsole.shared.monitoring.metrics.QualifiersValue {
    private static final long serialVersionUID = 1L;

    @Deprecated
    QualifiersValue() {
    }

    public QualifiersValue(List<String> qualifiers, double value) {
      super(qualifiers, value);
    }
  }

  private String name;
  private long intervalMs;
  public List<Double> values;
  public List<com.peldavik.ui.webconsole.shared.monitoring.metrics.QualifiersValue>
      qualifiersValues;
  public List<String> textValues;

  @Deprecated
  SystemMetric() {
  }

  private SystemMetric(String name, long intervalMs) {
    this.name = name;
    this.intervalMs = intervalMs;
  }

  public static SystemMetric createWithDoubleValues(String name, long intervalMs,
      List<Double> values) {
    SystemMetric metric = new SystemMetric(name, intervalMs);
    metric.values = new ArrayList<>(values);
    return metric;
  }

  public static SystemMetric createWithQualifiersValues(String name, long intervalMs,
      List<? extends com.peldavik.ui.webconsole.shared.monitoring.metrics.QualifiersValue>
          qualifiersValues) {
    SystemMetric metric = new SystemMetric(name, intervalMs);
    metric.qualifiersValues = new ArrayList<>(qualifiersValues);
    return metric;
  }

  public static SystemMetric createWithStringValues(String name, long intervalMs,
      List<String> textValues) {
    SystemMetric metric = new SystemMetric(name, intervalMs);
    metric.textValues = new ArrayList<>(textValues);
    return metric;
  }

  /**
   * A counter map becomes one text value "counter=count" per set field. Server side only.
   */
  @GwtIncompatible
  public static SystemMetric createWithCounterMapValues(String name, long intervalMs,
      com.google.protobuf.MessageOrBuilder counterMap) {
    List<String> texts = new ArrayList<>();
    for (Map.Entry<com.google.protobuf.Descriptors.FieldDescriptor, Object> field
        : counterMap.getAllFields().entrySet()) {
      texts.add(field.getKey().getName() + "=" + field.getValue());
    }
    return createWithStringValues(name, intervalMs, texts);
  }

  public String getName() {
    return name;
  }

  /** 0 unless the values are a time series. */
  public long getIntervalMs() {
    return intervalMs;
  }

  public List<Double> getValuesList() {
    return values;
  }

  public List<com.peldavik.ui.webconsole.shared.monitoring.metrics.QualifiersValue>
      getQualifiersValuesList() {
    return qualifiersValues;
  }

  public List<String> getTextValuesList() {
    return textValues;
  }
}
