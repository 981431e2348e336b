package com.peldavik.common.chart;

/**
 * Unit of chart axis values and bucket bounds.
 */
public enum UnitType {
   NONE,
   COUNT,
   AGE_DAYS,
   BYTES_DECIMAL,
   BYTES_BINARY
}
