package com.peldavik.common.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Joins one histogram per storage type into a {@link BucketMap}. Every bucket gets an entry for
 * every type, so the chart series of all types line up.
 */
class MapBuilder {
   private final Map<String, Map<Long, Counters>> histograms = new LinkedHashMap<>();

   MapBuilder put(String typeName, Map<Long, Counters> histogram) {
      histograms.put(typeName, histogram);
      return this;
   }

   BucketMap build() {
      TreeMap<Long, List<FileEntry>> buckets = new TreeMap<>();
      for (Map<Long, Counters> histogram : histograms.values()) {
         for (Long bound : histogram.keySet()) {
            buckets.put(bound, new ArrayList<>());
         }
      }
      for (Map.Entry<Long, List<FileEntry>> bucket : buckets.entrySet()) {
         for (Map.Entry<String, Map<Long, Counters>> type : histograms.entrySet()) {
            bucket.getValue().add(new FileEntry(type.getKey(), type.getValue().get(bucket.getKey())));
         }
      }
      return new BucketMap(buckets);
   }
}
