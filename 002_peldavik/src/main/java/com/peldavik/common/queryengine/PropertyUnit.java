/*
 * Unit tags given only to some LONG properties in QueryProperties.
 */
package com.peldavik.common.queryengine;

public enum PropertyUnit {
  AGE,
  TIME,
  SIZE,
}
