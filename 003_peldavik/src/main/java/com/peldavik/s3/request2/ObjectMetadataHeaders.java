/*
 * Reads the standard content headers, user metadata, storage class, website redirect, access
 * policy and encryption headers into immutable fields, checking sizes and formats along the way.
 * applyTo copies these fields onto a StoredObject through withUpdates. The constructor throws an
 * S3Exception for a bad Expires date, metadata over the configured byte limit, a malformed
 * redirect or bad encryption headers. A valid redirect or any requested encryption is still
 * rejected as NotImplemented at the end, so only requests without them produce an instance.
 */
package com.peldavik.s3.request2;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.S3Limits;
import com.peldavik.s3.acl.DateFormats;
import com.peldavik.s3.acl.ResourcePath;
import com.peldavik.s3.acl.StorageClass;
import com.peldavik.s3.acl.StoredObject;
import com.peldavik.s3.auth.S3Principal;
import com.peldavik.s3.auth.UserStore2;

import java.time.format.DateTimeParseException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses the object metadata headers of a request, so that they can be
 * applied to a stored object, e.g. on multipart upload initialization.
 */
public class ObjectMetadataHeaders
{
    private final String contentType;
    private final String contentLanguage;
    private final String expires;
    private final String cacheControl;
    private final String contentDisposition;
    private final String contentEncoding;
    private final Map userMetadata;

    private final StorageClass storageClass;
    private final String websiteRedirectLocation;
    /**
     * Holds the AccessPolicy given to the constructor or built from the headers.
     */
    private final AccessPolicy encryption;
    private final EncryptionHeaders encryptionSettings;

    ObjectMetadataHeaders(ResourcePath resource, Map headers, UserStore2 users, S3Principal principal)
                    throws S3Exception
    {
        // With no supplied policy, one is built from the headers and the principal.
        this(resource, headers, null, users, principal);
    }

    ObjectMetadataHeaders(ResourcePath resource, Map headers, AccessPolicy policy, UserStore2 users,
                          S3Principal principal) throws S3Exception
    {
        contentType = (String) headers.get("Content-Type");
        contentLanguage = (String) headers.get("Content-Language");
        if (Strings.isNullOrEmpty((String) headers.get("Expires"))) {
            expires = null;
        }
        else {
            try {
                // Parsing and then reformatting puts the date in the form
                // DateFormats.formatRfc1123 writes; an unparsable date becomes InvalidArgument.
                expires = DateFormats.formatRfc1123(DateFormats.parseRfc1123((String) headers.get("Expires")));
            }
            catch (DateTimeParseException e) {
                throw new S3Exception(S3ErrorCode.InvalidArgument, e);
            }
        }
        cacheControl = (String) headers.get("Cache-Control");
        contentDisposition = (String) headers.get("Content-Disposition");
        contentEncoding = parseContentEncoding(headers);

        this.userMetadata = Maps.newHashMap();
        Collection metaKeys = Lists.newArrayList();

        // The prefix match is case-sensitive, so only keys already in the lowercase x-amz-meta-
        // form are kept as user metadata.
        for (String key : (Set<String>) headers.keySet()) {
            if (key.startsWith("x-amz-meta-")) {
                metaKeys.add(key);
            }
        }

        // Size is counted in characters of key plus value, prefix included. Example:
        // x-amz-meta-color with value red adds 16 + 3 = 19.
        long metaBytes = 0;
        for (String key : (Collection<String>) metaKeys) {
            String value = (String) headers.get(key);
            metaBytes += key.length();
            metaBytes += (value == null) ? 0 : value.length();
            userMetadata.put(key, value);
        }

        // The limit is checked only after every entry is added, and a total equal to the limit is
        // allowed.
        if (metaBytes > S3Limits.maxUserMetadataBytes.get()) {
            throw new S3Exception(S3ErrorCode.MetadataTooLarge);
        }

        storageClass = StorageClass.fromString((String) headers.get("x-amz-storage-class"));
        websiteRedirectLocation = (String) headers.get("x-amz-website-redirect-location");
        if (!Strings.isNullOrEmpty(websiteRedirectLocation)) {
            // The redirect counts against the same budget as the user metadata.
            metaBytes += websiteRedirectLocation.length();
            if (metaBytes > S3Limits.maxUserMetadataBytes.get()) {
                throw new S3Exception(S3ErrorCode.MetadataTooLarge);
            }
            // A redirect must be a path starting with '/' or an absolute http or https URL. This
            // runs before the NotImplemented rejection below, so a malformed redirect reports
            // InvalidArgument.
            if (!websiteRedirectLocation.startsWith("/")
                && !websiteRedirectLocation.startsWith("http://")
                && !websiteRedirectLocation.startsWith("https://")) {
                throw new S3Exception(S3ErrorCode.InvalidArgument);
            }
        }
        if (policy == null) {
            encryption = new AccessPolicy(headers, principal);
            // A freshly built policy is resolved against the user store; a supplied policy is used
            // as given.
            encryption.applyUsers(users);
        }
        else {
            encryption = policy;
        }
        try {
            // EncryptionHeaders signals bad values with IllegalArgumentException, which is mapped
            // here to InvalidArgument.
            encryptionSettings = new EncryptionHeaders(headers);
        }
        catch (IllegalArgumentException e) {
            throw new S3Exception(S3ErrorCode.InvalidArgument, e);
        }
        // A non-standard storage class is kept and logged, not rejected.
        if (storageClass != StorageClass.STANDARD) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                               "Not implemented: storage class %s for object %s has no effect",
                               storageClass, resource);
        }

        // The log names the redirect when one is present, otherwise encryption.
        if (!Strings.isNullOrEmpty(websiteRedirectLocation) || encryptionSettings.hasEncryption()) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                               "Not implemented: object %s with '%s'", resource,
                               (!Strings.isNullOrEmpty(websiteRedirectLocation)
                                ? ("website redirect=" + websiteRedirectLocation) : "encryption"));
            throw new S3Exception(S3ErrorCode.NotImplemented);
        }
    }

    /**
     * The parsed fields go through withUpdates and its result is returned. owner and timestampMs
     * come from the caller; MultipartRequest, for example, passes the tenant domain and 0.
     */
    StoredObject applyTo(StoredObject obj, String owner, long timestampMs)
    {
        return obj.withUpdates(null, null, owner, contentType, contentLanguage, expires, cacheControl,
                               contentDisposition, contentEncoding, timestampMs, storageClass, 0,
                               userMetadata, encryption, encryptionSettings);
    }

    /*
     * Drops aws-chunked from the Content-Encoding list and keeps the other
     * encodings.
     */
    private static String parseContentEncoding(Map headers)
    {
        // Example: 'gzip, aws-chunked' yields 'gzip', and 'aws-chunked' alone yields an empty
        // string, not null; only an absent or blank header gives null.
        final String encoding = ((String) headers.getOrDefault("Content-Encoding", "")).trim();
        if (Strings.isNullOrEmpty(encoding)) {
            return null;
        }
        List result = Lists.newArrayList();
        final String[] parts = encoding.split(",");
        for (String part : parts) {
            String trimmed = part.trim();
            if (!trimmed.equals("aws-chunked")) {
                result.add(trimmed);
            }
        }
        return Joiner.on(",").join(result);
    }

}
