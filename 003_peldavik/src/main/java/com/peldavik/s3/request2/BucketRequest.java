/*
 * Parses the query of a bucket-level request into a read-only description of which bucket
 * sub-resource is addressed and, for listings, the page size, markers, prefix and delimiter. The
 * constructor first refuses queries that name an unimplemented sub-resource. It then picks exactly
 * one kind by testing parameters in a fixed precedence and fills only the fields that kind uses.
 * Finally it validates the delimiter and bucket name and marks the context's parsing as complete.
 * The XML response builders read these fields directly through package access or through the
 * getters.
 */
package com.peldavik.s3.request2;

import com.google.common.base.Strings;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.S3Limits;
import com.peldavik.s3.auth.AuthContext;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

import lombok.SneakyThrows;

/**
 * Holds the parsed state of one request; every field except the markers and V2 options is fixed
 * once the constructor returns.
 */
public class BucketRequest extends EncodingTypeRequest {
    final String delimiter;
    final String prefix;
    private final BucketSubresource kind;
    /**
     * For the listing kinds this is the requested page size clamped to at least 1 and at most
     * S3Limits.listingLimit; for acl, cors, Versioning and Location it is simply that limit.
     */
    final int maxKeys;

    // used for object iteration and as key marker for multipart iteration
    String marker;
    // used for multipart iteration
    String uploadIdMarker;
    /**
     * startAfter, continuationToken and fetchOwner are set only in the ListObjectsV2 branch and
     * keep their defaults otherwise.
     */
    String startAfter;
    String continuationToken;
    boolean fetchOwner;

    /**
     * A query naming any of these is refused with NotImplemented before any other parameter is
     * looked at.
     */
    private final static Collection<SubResource> unsupportedQueries =
            Collections.unmodifiableCollection(EnumSet.of(
                    SubResource.ACCELERATE, SubResource.ANALYTICS, SubResource.ENCRYPTION, SubResource.INVENTORY,
                    SubResource.POLICY, SubResource.LIFECYCLE, SubResource.REQUESTPAYMENT,
                    SubResource.LOGGING, SubResource.SELECT, SubResource.ETAG, SubResource.ANALYTICS,
                    SubResource.INTELLIGENT_TIERING, SubResource.METRICS, SubResource.NOTIFICATION,
                    SubResource.OWNERSHIP_CONTROLS, SubResource.POLICY_STATUS, SubResource.REPLICATION,
                    SubResource.TAGGING, SubResource.WEBSITE, SubResource.LEGAL_HOLD,
                    SubResource.OBJECT_LOCK, SubResource.RETENTION, SubResource.TORRENT,
                    SubResource.PUBLIC_ACCESS_BLOCK));

    @SneakyThrows
    public BucketRequest(AuthContext context) {
        super(context);

        // This check runs before the kind is chosen, so a query combining e.g. tagging with
        // uploads fails as NotImplemented instead of being handled as a listing.
        if (context.hasAnyParameter(unsupportedQueries)) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Request has an unimplemented query %s", context.getQueryString());
            throw new S3Exception(S3ErrorCode.NotImplemented);
        }
        try {
            // The order of these tests is the precedence: acl, uploads, cors, versioning,
            // location, versions, list-type=2, and otherwise a version 1 ListObjects; a query
            // carrying both acl and uploads is treated as acl.
            if (context.hasParameter(SubResource.ACL)) {
                kind = BucketSubresource.acl;
                this.maxKeys = S3Limits.listingLimit.get();
            } else  if (context.hasParameter(SubResource.UPLOADS)) {
                kind = BucketSubresource.ListMultipartUploads;
                this.uploadIdMarker = context.getParameter(SubResource.UPLOAD_ID_MARKER);
                this.marker = context.getParameter(SubResource.KEY_MARKER);
                // With a limit of 1000: max-uploads=5000 gives min(5000,1000)=1000, max-uploads=0
                // or -3 gives max(..., 1)=1, and an absent value gives 1000; a non-numeric value
                // throws NumberFormatException, which becomes InvalidArgument below.
                this.maxKeys = Math.min(context.hasParameter(SubResource.MAX_UPLOADS) ? Math.max(Integer.parseInt(context.getParameter(SubResource.MAX_UPLOADS)), 1) : S3Limits.listingLimit.get(), S3Limits
                        .listingLimit.get());
            } else if (context.hasParameter(SubResource.CORS)) {
                kind = BucketSubresource.cors;
                this.maxKeys = S3Limits.listingLimit.get();
            } else if (context.hasParameter(SubResource.VERSIONING)) {
                kind = BucketSubresource.Versioning;
                this.maxKeys = S3Limits.listingLimit.get();
            } else if (context.hasParameter(SubResource.LOCATION)) {
                kind = BucketSubresource.Location;
                this.maxKeys = S3Limits.listingLimit.get();
            } else if (context.hasParameter(SubResource.VERSIONS)) {
                kind = BucketSubresource.ListObjectVersions;
                this.marker = context.getParameter(SubResource.KEY_MARKER);
                // The version-id marker reuses the uploadIdMarker field, so getUploadIdMarker
                // serves both multipart and version listings.
                this.uploadIdMarker = context.getParameter(SubResource.VERSION_ID_MARKER);
                this.maxKeys = Math.min(context.hasParameter(SubResource.MAX_KEYS) ? Math.max(Integer.parseInt(context.getParameter(SubResource.MAX_KEYS)), 1) : S3Limits.listingLimit.get(),
                        S3Limits.listingLimit.get());
            } else if (context.hasParameter(SubResource.LIST_TYPE)
                    && Integer.parseInt(context.getParameter(SubResource.LIST_TYPE)) == 2) {
                kind = BucketSubresource.ListObjectsV2;
                this.maxKeys = Math.min(context.hasParameter(SubResource.MAX_KEYS) ? Math.max(Integer.parseInt(context.getParameter(SubResource.MAX_KEYS)), 1) : S3Limits.listingLimit.get(),
                        S3Limits.listingLimit.get());
                // Boolean.valueOf yields true only for "true" in any letter case; every other
                // value means no owner.
                this.fetchOwner = context.hasParameter(SubResource.FETCH_OWNER) && Boolean.valueOf(context.getParameter(SubResource.FETCH_OWNER));
                this.startAfter = context.getParameter(SubResource.START_AFTER);
                this.continuationToken = context.getParameter(SubResource.CONTINUATION_TOKEN);
                // When the continuation-token parameter is present, even with an empty value, it
                // wins over start-after as the marker the listing resumes from.
                this.marker = (context.hasParameter(SubResource.CONTINUATION_TOKEN) ? continuationToken : startAfter);
            } else {
                kind = BucketSubresource.ListObjects;
                this.marker = context.getParameter(SubResource.MARKER);
                this.maxKeys = Math.min(context.hasParameter(SubResource.MAX_KEYS) ? Math.max(Integer.parseInt(context.getParameter(SubResource.MAX_KEYS)), 1) : S3Limits.listingLimit.get(),
                        S3Limits.listingLimit.get());
                // Only the version 1 listing branch reads encoding-type here.
                if (context.hasParameter(SubResource.ENCODINGTYPE)) {
                    this.setEncodingType(new EncodingType(context.getParameter(SubResource.ENCODINGTYPE)));
                }
            }
        } catch (NumberFormatException e) {
            throw new S3Exception(S3ErrorCode.InvalidArgument, e);
        }
        // Prefix and delimiter are read for every kind, after the kind-specific branch.
        this.prefix = context.getParameter(SubResource.PREFIX);
        this.delimiter = context.getParameter(SubResource.DELIMITER);
        // The delimiter must be absent, empty or exactly one character; "ab" fails this check.
        ErrorXml.requireValid(Strings.isNullOrEmpty(this.delimiter) || this.delimiter.length() == 1);
        
        // the request must name a bucket
        ErrorXml.requireValid(context.getResource().hasBucketName());

        // This runs last, so parsing is marked complete only after every validation above has
        // passed.
        context.completeParsing();
    }

    public String getDelimiter() {
        return this.delimiter;
    }

    public String getUploadIdMarker() {
        // The upload-id or version-id marker only counts together with a key marker; without a
        // non-empty marker this returns null even when the field is set.
        return Strings.isNullOrEmpty(this.marker) ? null : this.uploadIdMarker;
    }

    public String getMarker() {
        return this.marker;
    }

    public int getMaxKeys() {
        return this.maxKeys;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public BucketSubresource getKind() {
        return this.kind;
    }

}
