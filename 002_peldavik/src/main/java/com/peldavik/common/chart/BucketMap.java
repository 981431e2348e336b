package com.peldavik.common.chart;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Histogram split by storage type: per bucket bound, one entry for each type, in the order the
 * types were added.
 */
public class BucketMap {
   private final TreeMap<Long, List<FileEntry>> buckets;

   BucketMap(TreeMap<Long, List<FileEntry>> buckets) {
      this.buckets = buckets;
   }

   public int size() {
      return buckets.size();
   }

   public Set<Map.Entry<Long, List<FileEntry>>> entries() {
      return buckets.entrySet();
   }

   /** The type name the entries of a storage type carry. */
   public static String keyOf(StorageType type) {
      return type == StorageType.EMPTY_FILE ? "Empty files" : type.name();
   }

   /** The storage type of a type name, null if it names none. */
   public static StorageType typeOf(String typeName) {
      for (StorageType type : StorageType.values()) {
         if (keyOf(type).equals(typeName)) {
            return type;
         }
      }
      return null;
   }
}
