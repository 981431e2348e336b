/*
 * Immutable description of one queryable property, built by QueryProperties and read when
 * selecting and checking properties.
 */
package com.peldavik.common.queryengine;

import com.peldavik.proto.MRCQUERYRUNNER$QueryProperty;

public class PropertyDescriptor {
  /**
   * Category number, returned unchanged by getCategory.
   */
  public final int category;
  public final PropertyType type;

  // Unit is only relevant for long values like timestamp and size
  public final PropertyUnit unit;

  public final String name;
  public final MRCQUERYRUNNER$QueryProperty protoProperty;

  /**
   * Constructor for properties without a unit; unit stays null.
   */
  public PropertyDescriptor(String name, int category, PropertyType type,
      MRCQUERYRUNNER$QueryProperty prop) {
    this.name = name;
    this.category = category;
    this.type = type;
    this.protoProperty = prop;
    this.unit = null;
  }

  public PropertyDescriptor(String name, int category, PropertyType type,
      PropertyUnit unit, MRCQUERYRUNNER$QueryProperty prop) {
    this.name = name;
    this.category = category;
    this.type = type;
    this.protoProperty = prop;
    this.unit = unit;
  }
}
