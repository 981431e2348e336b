/*
 * Formats epoch milliseconds as a local date and time with a UTC offset, at minute or second
 * precision, in the JVM's default time zone.
 */
package com.peldavik.util;

import com.peldavik.foundation.TimeSync;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * ISO 8601 local times with UTC offset, e.g. "2024-03-01T14:05+01:00".
 */
public final class IsoTimestamp {

    /**
     * The XXX pattern prints the offset as "+01:00", or as "Z" when the offset is zero.
     */
    private static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mmXXX");
    private static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    private IsoTimestamp() {
    }

    public static String getIsoTimestamp(long millis) {
        return getIsoTimestamp(millis, MINUTES);
    }

    public static String getIsoTimestampWithSeconds(long millis) {
        return getIsoTimestamp(millis, SECONDS);
    }

    /** The current time in the given format. */
    public static String getIsoTimestamp(DateTimeFormatter format) {
        // The current time comes from TimeSync.getMillis.
        return getIsoTimestamp(TimeSync.getMillis(), format);
    }

    public static String getIsoTimestamp(long millis, DateTimeFormatter format) {
        // The result depends on the JVM's default zone, so the same millis print differently on
        // hosts set to different zones.
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(format);
    }
}
