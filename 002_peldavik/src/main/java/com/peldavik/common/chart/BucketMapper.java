/*
 * Narrows each StatsEntry to the bucket at one fixed index by delegating to the entry's select
 * method, so it can be used wherever a Function over entries is expected.
 */
package com.peldavik.common.chart;

import java.util.function.Function;

class BucketMapper implements Function<StatsEntry, StatsEntry> {

   final int index;
   final StatsSource owner;

   BucketMapper(StatsSource owner, int index) {
      this.owner = owner;
      this.index = index;
   }

   @Override
   public StatsEntry apply(StatsEntry input) {
      return input.select(index);
   }
}
