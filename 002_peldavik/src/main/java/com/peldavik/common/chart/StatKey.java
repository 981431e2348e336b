package com.peldavik.common.chart;

/**
 * Index into the counters of a file statistics entry.
 */
public enum StatKey {
   FILE_COUNT,
   LOGICAL_BYTES,
   PHYSICAL_BYTES;

   public static final int COUNT = values().length;
}
