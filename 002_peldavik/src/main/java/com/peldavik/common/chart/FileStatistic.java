/*
 * Names the slots of the per-file counter array that the reports read; each constant stores its
 * own array index.
 */
package com.peldavik.common.chart;

/**
 * Index into the array of additional file statistics.
 */
public enum FileStatistic {
   FILES_WITH_ACLS(0),
   ENCRYPTED_FILES(1),
   FILES_WITH_RETENTION_LOCK_IMMUTABLE(2),
   FILES_WITH_RETENTION_LOCK_RETAIN_UNTIL_EFFECTIVE(3),
   FILES_WITH_RETENTION_LOCK_RETAIN_UNTIL_EXPIRED(4),
   FILES_WITH_RETENTION_LOCK_RETAIN_UNTIL_NOT_SET(5),
   FILES_WITH_RETENTION_LOCK_DELETE_AFTER(6);

   /**
    * COUNT is seven, the number of constants, and matches the counter array length only while the
    * indices stay 0 through COUNT-1 in declaration order.
    */
   public static final int COUNT = values().length;
   private final int value;
   FileStatistic(int value) {
      this.value = value;
   }
   
   public int getValue() {
      return this.value;
   }
}
