package com.peldavik.s3.request2;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.peldavik.foundation.logging.Logging;

import lombok.SneakyThrows;

import java.util.Map;

/**
 * A byte range as specified in a range query header.
 */
public class ByteRange {
  /**
   * Content-Range value, for example "bytes 0-4095/10000".
   */
  private static final String RANGE_FORMAT = "bytes %d-%d/%d";

  // If present = false, this equals the RFC offset of 0, i.e., the entire object.
  private long offset;

  // If present = false, end < 0 or end >= (size - 1), then the entire part between offset
  // (inclusive) and (size - 1) is returned.
  private long end;

  // This distinguishes specified ranges from unspecified ranges.
  private final boolean present;

  @SneakyThrows
  public ByteRange(Map<String, String> headers, String headerName) {
    String rangeValue = headers.get(headerName);
    // A missing or empty header means no range, which selects the whole object.
    if (Strings.isNullOrEmpty(rangeValue)) {
      offset = 0;
      end = -1;
      present = false;
    } else {
      try {
        parseRange(rangeValue);
        present = true;
      } catch (IllegalArgumentException ex) {
        // Covers a missing "bytes=" prefix, non-numeric bounds (NumberFormatException is an
        // IllegalArgumentException) and an end before the offset.
        throw new S3Exception(S3ErrorCode.InvalidArgument, ex);
      } catch (UnsupportedOperationException ex) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "Not implemented: Range query '%s', because %s", rangeValue, ex);
        // Multi-range and suffix ranges are answered with NotImplemented rather than rejected as
        // invalid.
        throw new S3Exception(S3ErrorCode.NotImplemented, ex);
      }
    }
  }

  /**
   * Extract the i64's from a string of the form offset-end,
   * e.g. bytes=0-4095 gets stored as 0, 4095.
   * <p>
   * Currently, multi-range requests are not supported. Anything which can
   * not be parsed is interpreted as invalid and leads to rejection.
   */
  private void parseRange(String rangeValue) {
    Preconditions.checkArgument(rangeValue.startsWith("bytes="));
    final String rangesSpecifier = rangeValue.substring("bytes=".length());
    final String[] ranges = rangesSpecifier.split(",");
    if (ranges.length != 1) {
      throw new UnsupportedOperationException("Multi-range requests are not supported yet.");
    }
    final String[] parts = ranges[0].split("-");
    // The suffix form "bytes=-500" is refused.
    if (ranges[0].startsWith("-")) {
      throw new UnsupportedOperationException("Offset is required.");
    }
    offset = Long.parseLong(parts[0]);
    // "bytes=100-" is open-ended and runs to the last byte.
    if (parts.length < 2) {
      end = -1;
    } else {
      end = Long.parseLong(parts[1]);
      Preconditions.checkArgument(end >= offset, "Range end must be greater than or equal to the range start");
    }
  }

  public boolean isPresent() {
    return present;
  }

  public long getOffset() {
    return offset;
  }

  /**
   * For a size of 10000: "0-4095" gives 4096, "9000-" and "9000-20000" both give 1000, and an
   * offset of 10000 or more throws InvalidRange.
   */
  public long getLength(long objectSize) throws S3Exception {
    if (!present) {
      return objectSize;
    }
    if (offset >= objectSize) {
      throw new S3Exception(S3ErrorCode.InvalidRange);
    }
    if (end < 0 || end >= objectSize) {
      return objectSize - offset;
    }
    return end - offset + 1;
  }

  @Override
  public String toString() {
    return "[" + offset + "; " + end + "]";
  }

  /**
   * The caller must ensure the offset is below the size, which also fails for an absent range on
   * an empty object. The end is clamped, so "9000-" with size 10000 gives "bytes 9000-9999/10000".
   */
  public String formatContentRange(long objectSize) {
    Preconditions.checkArgument(offset < objectSize, "Range offset (%s) must be less than object size (%s)", offset, objectSize);
    if (end < 0 || end >= objectSize) {
      return String.format(RANGE_FORMAT, offset, objectSize - 1, objectSize);
    }
    return String.format(RANGE_FORMAT, offset, end, objectSize);
  }
}
