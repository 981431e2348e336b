package com.peldavik.common.chart;

/**
 * Ascending upper bounds of the histogram buckets. A value above the last bound goes into the
 * Long.MAX_VALUE bucket.
 */
public final class Bounds {
   /**
    * File sizes in bytes, in the reports' decimal units: empty, 10 kB, 100 kB, 1 MB, 8 MiB (the
    * small-file limit of FileStatsReport.SPLIT_SIZE_BYTES), 100 MB, 1 GB, 10 GB, 100 GB, 1 TB.
    */
   public static final long[] SIZE = {0L, 10_000L, 100_000L, 1_000_000L, 8L << 20, 100_000_000L,
         1_000_000_000L, 10_000_000_000L, 100_000_000_000L, 1_000_000_000_000L};
   /** Days since creation. */
   public static final long[] CRTIME = {7, 30, 90, 180, 365, 730, 1095, 1825, 3650};
   /** Days since last access or modification. */
   public static final long[] AGE = {1, 7, 30, 90, 180, 365, 730, 1825, 3650};

   public static final long[] SIZE_BYTES = SIZE;
   public static final long[] CREATION_DAYS = CRTIME;
   public static final long[] MODIFICATION_DAYS = AGE;

   private Bounds() {
   }
}
