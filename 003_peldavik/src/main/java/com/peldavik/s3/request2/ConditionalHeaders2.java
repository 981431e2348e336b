/*
 * Reads the copy-source conditional headers once and later checks them against a stored object.
 * Dates become numbers with 0 meaning no condition, and ETag lists stay null when the parser gives
 * no list, so checkPreconditions skips each absent test. The tests run in a fixed order and the
 * first failing one ends the check with PreconditionFailed.
 */
package com.peldavik.s3.request2;

import com.google.common.base.Strings;
import com.peldavik.s3.acl.DateFormats;
import com.peldavik.s3.acl.StoredObject;

import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;

public class ConditionalHeaders2 {
    private final long ifModifiedSince;
    private final long ifUnmodifiedSince;
    private final List ifMatch;
    private final List ifNoneMatch;

    /**
     * Unparsable dates or ETag lists surface as InvalidArgument, raised through sneakyThrow from
     * inside the catch.
     */
    ConditionalHeaders2(Map httpHeaders) throws S3Exception {
        try {
            ifModifiedSince = !Strings.isNullOrEmpty((String) httpHeaders.get("x-amz-copy-source-if-modified-since"))
                    ? DateFormats.parseRfc1123((String) httpHeaders.get("x-amz-copy-source-if-modified-since"))
                    : 0;

            ifUnmodifiedSince = !Strings.isNullOrEmpty((String) httpHeaders.get("x-amz-copy-source-if-unmodified-since"))
                    ? DateFormats.parseRfc1123((String) httpHeaders.get("x-amz-copy-source-if-unmodified-since"))
                    : 0;

            ifMatch = ConditionalHeaders.parseEtags((String) httpHeaders.get("x-amz-copy-source-if-match"));
            ifNoneMatch = ConditionalHeaders.parseEtags((String) httpHeaders.get("x-amz-copy-source-if-none-match"));

        } catch (IllegalArgumentException | DateTimeParseException e) {
            throw sneakyThrow(new S3Exception(S3ErrorCode.InvalidArgument, e));
        }
    }

    public void checkPreconditions(StoredObject stored) throws S3Exception {
        // Equal times fail too: with a since-time of 1000 and a last-modified time of 1000 the
        // source counts as unmodified.
        if (ifModifiedSince > 0 && stored.getLastModifiedMs() <= ifModifiedSince) {
            // the source must have been modified after the given time
            throw new S3Exception(S3ErrorCode.PreconditionFailed);
        }

        // A last-modified time equal to the limit passes; only a later one fails.
        if (ifUnmodifiedSince > 0 && stored.getLastModifiedMs() > ifUnmodifiedSince) {
            throw new S3Exception(S3ErrorCode.PreconditionFailed);
        }

        // The stored ETag must equal one list entry exactly, as compared by List.contains.
        if (ifMatch != null && !ifMatch.contains(stored.getEtag())) {
            throw new S3Exception(S3ErrorCode.PreconditionFailed);
        }

        // Any equal entry in the none-match list fails the check.
        if (ifNoneMatch != null && ifNoneMatch.contains(stored.getEtag())) {
            throw new S3Exception(S3ErrorCode.PreconditionFailed);
        }
    }

    // throws a checked exception from a constructor that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
