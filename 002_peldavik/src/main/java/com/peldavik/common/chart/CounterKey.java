package com.peldavik.common.chart;

import java.util.Arrays;

/**
 * The bucket of each histogram field of an entry; a field that was never set is left out of
 * groupings over it.
 */
public class CounterKey {
   private final long[] fields;
   private long setFields;

   CounterKey(int fieldCount) {
      fields = new long[fieldCount];
   }

   public void set(int field, long value) {
      fields[field] = value;
      setFields |= 1L << field;
   }

   public long get(int field) {
      return fields[field];
   }

   public boolean isSet(int field) {
      return field < fields.length && (setFields & (1L << field)) != 0;
   }

   /** A key with only the field set, as this key has it. */
   CounterKey only(int field) {
      CounterKey key = new CounterKey(fields.length);
      if (isSet(field)) {
         key.set(field, fields[field]);
      }
      return key;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof CounterKey && setFields == ((CounterKey) o).setFields
            && Arrays.equals(fields, ((CounterKey) o).fields);
   }

   @Override
   public int hashCode() {
      return Arrays.hashCode(fields) * 31 + Long.hashCode(setFields);
   }
}
