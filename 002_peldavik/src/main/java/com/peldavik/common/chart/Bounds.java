package com.peldavik.common.chart;

/**
 * Ascending upper bounds of the histogram buckets. A value above the last bound goes into the
 * Long.MAX_VALUE bucket.
 */
public final class Bounds {
   /** File sizes in bytes: empty, 4 KiB, 64 KiB, 1 MiB, 8 MiB, 64 MiB, 1 GiB, 16 GiB, 256 GiB, 1 TiB. */
   public static final long[] SIZE = {0L, 4L << 10, 64L << 10, 1L << 20, 8L << 20, 64L << 20,
         1L << 30, 16L << 30, 256L << 30, 1L << 40};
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
