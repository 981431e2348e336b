/*
 * Formats durations and binary byte sizes as short text, and parses size strings back to bytes.
 * formatSeconds and formatMicros scale their input to milliseconds and hand it to formatDuration.
 * Decimal output uses Locale.ROOT, so the decimal point is always '.'.
 */
package com.peldavik.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Human readable durations ("2h 5m 3s", "350ms") and byte sizes ("1.5 GiB"), and parsing of sizes.
 */
public final class DurationFormat {

    private static final String[] BINARY_UNITS = {"B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB"};
    /**
     * Group 1 is the number with an optional fraction, group 2 an optional unit letter, and group
     * 3 an optional "i" and "b", which are ignored. Matching is case-insensitive and surrounding
     * whitespace is allowed, so both " 64k " and "512MiB" match.
     */
    private static final Pattern SIZE = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?)\\s*([kmgtpe]?)(i?b?)\\s*",
            Pattern.CASE_INSENSITIVE);

    private DurationFormat() {
    }
    public static String formatSeconds(long seconds) {
        return formatDuration(seconds * 1000);
    }

    public static String formatMicros(long micros) {
        if (Math.abs(micros) < 1000) {
            return micros + "us";
        }
        // Values below one second get one decimal in milliseconds, e.g. 2500 gives "2.5ms".
        if (Math.abs(micros) < 1000_000) {
            return String.format(Locale.ROOT, "%.1fms", micros / 1000.0);
        }
        // Integer division drops the sub-millisecond remainder before the value reaches
        // formatDuration.
        return formatDuration(micros / 1000);
    }

    /** For example 350 gives "350ms", 7_384_000 gives "2h 3m 4s" and 90_061_000 "1d 1h 1m 1s". */
    public static String formatDuration(long millis) {
        if (millis < 0) {
            return "-" + formatDuration(-millis);
        }
        if (millis < 1000) {
            return millis + "ms";
        }
        long seconds = millis / 1000;
        StringBuilder b = new StringBuilder();
        // For 7_384_000 ms the input is 7384 seconds, which splits into 0 days, 2 hours, 3 minutes
        // and 4 seconds.
        long[] parts = {seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60};
        String[] units = {"d", "h", "m", "s"};
        for (int i = 0; i < parts.length; i++) {
            // Zero parts are skipped, so 3_600_000 gives "1h" and 3_601_000 gives "1h 1s".
            if (parts[i] != 0 || (b.length() == 0 && i == parts.length - 1)) {
                b.append(b.length() == 0 ? "" : " ").append(parts[i]).append(units[i]);
            }
        }
        return b.toString();
    }

    /** For example 1536 gives "1.5 KiB". */
    public static String formatBytes(long bytes) {
        if (Math.abs(bytes) < 1024) {
            return bytes + " B";
        }
        int unit = 0;
        double value = bytes;
        // The loop divides by 1024 until the value is below 1024 or the unit reaches EiB. For
        // example 1536 gives 1.5 and then "1.5 KiB".
        while (Math.abs(value) >= 1024 && unit < BINARY_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, BINARY_UNITS[unit]);
    }
    /**
     * Parses "4096", "64k", "512MiB", "1.5G", "2TB": the unit letter counts in powers of 1024.
     *
     * @throws NumberFormatException for anything else
     */
    public static long parseBytes(String size) {
        Matcher m = SIZE.matcher(size);
        if (!m.matches()) {
            throw new NumberFormatException("not a size: " + size);
        }
        // The unit letter's index in "KMGTPE", plus 1, is the power of 1024. For example "1.5G"
        // gives power 3, so the result is 1.5 * 1024^3 = 1610612736.
        int power = m.group(2).isEmpty() ? 0 : "KMGTPE".indexOf(m.group(2).toUpperCase(Locale.ROOT)) + 1;
        // The cast to long truncates any remaining fraction.
        return (long) (Double.parseDouble(m.group(1)) * Math.pow(1024, power));
    }
}
