/*
 * Formats and parses byte sizes and durations. Binary formatting, duration formatting and parsing
 * all pass straight through to DurationFormat. Decimal formatting is computed here by dividing by
 * 1000 until the value fits a unit.
 */
package com.peldavik.util;

import java.util.Locale;

/**
 * Byte sizes in binary (KiB, MiB, ...) or decimal (kB, MB, ...) units.
 */
public final class SizeFormatter {

    private static final String[] DECIMAL_UNITS = {"B", "kB", "MB", "GB", "TB", "PB", "EB"};

    private SizeFormatter() {
    }
    public static String formatBinary(long bytes) {
        return DurationFormat.formatBytes(bytes);
    }

    /** For example 1500 gives "1.5 kB". */
    public static String formatDecimal(long bytes) {
        // Magnitudes under 1000, negatives included, print as whole bytes with no decimal place,
        // e.g. -999 gives "-999 B".
        if (Math.abs(bytes) < 1000) {
            return bytes + " B";
        }
        int unit = 0;
        double value = bytes;
        // The loop stops at the last unit, so no index runs past EB; Long.MAX_VALUE divides six
        // times to about 9.22 and gives "9.2 EB".
        while (Math.abs(value) >= 1000 && unit < DECIMAL_UNITS.length - 1) {
            value /= 1000;
            unit++;
        }
        // Locale.ROOT keeps the decimal separator a dot whatever the default locale is.
        return String.format(Locale.ROOT, "%.1f %s", value, DECIMAL_UNITS[unit]);
    }
    public static String formatBytes(long bytes, boolean decimal) {
        return decimal ? formatDecimal(bytes) : formatBinary(bytes);
    }

    public static String formatDuration(long millis) {
        return DurationFormat.formatDuration(millis);
    }

    /** See {@link DurationFormat#parseBytes(String)}. */
    public static long parseSize(String size) {
        return DurationFormat.parseBytes(size);
    }
}
