package com.peldavik.common.chart;

/**
 * One entry of a {@link StatsSource}: its key and its counters.
 */
public class StatsEntry {
   private final CounterKey key;
   public final long[] stats;

   StatsEntry(CounterKey key, long[] stats) {
      this.key = key;
      this.stats = stats;
   }

   public CounterKey getKey() {
      return key;
   }

   /** The same counters under a key that holds only the given field. */
   public StatsEntry select(int field) {
      return new StatsEntry(key.only(field), stats);
   }
}
