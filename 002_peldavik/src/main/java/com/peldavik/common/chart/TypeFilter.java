package com.peldavik.common.chart;

import java.util.function.Predicate;

/**
 * Accepts the entries of files stored on one storage type.
 */
class TypeFilter implements Predicate<StatsEntry> {
   private final StorageType type;

   TypeFilter(StorageType type) {
      this.type = type;
   }

   @Override
   public boolean test(StatsEntry entry) {
      return entry.getKey().isSet(HistogramType.PLACEMENT.getValue())
            && entry.getKey().get(HistogramType.PLACEMENT.getValue()) == type.ordinal();
   }
}
