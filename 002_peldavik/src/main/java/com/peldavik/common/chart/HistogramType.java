/*
 * Numbers the histogram kinds (size, four timestamps, redundancy and placement) with indices 0 to
 * 6; COUNT is seven.
 */
package com.peldavik.common.chart;

public enum HistogramType {
   SIZE_BYTES(0), 
   CRTIME_DAYS(1), 
   MTIME_DAYS(2), 
   ATIME_DAYS(3), 
   CTIME_DAYS(4),
   /** Not a time but another kind of histogram. */
   REDUNDANCY_METHOD(5),
   PLACEMENT(6);
   
   public static final int COUNT = values().length;
   private final int value;
   HistogramType(int value) {
      this.value = value;
   }
   
   public int getValue() {
      return this.value;
   }
}
