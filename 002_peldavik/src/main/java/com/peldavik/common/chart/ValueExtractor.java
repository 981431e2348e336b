package com.peldavik.common.chart;

import java.util.function.Predicate;

/**
 * Takes every entry, so collecting with it gives the volume totals.
 */
class ValueExtractor implements Predicate<StatsEntry> {
   final FileStatsReport report;

   ValueExtractor(FileStatsReport report) {
      this.report = report;
   }

   @Override
   public boolean test(StatsEntry entry) {
      return true;
   }
}
