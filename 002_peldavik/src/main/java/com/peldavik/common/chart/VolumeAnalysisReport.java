/*
 * Builds one HTML page that summarizes the analyzed volumes, using HtmlBuilder calls and
 * ChartRenderer sections. The page opens with the generation time and a table of totals, per-file
 * counters, retention-lock counts, custom xattr keys and a small-file count. It continues with a
 * redundancy table, adding a warning when unreplicated files exist, and ends with bar charts by
 * size and by access, modification and creation age. Data comes from the inherited FileStatsReport
 * fields and from the stats array the source returns for its volume key. Every builder call
 * appends to the same StringBuilder, so the order of the open and close calls decides the nesting
 * of the markup.
 */
package com.peldavik.common.chart;

import com.google.protobuf.ByteString;
import com.peldavik.util.SizeFormatter;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Map;

/**
 * Builds the volume analysis report as a single html document with charts.
 */
public class VolumeAnalysisReport extends FileStatsReport {
   public String generateReport(
          int volumesAnalyzed,  String volumeName,
          StatsSource source, Collection<ByteString> customXattr) {
      StringBuilder sb = new StringBuilder();
      // Exactly one analyzed volume produces a title naming it, with the name HTML-escaped. Any
      // other count, including 0, uses the generic title, and the name is then not read.
      final String title = (volumesAnalyzed == 1) ?
              "Report on Volume " + escapeHtml(volumeName) : "Volume Analysis Report";

      HtmlBuilder.beginDocument(sb);
      HtmlBuilder.writeTitle(sb, title);
      HtmlBuilder.beginBody(sb);

      HtmlBuilder.openDiv(sb, "class=\"container-fluid\"");
      // This flex div is closed immediately, leaving an empty element at the top of the container.
      HtmlBuilder.openDiv(sb, "class=\"d-flex flex-wrap justify-content-left py-0 mb-0\"");
      HtmlBuilder.closeDiv(sb);


      HtmlBuilder.openSection(sb);
      HtmlBuilder.openDiv(sb, "class=\"report-content\"");

      HtmlBuilder.writeHeading(sb,title);

      HtmlBuilder.openDiv(sb, null);
      // Uses the host's default time zone and prints ISO local date-time with no offset, so
      // readers see the analyzing host's wall-clock time without a zone label.
      LocalDateTime now = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneId.systemDefault()).toLocalDateTime();
      sb.append("This report was generated on " +
              now.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + ".");
      sb.append(" All relative times in this report are relative to this point in time.");
      HtmlBuilder.closeDiv(sb);

      HtmlBuilder.openDiv(sb, null);
      HtmlBuilder.openTable(sb, "class=\"report-table\"");
      HtmlBuilder.writeRow(sb, "Volumes analyzed", String.valueOf(volumesAnalyzed));
      HtmlBuilder.writeRow(sb, "Total files", String.valueOf(this.totalFiles));
      HtmlBuilder.writeRow(sb, "Total bytes", SizeFormatter.formatBytes(this.totalBytes, DEFAULT_UNIT == UnitType.BYTES_DECIMAL));
      // The array must hold at least FileStatistic.COUNT entries, because each counter is read by
      // its FileStatistic index.
      long[] customFileStats = source.load(source.volumeKey()).stats;
      HtmlBuilder.writeRow(sb, "Files with ACL", String.valueOf(customFileStats[FileStatistic.FILES_WITH_ACLS.getValue()]));
      HtmlBuilder.writeRow(sb, "Encrypted files", String.valueOf(customFileStats[FileStatistic.ENCRYPTED_FILES.getValue()]));

      long retentionLockSignedRetainUntilExpired = customFileStats[FileStatistic.FILES_WITH_RETENTION_LOCK_RETAIN_UNTIL_EXPIRED.getValue()];
      long retentionLockRetainUntilEffective = customFileStats[FileStatistic.FILES_WITH_RETENTION_LOCK_RETAIN_UNTIL_EFFECTIVE.getValue()];
      long retentionLockRetainUntilNotSet = customFileStats[FileStatistic.FILES_WITH_RETENTION_LOCK_RETAIN_UNTIL_NOT_SET.getValue()];
      long retentionLockImmutable = customFileStats[FileStatistic.FILES_WITH_RETENTION_LOCK_IMMUTABLE.getValue()];
      long retentionLockDeleteAfter = customFileStats[FileStatistic.FILES_WITH_RETENTION_LOCK_DELETE_AFTER.getValue()];
      // The five retention rows appear together once any one counter is positive, so a zero count
      // still gets its own row. If all five are zero, a single row reading "0" replaces them.
      if (retentionLockRetainUntilEffective > 0 ||
          retentionLockSignedRetainUntilExpired > 0 ||
          retentionLockRetainUntilNotSet > 0 ||
          retentionLockImmutable > 0 || 
          retentionLockDeleteAfter > 0) {
         HtmlBuilder.writeRow(sb, "Files with an active retain-until retention lock", retentionLockRetainUntilEffective + " (can not be modified or deleted until expiration)");
         HtmlBuilder.writeRow(sb, "Files with an expired retain-until retention lock", retentionLockSignedRetainUntilExpired + " (can be modified or deleted)");
         HtmlBuilder.writeRow(sb, "Files with unlimited immutability retention lock", retentionLockImmutable + " (can not be modified or deleted)");
         HtmlBuilder.writeRow(sb, "Files with an uninitialized retain-until retention lock", retentionLockRetainUntilNotSet + " (can be modified or deleted until peldavik.retention_timestamp is set)");
         HtmlBuilder.writeRow(sb, "Files with a delete-after retention lock", retentionLockDeleteAfter + " (will be deleted after they expire)");
      } else {
         HtmlBuilder.writeRow(sb, "Files with a retention lock", "0");
      }

      if (customXattr.isEmpty()) {
         HtmlBuilder.writeRow(sb, "Custom extended attribute keys", "none");
      } else {
         StringBuilder keys = new StringBuilder();
         // Each key is decoded as UTF-8 and escaped before it is joined into the cell. Keys are
         // separated by spaces, leaving a trailing space.
         for (ByteString xattrKey : customXattr) {
            keys.append(escapeHtml(xattrKey.toStringUtf8()) + " ");
         }
         HtmlBuilder.writeRow(sb, "Custom extended attribute keys", keys.toString());
      }

      // 8 << 20 is 8,388,608 bytes. The shift is done in int and then widened to long, which fits
      // well within range.
      final long SMALL_FILE_BYTES = 8 << 20;
      HtmlBuilder.writeRow(sb, "Files on HDD smaller than " +
              SizeFormatter.formatBytes(SMALL_FILE_BYTES, DEFAULT_UNIT == UnitType.BYTES_DECIMAL) +
              " and accessed within the last 7 days",
              String.valueOf( this.summary.get(StatKey.FILE_COUNT.ordinal())));
      HtmlBuilder.closeTable(sb);
      HtmlBuilder.closeDiv(sb);

      sb.append("<h2>Redundancy overview</h2>");
      HtmlBuilder.openDiv(sb, null);
      HtmlBuilder.openTable(sb, "class=\"report-table\"");
      long unreplicatedCount = 0;
      // Rows follow the redundancy map's iteration order. Each key is a RedundancyMethod ordinal,
      // and Counters index 0 holds the file count while index 1 holds the bytes. When no
      // UNREPLICATED bucket is present, unreplicatedCount stays 0.
      for (Map.Entry<Long, Counters> l : this.redundancyMap.entrySet()) {
         final RedundancyMethod method = RedundancyMethod.values()[l.getKey().intValue()];
         final long count = l.getValue().get(0);

         if (method == RedundancyMethod.UNREPLICATED) {
            unreplicatedCount = count;
         }

         HtmlBuilder.writeRow(sb, String.valueOf(method), String.format("%d files (%s)",
                 count,
                 SizeFormatter.formatBytes(l.getValue().get(1), DEFAULT_UNIT == UnitType.BYTES_DECIMAL)));
      }
      HtmlBuilder.closeTable(sb);
      HtmlBuilder.closeDiv(sb);

      // The warning is added after the table only when the UNREPLICATED bucket counts at least one
      // file.
      if (unreplicatedCount > 0) {
         HtmlBuilder.openDiv(sb, null);
         sb.append("<i class=\"fa-solid fa-triangle-exclamation\" style=\"color: #fabc2c; margin-right: 8px;\"></i>");
         sb.append(unreplicatedCount +
                 " unreplicated files have no redundancy and are subject to data loss on single disk failure." +
                 " Please use a recode task to add replicas.");
         HtmlBuilder.closeDiv(sb);
      }


      sb.append("<h2>Files by file size</h2>");

      HtmlBuilder.openDiv(sb, "class=\"report-element\""); 
      // Both size charts take their buckets from sizeBySegment and pair a count series with a byte
      // series. Each series' index picks which counter of a bucket to plot: FILE_COUNT with
      // LOGICAL_BYTES here, and FILE_COUNT with PHYSICAL_BYTES in the next chart.
      sb.append(ChartRenderer.renderSection(ChartLayout.TWO_BARS_TWO_Y_UNITS_TIERING,
              "File count and aggregated logical file size by logical file size range",
              "Number of files and sum of file sizes in a specific file size range.",
              sizeBySegment, DEFAULT_UNIT, 
              new ChartSeries("File count", "Count", UnitType.COUNT, StatKey.FILE_COUNT.ordinal()),
              new ChartSeries("Logical file size", "Size", DEFAULT_UNIT, StatKey.LOGICAL_BYTES.ordinal())));

      sb.append(ChartRenderer.renderSection(ChartLayout.TWO_BARS_TWO_Y_UNITS_TIERING, 
              "File count and aggregated physical file size by logical file size range",
              "Number of files and sum of physical space usage of files in a specific file size range.", 
              sizeBySegment, DEFAULT_UNIT, 
              new ChartSeries("File count", "Count", UnitType.COUNT, StatKey.FILE_COUNT.ordinal()), 
              new ChartSeries("Physical file size", "Size", DEFAULT_UNIT, StatKey.PHYSICAL_BYTES.ordinal())));

      HtmlBuilder.addSpacer(sb);

      sb.append("<h2>Files by timestamps</h2>");

      HtmlBuilder.openDiv(sb, "class=\"report-element\"");

      // The three age charts draw on the inherited atime, mtime and crtime bucket fields and pass
      // AGE_DAYS as the axis unit in place of DEFAULT_UNIT. Counts and logical bytes are plotted
      // by ordinal, just as in the size charts.
      sb.append(
              ChartRenderer.renderSection(ChartLayout.TWO_BARS_TWO_Y_UNITS_TIERING, 
              "File count and logical file size by time of last access",
              "Logical size and number of files that have been accessed in a specific period of time. " +
                      "Note that applications may override this timestamp programmatically.",
              this.atimeBuckets, 
              UnitType.AGE_DAYS, 
              new ChartSeries("File count", "Count", UnitType.COUNT, StatKey.FILE_COUNT.ordinal()), 
              new ChartSeries("Logical file size", "Size", DEFAULT_UNIT, StatKey.LOGICAL_BYTES.ordinal())
              ));

      sb.append(
              ChartRenderer.renderSection(ChartLayout.TWO_BARS_TWO_Y_UNITS_TIERING, 
              "File count and logical file size by time of last modification",
              "Logical size and number of files that have been modified in a specific period of time. " +
                      "Note that applications may override this timestamp programmatically.",
              this.mtimeBuckets, 
              UnitType.AGE_DAYS, 
              new ChartSeries("File count", "Count", UnitType.COUNT, StatKey.FILE_COUNT.ordinal()), 
              new ChartSeries("Logical file size", "Size", DEFAULT_UNIT, StatKey.LOGICAL_BYTES.ordinal())
              ));

      sb.append(
              ChartRenderer.renderSection(ChartLayout.TWO_BARS_TWO_Y_UNITS_TIERING, 
              "File count and logical file size by time of creation",
              "Logical size and number of files that have been created in a specific period of time. " ,
              this.crtimeBuckets, 
              UnitType.AGE_DAYS, 
              new ChartSeries("File count", "Count", UnitType.COUNT, StatKey.FILE_COUNT.ordinal()), 
              new ChartSeries("Logical file size", "Size", DEFAULT_UNIT, StatKey.LOGICAL_BYTES.ordinal())
              ));


      HtmlBuilder.addSpacer(sb);

      HtmlBuilder.closeBody(sb);
      HtmlBuilder.addSpacer(sb);
      HtmlBuilder.closeDiv(sb);
      HtmlBuilder.closeDocument(sb);
      return sb.toString();
   }

   /**
    * Replaces the five HTML-significant characters with entities so the text shows literally, e.g.
    * a<b"c becomes a&lt;b&quot;c. Null is passed through as null.
    */
   private static String escapeHtml(String text) {
      if (text == null) {
         return null;
      }
      // The initial capacity equals the input length, which is exact when nothing needs escaping.
      // Each entity lengthens the output; '&', for example, becomes five characters.
      StringBuilder out = new StringBuilder(text.length());
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         switch (c) {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '"': out.append("&quot;"); break;
            case '\'': out.append("&#39;"); break;
            default: out.append(c);
         }
      }
      return out.toString();
   }
}
