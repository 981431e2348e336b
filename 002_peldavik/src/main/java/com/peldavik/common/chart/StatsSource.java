package com.peldavik.common.chart;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Statistics of a volume scan as the reports read them: entries keyed by their histogram buckets,
 * each holding a fixed number of counters.
 */
public interface StatsSource {
   /** Sums the counters of every entry the filter accepts (all entries for a null filter). */
   Counters collect(Predicate<StatsEntry> filter);

   /** The entries that have the field set and pass the filter (a null filter passes all). */
   StatsSource select(int field, Predicate<StatsEntry> filter);

   /** Sums the counters per value of the field, in ascending order of the value. */
   Map<Long, Counters> groupBy(int field);

   /** Adds an empty bucket for every bound the histogram does not hold yet. */
   void applyBounds(Map<Long, Counters> histogram, int field, long[] bounds);

   /** The key of the per-volume totals: no field set. */
   CounterKey volumeKey();

   /** The entry of the key; an entry of zeros if nothing was counted under it. */
   StatsEntry load(CounterKey key);
}
