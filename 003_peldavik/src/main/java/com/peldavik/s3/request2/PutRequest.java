/*
 * Turns an authenticated PUT on an object key into a fixed set of fields for the router. The
 * constructor picks one PutOperation from the sub-resources and headers and assigns every final
 * field on each path, leaving fields the operation does not use null or 0. The ACL case and the
 * tagging/retention/legal-hold case return early. Otherwise the part parameters are checked, the
 * target object is built from the metadata headers, Content-MD5 is normalised, and the copy-source
 * header decides between upload and copy. Each path ends with completeParsing on the context,
 * which S3Servlet checks after routing.
 */
package com.peldavik.s3.request2;

import com.google.common.base.Strings;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.S3Limits;
import com.peldavik.s3.acl.ResourcePath;
import com.peldavik.s3.acl.StorageClass;
import com.peldavik.s3.acl.StoredObject;
import com.peldavik.s3.auth.AuthContext;
import com.peldavik.s3.auth.UserStore2;
import com.peldavik.util.BinaryCodec;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A PUT on an object: an upload, a copy (x-amz-copy-source, with the metadata directive COPY,
 * REPLACE or MERGE), a part upload or part copy (partNumber and uploadId), or an ACL change
 * (acl); tagging, retention and legal-hold are named for the router, which offers none of them.
 * The target carries the metadata and access policy given in the headers.
 */
public class PutRequest extends BaseRequest {
    /**
     * Header naming the copy source as "/bucket/key" or "bucket/key", URL encoded; its presence
     * alone turns an upload into a copy.
     */
    static final String COPY_SOURCE = "x-amz-copy-source";
    /**
     * Header choosing COPY, REPLACE or MERGE for a whole-object copy, matched without regard to
     * case; part copies ignore it.
     */
    static final String METADATA_DIRECTIVE = "x-amz-metadata-directive";

    private final PutOperation operation;
    private final StoredObject target;
    private final AccessPolicy targetPolicy;
    /**
     * The source path, copy-source conditions and source range are set only for copies and are
     * null otherwise.
     */
    private final ResourcePath sourcePath;
    private final ConditionalHeaders2 copySourceInfo;
    private final ByteRange copySourceRange;
    private final String contentMd5;
    /**
     * uploadId is null and partNumber is 0 unless the request carries uploadId or partNumber; for
     * parts, partNumber lies in 1..S3Limits.maxMultipartParts.
     */
    private final String uploadId;
    private final int partNumber;

    public PutRequest(AuthContext request, UserStore2 users) throws S3Exception {
        super(request);
        Map headers = request.getHeaders();
        ResourcePath resource = request.getResourcePath();
        // Every object PUT needs a key, so a path naming only a bucket fails here before any
        // sub-resource is looked at.
        ErrorXml.requireValid(resource.hasKey());

        // The acl sub-resource is checked first, so a request that also names tagging or a copy
        // source is still treated as an ACL change.
        if (request.hasSubResource(SubResource.ACL)) {
            operation = PutOperation.acl;
            // With a body, the policy is built from the request; without one, it comes from the
            // principal and the request headers.
            targetPolicy = request.getContentLength() > 0 ? new AccessPolicy(request)
                    : new AccessPolicy(request.getPrincipal(), headers);
            // Grantees named in the policy are resolved against the user store before the target
            // is built, so a resolution error fails the request here.
            targetPolicy.resolveGrantees(users);
            // The target of an ACL change carries only the principal's canonical id, the new
            // policy, STANDARD storage class, zero values and empty maps; no object metadata from
            // the headers is used.
            target = resource.toKeyHandle().withUpdates(null, null, request.getPrincipal().getCanonicalId(),
                    null, null, null, null, null, null, 0, StorageClass.STANDARD, 0,
                    new HashMap<>(), targetPolicy, new EncryptionHeaders(new HashMap<>()));
            sourcePath = null;
            copySourceInfo = null;
            copySourceRange = null;
            contentMd5 = null;
            uploadId = null;
            partNumber = 0;
            // Each early return still marks the context as parsed and assigns every final field,
            // as the compiler requires.
            request.completeParsing();
            return;
        }

        // Object sub-resources the router has no case for: answered as it answers those.
        PutOperation other = request.hasSubResource(SubResource.TAGGING) ? PutOperation.tagging
                : request.hasSubResource(SubResource.RETENTION) ? PutOperation.retention
                : request.hasSubResource(SubResource.LEGAL_HOLD) ? PutOperation.legalHold : null;
        // These operations keep no data from the request: every field except operation is null or
        // 0.
        if (other != null) {
            operation = other;
            targetPolicy = null;
            target = null;
            sourcePath = null;
            copySourceInfo = null;
            copySourceRange = null;
            contentMd5 = null;
            uploadId = null;
            partNumber = 0;
            request.completeParsing();
            return;
        }

        String copySource = (String) headers.get(COPY_SOURCE);
        // Either parameter alone makes this a part request; the other one is then required below.
        boolean isPart = request.hasSubResource(SubResource.UPLOAD_ID)
                || request.hasSubResource(SubResource.PART_NUMBER);
        if (isPart) {
            uploadId = request.getParameter(SubResource.UPLOAD_ID);
            // A missing or empty uploadId is answered as NoSuchUpload rather than as a bad
            // argument.
            if (Strings.isNullOrEmpty(uploadId)) {
                throw new S3Exception(S3ErrorCode.NoSuchUpload);
            }
            try {
                // A missing or non-numeric partNumber becomes InvalidArgument, with the parse
                // error as the cause.
                partNumber = Integer.parseInt(request.getParameter(SubResource.PART_NUMBER));
            } catch (NumberFormatException | NullPointerException e) {
                throw new S3Exception(S3ErrorCode.InvalidArgument, e);
            }
            // Example: partNumber=0, or a value above S3Limits.maxMultipartParts, fails here; any
            // value from 1 up to that limit passes.
            ErrorXml.requireValid(partNumber > 0 && partNumber <= S3Limits.maxMultipartParts.get());
        } else {
            uploadId = null;
            partNumber = 0;
        }

        // Uploads and copies always take their policy from the headers, because the body is the
        // object data.
        targetPolicy = new AccessPolicy(request.getPrincipal(), headers);
        targetPolicy.resolveGrantees(users);
        // The metadata headers are applied to a fresh handle for the key; a negative content
        // length is stored as size 0.
        target = new ObjectMetadataHeaders(resource, headers, targetPolicy, users, request.getPrincipal())
                .applyTo(resource.toKeyHandle(), request.getPrincipal().getCanonicalId(),
                        Math.max(request.getContentLength(), 0));
        // Parsed before the copy-source check, so a malformed Content-MD5 fails with InvalidDigest
        // for copies too.
        contentMd5 = parseContentMd5((String) headers.get("Content-MD5"));

        if (Strings.isNullOrEmpty(copySource)) {
            operation = isPart ? PutOperation.UploadPart : PutOperation.UploadObject;
            sourcePath = null;
            copySourceInfo = null;
            copySourceRange = null;
        } else {
            // The source is parsed before the directive is read, so a versioned source answers
            // NotImplemented even when the directive is invalid.
            sourcePath = parseCopySource(copySource);
            copySourceInfo = new ConditionalHeaders2(headers);
            copySourceRange = new ByteRange(headers, "x-amz-copy-source-range");
            String directive = (String) headers.get(METADATA_DIRECTIVE);
            // A part copy ignores the metadata directive entirely.
            if (isPart) {
                operation = PutOperation.CopyPart;
            } else if (Strings.isNullOrEmpty(directive) || "COPY".equalsIgnoreCase(directive)) {
                operation = PutOperation.CopyObject;
            } else if ("REPLACE".equalsIgnoreCase(directive)) {
                operation = PutOperation.ReplaceObject;
            } else if ("MERGE".equalsIgnoreCase(directive)) {
                operation = PutOperation.MergeObject;
            } else {
                // Any other directive value, such as "MOVE", is rejected.
                throw new S3Exception(S3ErrorCode.InvalidArgument);
            }
        }
        request.completeParsing();
    }

    /** "/bucket/key" or "bucket/key", URL encoded; a versionId is not supported. */
    private ResourcePath parseCopySource(String copySource) throws S3Exception {
        // URLDecoder also turns '+' into a space, unlike S3Servlet.decode for request paths; the
        // undecoded header is kept alongside in the ResourcePath.
        String decoded = URLDecoder.decode(copySource, StandardCharsets.UTF_8);
        // The check runs on the decoded text, so an encoded "%3FversionId=" is caught as well.
        int query = decoded.indexOf("?versionId=");
        if (query >= 0) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Not implemented: copy from version %s", decoded);
            throw new S3Exception(S3ErrorCode.NotImplemented);
        }
        ResourcePath path = new ResourcePath(decoded, copySource);
        // Both bucket and key must be present, so "/bucket" alone or "/" fails as invalid.
        ErrorXml.requireValid(path.hasBucketName() && path.hasKey());
        return path;
    }

    /** The base64 Content-MD5 header in the lowercase hex form of ETags; null when absent. */
    private static String parseContentMd5(String header) throws S3Exception {
        if (Strings.isNullOrEmpty(header)) {
            return null;
        }
        try {
            // Surrounding whitespace is dropped before decoding; the catch below turns an
            // IllegalArgumentException from decoding into InvalidDigest.
            byte[] md5 = BinaryCodec.decodeBase64(header.trim());
            // An MD5 digest is 16 bytes; any other decoded length is InvalidDigest.
            if (md5.length != 16) {
                throw new S3Exception(S3ErrorCode.InvalidDigest);
            }
            // 16 bytes always yield exactly 32 characters.
            return BinaryCodec.toHex(md5).toLowerCase();
        } catch (IllegalArgumentException e) {
            throw new S3Exception(S3ErrorCode.InvalidDigest, e);
        }
    }

    /**
     * Never null, because every constructor path that returns assigns an operation.
     */
    public PutOperation getOperation() {
        return operation;
    }

    /** The object as it is to be stored, with the metadata and policy of the request. */
    public StoredObject getTarget() {
        return target;
    }

    /**
     * Null unless the operation is CopyObject, ReplaceObject, MergeObject or CopyPart.
     */
    public ResourcePath getSourcePath() {
        return sourcePath;
    }

    /** The copy-source conditions (x-amz-copy-source-if-*). */
    public ConditionalHeaders2 getCopySourceInfo() {
        // Null whenever getSourcePath is null.
        return copySourceInfo;
    }

    /** The access policy the copy gets. */
    public AccessPolicy getTargetPolicy() {
        // Also set for uploads and ACL changes; null only for tagging, retention and legal-hold.
        return targetPolicy;
    }

    public ByteRange getCopySourceRange() {
        return copySourceRange;
    }

    /**
     * Null when no Content-MD5 header was sent, and for ACL and tagging/retention/legal-hold
     * requests; otherwise 32 lowercase hex characters.
     */
    public String getContentMd5() {
        return contentMd5;
    }

    public String getUploadId() {
        return uploadId;
    }

    /**
     * 0 for every operation except UploadPart and CopyPart.
     */
    public int getPartNumber() {
        return partNumber;
    }
}
