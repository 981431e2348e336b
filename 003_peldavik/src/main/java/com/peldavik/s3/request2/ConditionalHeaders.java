/*
 * Parses the conditional headers (Range, If-Modified-Since, If-Unmodified-Since, If-Match,
 * If-None-Match) once, in the constructor, and keeps them as immutable state. checkPreconditions
 * later compares that state with a stored object and throws an S3Exception for the first condition
 * that fails. getRange hands the parsed range to the caller. A date that cannot be parsed becomes
 * InvalidArgument.
 */
package com.peldavik.s3.request2;

import com.google.common.base.Strings;
import com.peldavik.s3.acl.DateFormats;
import com.peldavik.s3.acl.StoredObject;

import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConditionalHeaders
{
    private final ByteRange range;
    /**
     * 0 means the header was absent or empty, and checkPreconditions skips any date check whose
     * value is 0.
     */
    private final long modifiedSince;
    private final long unmodifiedSince;
    /**
     * null means the header was absent; a non-null list holds ETags with one pair of enclosing
     * quotes removed.
     */
    private final List ifMatch;
    private final List ifNoneMatch;

    ConditionalHeaders(Map headers) throws S3Exception
    {
        try {
            this.range = new ByteRange(headers, "Range");

            this.modifiedSince = !Strings.isNullOrEmpty((String) headers.get("If-Modified-Since"))
                                 ? DateFormats.parseRfc1123((String) headers.get("If-Modified-Since")) : 0;
            this.unmodifiedSince = !Strings.isNullOrEmpty((String) headers.get("If-Unmodified-Since"))
                                   ? DateFormats.parseRfc1123((String) headers.get("If-Unmodified-Since")) : 0;
            this.ifMatch = parseEtags((String) headers.get("If-Match"));
            this.ifNoneMatch = parseEtags((String) headers.get("If-None-Match"));
        }
        catch (DateTimeParseException e) {
            throw new S3Exception(S3ErrorCode.InvalidArgument, e);
        }
    }

    public void checkPreconditions(StoredObject object) throws S3Exception
    {
        // The checks run in a fixed order and the first failure wins. Example: an
        // If-Modified-Since equal to the object's last-modified time gives NotModified, because
        // the object must be strictly newer.
        if (modifiedSince > 0 && object.getLastModifiedMs() <= modifiedSince) {
            throw new S3Exception(S3ErrorCode.NotModified);
        }
        if (unmodifiedSince > 0 && object.getLastModifiedMs() > unmodifiedSince) {
            throw new S3Exception(S3ErrorCode.PreconditionFailed);
        }
        // If-Match fails when the stored ETag equals none of the listed tags, compared exactly.
        if (ifMatch != null && !ifMatch.contains(object.getEtag())) {
            throw new S3Exception(S3ErrorCode.PreconditionFailed);
        }
        if (ifNoneMatch != null && ifNoneMatch.contains(object.getEtag())) {
            throw new S3Exception(S3ErrorCode.NotModified);
        }

    }

    public ByteRange getRange()
    {
        return range;
    }

    /**
     * Splits a comma list of ETags, trims each one and strips one pair of enclosing double quotes.
     * Example: ' "a1", b2 ' yields [a1, b2]. An absent or empty header returns null, and a lone
     * '*' is rejected as InvalidArgument.
     */
    static List parseEtags(String header) throws S3Exception
    {
        if (Strings.isNullOrEmpty(header)) {
            return null;
        }
        if (header.equals("*")) {
            throw new S3Exception(S3ErrorCode.InvalidArgument);
        }
        List etags = new ArrayList<>();
        String[] parts = header.split(",");
        for (String part : parts) {
            part = part.trim();
            // The length check stops a single '"' from counting as both the opening and the
            // closing quote.
            if (part.length() >= 2 && part.charAt(0) == '\"' && part.charAt(part.length() - 1) == '\"') {
                etags.add(part.substring(1, part.length() - 1));
            }
            else {
                etags.add(part);
            }
        }
        return etags;
    }
}
