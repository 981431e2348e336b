package com.peldavik.common.chart;

/**
 * The counters of one key of {@link Counters}, added to in place.
 */
public class CounterEntry extends StatsEntry {
   public final long[] counts;

   CounterEntry(CounterKey key, int valueCount) {
      this(key, new long[valueCount]);
   }

   private CounterEntry(CounterKey key, long[] counts) {
      super(key, counts);
      this.counts = counts;
   }
}
