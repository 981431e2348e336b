/*
 * Carries one metric result tagged with a qualifier key and value, built through the nested
 * Builder. generateResponseId turns the same three parts, given as strings, into a single id
 * string.
 */
package com.peldavik.ui.webconsole.shared.monitoring.metrics;

import com.google.common.base.Strings;

import java.io.Serializable;

public class SystemMetricResponse implements Serializable {
  private static final long serialVersionUID = 1L;

  private SystemMetric metric;
  private String qualifierValue;
  private String qualifierKey;

  public static class Builder {
    private SystemMetric metric;
    private String qualifierValue;
    private String qualifierKey;

    public Builder metric(SystemMetric metric) {
      this.metric = metric;
      return this;
    }
    public Builder qualifierValue(String qualifierValue) {
      this.qualifierValue = qualifierValue;
      return this;
    }
    public Builder qualifierKey(String qualifierKey) {
      this.qualifierKey = qualifierKey;
      return this;
    }
    public SystemMetricResponse build() {
      return new SystemMetricResponse(this);
    }
  }

  /**
   * Public no-argument constructor that leaves all three fields null; populated instances come
   * from Builder.
   */
  @Deprecated
  public SystemMetricResponse() {
  }

  private SystemMetricResponse(Builder builder) {
    this.metric = builder.metric;
    this.qualifierValue = builder.qualifierValue;
    this.qualifierKey = builder.qualifierKey;
  }

  public SystemMetric getMetric() {
    return metric;
  }

  public String getQualifierValue() {
    return qualifierValue;
  }

  public String getQualifierKey() {
    return qualifierKey;
  }

  /**
   * Null parts become empty strings. So ("m", "host", "a") gives "m:host=a", and three nulls give
   * ":=".
   */
  public static String generateResponseId(String metric, String qualifierKey, String qualifierValue) {
    return Strings.nullToEmpty(metric) + ":" + Strings.nullToEmpty(qualifierKey) + "="
        + Strings.nullToEmpty(qualifierValue);
  }

}
