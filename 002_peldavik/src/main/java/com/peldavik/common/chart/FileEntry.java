package com.peldavik.common.chart;

/**
 * The counters of one storage type in one histogram bucket; null if the type has none there.
 */
public class FileEntry {
   private final String typeName;
   private final Counters counters;

   FileEntry(String typeName, Counters counters) {
      this.typeName = typeName;
      this.counters = counters;
   }

   public String getTypeName() {
      return typeName;
   }

   public Counters getCounters() {
      return counters;
   }
}
