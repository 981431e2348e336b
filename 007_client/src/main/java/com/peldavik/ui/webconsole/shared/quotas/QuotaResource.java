/*
 * Serializable pair of a resource type and a boxed value. Quota uses it for both limits and
 * current usage, and finds entries by comparing their type.
 */
package com.peldavik.ui.webconsole.shared.quotas;

import java.io.Serializable;

/**
 * A limit (or usage) of one resource type.
 */
public class QuotaResource implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum Type {
    FILE_COUNT,
    HDD_ALLOCATED_DISK_SPACE,
    HDD_PHYSICAL_DISK_SPACE,
    LOGICAL_DISK_SPACE,
    PHYSICAL_DISK_SPACE,
    SSD_ALLOCATED_DISK_SPACE,
    SSD_PHYSICAL_DISK_SPACE,
    VOLUME_COUNT
  }

  private Type type;
  private Double value;

  @Deprecated
  QuotaResource() {
  }

  /**
   * The value is boxed, so null may be stored and getValue can then return null.
   */
  public QuotaResource(Type type, Double value) {
    this.type = type;
    this.value = value;
  }

  public Type getType() {
    return type;
  }

  public Double getValue() {
    return value;
  }
}
