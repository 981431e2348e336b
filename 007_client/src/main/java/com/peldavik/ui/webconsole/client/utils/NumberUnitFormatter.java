/*
 * Formats byte counts by dividing by 1024 or 1000 until the value drops below the base or the
 * largest unit is reached, then prints it with grouping and at most one decimal. Because the
 * constructor is private, the binary and decimal instances are the only ones.
 */
package com.peldavik.ui.webconsole.client.utils;

import com.google.gwt.i18n.client.NumberFormat;

/**
 * Formats byte counts with units.
 */
public class NumberUnitFormatter {
  private static final BytesFormat BINARY =
      new BytesFormat(1024, new String[] {"B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB"});
  private static final BytesFormat DECIMAL =
      new BytesFormat(1000, new String[] {"B", "kB", "MB", "GB", "TB", "PB", "EB"});

  private NumberUnitFormatter() {
  }

  /** 1 GiB = 2^30 B, e.g. 1610612736 gives "1.5 GiB". */
  public static BytesFormat getBinaryBytesFormat() {
    return BINARY;
  }

  /** 1 GB = 10^9 B, e.g. 1500000000 gives "1.5 GB". */
  public static BytesFormat getDecimalBytesFormat() {
    return DECIMAL;
  }

  public static class BytesFormat {
    private static final NumberFormat NUMBER = NumberFormat.getFormat("#,##0.#");
    private final int base;
    private final String[] units;

    private BytesFormat(int base, String[] units) {
      this.base = base;
      this.units = units;
    }

    public String format(double bytes) {
      int unit = 0;
      double value = bytes;
      // Math.abs lets negative counts scale as well. The unit bound keeps the index inside the
      // array, so values past the last unit stay in it; for example, 2^70 B gives "1,024 EiB".
      while (Math.abs(value) >= base && unit < units.length - 1) {
        value /= base;
        unit++;
      }
      return NUMBER.format(value) + " " + units[unit];
    }
  }
}
