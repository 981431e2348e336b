/*
 * Sparse counter table for a volume scan. Entries are keyed by CounterKey, created on first use by
 * getEntry, and kept in insertion order. collect and groupBy sum entries into new key-less
 * Counters whose values hold the totals. select builds a new table that shares the entry objects
 * of this one.
 */
package com.peldavik.common.chart;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * Counters of a volume scan: one entry of valueCount counters per distinct key of keyFields
 * fields. {@link #values} holds the sums when this is the result of collect or groupBy.
 */
public class Counters implements StatsSource {
   private final int keyFields;
   public final long[] values;
   private final Map<CounterKey, CounterEntry> entries = new LinkedHashMap<>();

   public Counters(int keyFields, int valueCount) {
      this.keyFields = keyFields;
      this.values = new long[valueCount];
   }

   public long get(int index) {
      return values[index];
   }

   public CounterKey newKey() {
      return new CounterKey(keyFields);
   }

   /** The entry of the key, created with zero counters on first use. */
   public CounterEntry getEntry(CounterKey key) {
      // A new entry starts with zero counters and values.length slots, so every entry is as wide
      // as the totals array.
      return entries.computeIfAbsent(key, k -> new CounterEntry(k, values.length));
   }

   private void add(long[] counts) {
      for (int i = 0; i < values.length; i++) {
         values[i] += counts[i];
      }
   }

   @Override
   public Counters collect(Predicate<StatsEntry> filter) {
      // Uses zero key fields because the result only holds totals in values, not entries. A null
      // filter takes every entry.
      Counters sum = new Counters(0, values.length);
      for (CounterEntry entry : entries.values()) {
         if (filter == null || filter.test(entry)) {
            sum.add(entry.counts);
         }
      }
      return sum;
   }

   @Override
   public StatsSource select(int field, Predicate<StatsEntry> filter) {
      Counters selected = new Counters(keyFields, values.length);
      for (CounterEntry entry : entries.values()) {
         // Drops entries whose key lacks the field. Kept entries are the same objects, so later
         // increments show in both tables, while the selected table's values stay zero.
         if (entry.getKey().isSet(field) && (filter == null || filter.test(entry))) {
            selected.entries.put(entry.getKey(), entry);
         }
      }
      return selected;
   }

   @Override
   public Map<Long, Counters> groupBy(int field) {
      // A TreeMap, so groups come out in ascending field value. For example, entries with field
      // values 3, 10 and 3 give two groups, and group 3 sums two entries.
      Map<Long, Counters> groups = new TreeMap<>();
      for (CounterEntry entry : entries.values()) {
         if (entry.getKey().isSet(field)) {
            groups.computeIfAbsent(entry.getKey().get(field), k -> new Counters(0, values.length))
                  .add(entry.counts);
         }
      }
      return groups;
   }

   @Override
   public void applyBounds(Map<Long, Counters> histogram, int field, long[] bounds) {
      // Adds an empty group for each bound that has none, so every bucket shows. Existing groups
      // are left untouched, and the field argument is not used.
      for (long bound : bounds) {
         histogram.putIfAbsent(bound, new Counters(0, values.length));
      }
   }

   @Override
   public CounterKey volumeKey() {
      return newKey();
   }

   @Override
   public StatsEntry load(CounterKey key) {
      CounterEntry entry = entries.get(key);
      // An unknown key gets a zero entry that is not stored, so load never changes the table.
      return entry != null ? entry : new CounterEntry(key, values.length);
   }
}
