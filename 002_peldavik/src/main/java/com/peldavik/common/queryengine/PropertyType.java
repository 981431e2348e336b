/*
 * Value kinds of properties; MIN, MAX, SUM and AVG need LONG.
 */
package com.peldavik.common.queryengine;

public enum PropertyType {
  STRING,
  BYTE_STRING,
  LONG,
  BOOLEAN,
  LONG_LIST,
  STRING_LIST,
}
