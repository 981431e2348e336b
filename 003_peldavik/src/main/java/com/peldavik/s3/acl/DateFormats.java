/*
 * Converts between epoch milliseconds and three textual date forms, all read and written in GMT:
 * RFC 1123, ISO 8601 with a fixed ".000" fraction, and a compact ISO 8601 form. Each parser turns
 * DateTimeParseException into an S3Exception with InvalidArgument. Formatting is handed to
 * IsoTimestamp together with the matching formatter.
 */
package com.peldavik.s3.acl;

import com.peldavik.s3.request2.S3Exception;
import com.peldavik.s3.request2.S3ErrorCode;
import com.peldavik.util.IsoTimestamp;
import lombok.SneakyThrows;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * This class provides formatters for RFC 1123 and ISO 8601 dates, including a compact ISO 8601 form.
 */
public abstract class DateFormats {

    private static final String GMT_ZONE_ID_NAME = "GMT";
    private static final ZoneId GMT_ZONE = ZoneId.of(GMT_ZONE_ID_NAME);

    /**
     * Day and month names are fixed to English, independent of the JVM default locale.
     */
    private static final DateTimeFormatter RFC1123_FORMATTER = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).withZone(GMT_ZONE);
    /**
     * The ".000" is a literal, so input must carry exactly that fraction:
     * "1970-01-01T00:00:01.000Z" parses to 1000, while "1970-01-01T00:00:01.123Z" is rejected. The
     * pattern has no zone field, so withZone supplies GMT when parsing.
     */
    private static final DateTimeFormatter ISO8601_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.000'Z'").withZone(GMT_ZONE);
    /** Compact ISO 8601 format */
    private static final DateTimeFormatter COMPACT_ISO_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(GMT_ZONE);

    private DateFormats() {

    }

    /**
     * SneakyThrows lets the S3Exception leave without a throws clause, unlike the two ISO parsers,
     * which declare it.
     */
    @SneakyThrows
    public static long parseRfc1123(String date) {
        try {
            // Example: "Thu, 01 Jan 1970 00:00:01 GMT" yields 1000. The day needs two digits and
            // the names must be English.
            return ZonedDateTime.parse(date, RFC1123_FORMATTER).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new S3Exception(S3ErrorCode.InvalidArgument, e);
        }
    }

    public static String formatRfc1123(long timestampMs) {
        return IsoTimestamp.getIsoTimestamp(timestampMs, RFC1123_FORMATTER);
    }

    public static String formatIso8601(long timestampMs) {
        return IsoTimestamp.getIsoTimestamp(timestampMs, ISO8601_FORMATTER);
    }

    public static long parseIso8601(String date) throws S3Exception {
        try {
            return ZonedDateTime.parse(date, ISO8601_FORMATTER).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new S3Exception(S3ErrorCode.InvalidArgument, e);
        }
    }

    /**
     * Example: "19700101T000001Z" yields 1000. Separators or a fraction make the parse fail with
     * InvalidArgument.
     */
    public static long parseCompactIso8601(String date) throws S3Exception {
        try {
            return ZonedDateTime.parse(date, COMPACT_ISO_FORMATTER).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new S3Exception(S3ErrorCode.InvalidArgument, e);
        }
    }
}
