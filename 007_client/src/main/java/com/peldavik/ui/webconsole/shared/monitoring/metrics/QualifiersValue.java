/*
 * Serializable pair of a qualifier list and one double value, read only through getters.
 */
package com.peldavik.ui.webconsole.shared.monitoring.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One sample value with the qualifiers it was reported under, e.g. ["volume-uuid=v1"] and 12.0.
 */
public class QualifiersValue implements Serializable {
  private static final long serialVersionUID = 1L;

  private List<String> qualifiers;
  private double value;

  @Deprecated
  QualifiersValue() {
  }

  public QualifiersValue(List<String> qualifiers, double value) {
    // The list is copied so the caller's later changes do not reach this object; null stays null
    // rather than becoming an empty list.
    this.qualifiers = qualifiers == null ? null : new ArrayList<>(qualifiers);
    this.value = value;
  }

  public List<String> getQualifiers() {
    return qualifiers;
  }

  public double getValue() {
    return value;
  }
}
