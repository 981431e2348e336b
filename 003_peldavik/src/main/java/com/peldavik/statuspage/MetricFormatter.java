/*
 * Maps a metric unit to a DurationFormat helper or to a plain rendering of the number.
 */
package com.peldavik.statuspage;

import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.util.DurationFormat;

/**
 * Formats a metric value for display according to its unit.
 */
class MetricFormatter {

  static String format(double value, Metrics$MetricDescription$Unit unit) {
    if (unit == null) {
      return String.valueOf(value);
    }
    switch (unit) {
      case BYTES:
      case LOGICAL_DISK_SPACE:
      case PHYSICAL_DISK_SPACE:
      case HDD_PHYSICAL_DISK_SPACE:
      case SSD_PHYSICAL_DISK_SPACE:
      case HDD_ALLOCATED_DISK_SPACE:
      case SSD_ALLOCATED_DISK_SPACE:
        // Byte and disk-space units share one formatting; the cast drops any fraction, so 1536.9
        // becomes 1536 bytes before formatting.
        return DurationFormat.formatBytes((long) value);
      case MILLISECONDS:
        return DurationFormat.formatDuration((long) value);
      case MICROSECONDS:
        return DurationFormat.formatMicros((long) value);
      case SECONDS:
        return DurationFormat.formatSeconds((long) value);
      case FILE_COUNT:
        return (long) value + " files";
      default:
        // Whole values lose the trailing .0, so 3.0 prints as "3" and 2.5 as "2.5"; NaN fails the
        // equality check and prints as "NaN".
        return value == Math.rint(value) ? Long.toString((long) value) : String.valueOf(value);
    }
  }
}
