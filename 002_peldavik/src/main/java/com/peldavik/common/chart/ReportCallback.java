package com.peldavik.common.chart;

import java.util.function.Predicate;

/**
 * Takes the entries of the report's summary line: files on HDD of at most
 * {@link FileStatsReport#SPLIT_SIZE_BYTES} that were accessed within the last 7 days.
 */
class ReportCallback implements Predicate<StatsEntry> {
   private static final long RECENT_ACCESS_DAYS = 7;

   final FileStatsReport report;

   ReportCallback(FileStatsReport report) {
      this.report = report;
   }

   @Override
   public boolean test(StatsEntry entry) {
      CounterKey key = entry.getKey();
      return new TypeFilter(StorageType.HDD).test(entry)
            && key.get(HistogramType.SIZE_BYTES.getValue()) <= FileStatsReport.SPLIT_SIZE_BYTES
            && key.get(HistogramType.ATIME_DAYS.getValue()) <= RECENT_ACCESS_DAYS;
   }
}
