/*
 * Renders a plain-text summary of volume file statistics from fields inherited from
 * FileStatsReport. It writes totals, the per-file counters and retention-lock counts, custom xattr
 * keys, the small recently accessed files summary, and then the size and age histograms. The
 * per-file counters come from the array the source returns for its own volume key, indexed by
 * FileStatistic. Each histogram is written in its map's iteration order, one line per bucket, with
 * the key printed as an upper bound after "<=".
 */
package com.peldavik.common.chart;

import com.google.protobuf.ByteString;
import com.peldavik.util.SizeFormatter;

import java.util.Collection;
import java.util.Map;

public class TextVolumeReport extends FileStatsReport {
   /**
    * The first two parameters are not read, and the header text is fixed. The inherited totals,
    * summary and histogram maps are read directly, so they must be populated before this is
    * called.
    */
   public String generateReport(int ignoredVolumesAnalyzed, String ignoredTitle,
           StatsSource source, Collection<ByteString> customXattr) {
      StringBuilder out = new StringBuilder();

      out.append("Total files: " + totalFiles + "\n");
      out.append("Total bytes: " + SizeFormatter.formatBinary(totalBytes) + "\n");

      // The loaded array must hold at least FileStatistic.COUNT entries, because every counter is
      // read by its enum index; a shorter array throws ArrayIndexOutOfBoundsException.
      long [] customStats = source.load(source.volumeKey()).stats;
      long files_retention_lock_retain_until_expired =
              customStats[FileStatistic.FILES_WITH_RETENTION_LOCK_RETAIN_UNTIL_EXPIRED.getValue()];
      long files_retention_lock_retain_until_effective =
              customStats[FileStatistic.FILES_WITH_RETENTION_LOCK_RETAIN_UNTIL_EFFECTIVE.getValue()];
      long files_retention_lock_retain_until_not_set =
              customStats[FileStatistic.FILES_WITH_RETENTION_LOCK_RETAIN_UNTIL_NOT_SET.getValue()];
      long files_retention_lock_immutable =
              customStats[FileStatistic.FILES_WITH_RETENTION_LOCK_IMMUTABLE.getValue()];    
      long files_retention_lock_delete_after =
              customStats[FileStatistic.FILES_WITH_RETENTION_LOCK_DELETE_AFTER.getValue()];
      
      out.append("Files with ACL: " + customStats[FileStatistic.FILES_WITH_ACLS.getValue()] + "\n");
      out.append("Encrypted files: " + customStats[FileStatistic.ENCRYPTED_FILES.getValue()] + "\n");
      
      // All five retention lines are printed together as soon as any one counter is positive, so a
      // zero count still gets its line. Only when all five are zero does the single summary line
      // replace them.
      if (files_retention_lock_retain_until_effective > 0 ||
          files_retention_lock_retain_until_expired > 0 ||
          files_retention_lock_retain_until_not_set > 0 ||
          files_retention_lock_immutable > 0 || 
          files_retention_lock_delete_after > 0) {
         out.append("<li>Files with an active retain-until retention lock: " + files_retention_lock_retain_until_effective +
                    " (can not be modified or deleted until expiration)</li>\n");
         out.append("<li>Files with an expired retain-until retention lock: " + files_retention_lock_retain_until_expired +
                    " (can be modified or deleted)</li>\n");
         out.append("<li>Files with unlimited immutability retention lock: " + files_retention_lock_immutable +
                    " (can not be modified or deleted)</li>\n");
         out.append("<li>Files with an uninitialized retain-until retention lock: " + files_retention_lock_retain_until_not_set +
                    " (can be modified or deleted until peldavik.retention_timestamp is set)</li>\n");
         out.append("<li>Files with a delete-after retention lock: " + files_retention_lock_delete_after +
                    " (will be deleted after they expire)</li>\n");
      } else {
         out.append("<li>No files with a retention lock</li>\n");
      }

      out.append("Custom xattrs:\n");
      for (ByteString xattrKey : customXattr) {
         out.append("  " + xattrKey.toStringUtf8() + "\n");
      }
      // This check runs after the loop, which wrote nothing for an empty collection. The header is
      // therefore followed either by one indented line per key or by a single "none".
      if (customXattr.isEmpty()) {
         out.append("  none\n");
      }

      // Summary index 0 is the file count and index 1 the byte total. The formatter's decimal flag
      // is true only when DEFAULT_UNIT is BYTES_DECIMAL.
      out.append("Files < 8MB with atime in last 7d: " + this.summary.get(0)
              + " ("  + SizeFormatter.formatBytes(this.summary.get(1), DEFAULT_UNIT == UnitType.BYTES_DECIMAL) + ")\n");
      out.append("Size histogram:\n");
      appendSizeHistogram(this.sizeMap, out);
      out.append("crtime histogram:\n");
      appendAgeHistogram(this.crtimeMap, out);
      out.append("atime histogram:\n");
      appendAgeHistogram(this.atimeMap, out);
      out.append("mtime histogram:\n");
      appendAgeHistogram(this.mtimeMap, out);
      return out.toString();
   }

   /**
    * Writes one line per bucket, with the "<= bound" label right-aligned in 15 characters,
    * followed by the file count from Counters index 0 and the formatted bytes from index 1.
    */
   private static void appendSizeHistogram(Map<Long, Counters> histogram,
         StringBuilder output) {
      for (Map.Entry<Long, Counters> l : histogram.entrySet()) {
         output.append(String.format("%15s %d files (%s)\n",
               "<= " + SizeFormatter.formatBytes(l.getKey(), DEFAULT_UNIT == UnitType.BYTES_DECIMAL),
               l.getValue().get(0),
               SizeFormatter.formatBytes(l.getValue().get(1), DEFAULT_UNIT == UnitType.BYTES_DECIMAL)));
      }
   }

   private static void appendAgeHistogram(Map<Long, Counters> histogram,
         StringBuilder output) {
      long last = 0;
      for (Map.Entry<Long, Counters> l : histogram.entrySet()) {
         // The per-day average divides the bucket's bytes by its width in days, which is the gap
         // from the previous key, starting from 0. For example, keys 7 then 30 with 2300 bytes in
         // the second bucket give 2300 / 23 = 100 per day. Keys must rise strictly in iteration
         // order, since a repeated key makes the width zero and throws ArithmeticException.
         long avg = l.getValue().get(1) / (l.getKey() - last);
         last = l.getKey();
         output.append(String.format("%8s days %d files (%s, around %s per day)\n",
                 "<= " + l.getKey(),
                 l.getValue().get(0), SizeFormatter.formatBytes(l.getValue().get(1), DEFAULT_UNIT == UnitType.BYTES_DECIMAL),
                 SizeFormatter.formatBytes(avg, DEFAULT_UNIT == UnitType.BYTES_DECIMAL)));
      }
   }

   private static void appendRedundancyHistogram(Map<Long, Counters> histogram,
         StringBuilder output) {
      for (Map.Entry<Long, Counters> l : histogram.entrySet()) {
         // Each key is a RedundancyMethod ordinal, and the constant's name becomes the row label;
         // a key outside the enum's range throws ArrayIndexOutOfBoundsException.
         String method = RedundancyMethod.values()[l.getKey().intValue()].toString();
         output.append(String.format("%15s %d files (%s)\n",
              method,
               l.getValue().get(0), SizeFormatter.formatBytes(l.getValue().get(1), DEFAULT_UNIT == UnitType.BYTES_DECIMAL)));
      }
   }

   /**
    * Writes three rows over the same iteration order: bucket keys, file counts in thousands and
    * bytes in units of 10^9. Every value is followed by a comma, so each row ends with ",\n".
    */
   private static void appendCsvHistogram(Map<Long, Counters> histogram,
         StringBuilder output) {
      for (Map.Entry<Long, Counters> l : histogram.entrySet()) {
         output.append(l.getKey());
         output.append(",");
      }
      output.append("\n");

      for (Map.Entry<Long, Counters> l : histogram.entrySet()) {
         // Integer division truncates the count, so 2500 files prints 2 and a bucket under 1000
         // files prints 0.
         output.append(l.getValue().get(0) / 1000L);
         output.append(",");
      }
      output.append("\n");

      for (Map.Entry<Long, Counters> l : histogram.entrySet()) {
         // Integer division truncates here too, so 1,999,999,999 bytes prints 1.
         output.append(l.getValue().get(1) / 1000000000L);
         output.append(",");
      }
      output.append("\n");
   }

}
