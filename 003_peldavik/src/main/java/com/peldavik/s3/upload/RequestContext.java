/*
 * Serves the bucket-level requests of the S3 interface: create, delete, head and list buckets,
 * plus the ACL, CORS, versioning and location sub-resources. Each handler starts a timer on the
 * shared bucket latency metric, checks the caller's principal where it changes state, and works
 * through the BucketManager or the bucket's own file system client. On success the timer goes into
 * the returned Response2; on failure the catch block records it under the operation's name and
 * passes the cause through toS3Exception, which turns file system and client errors into S3 error
 * codes. A bucket's access policy is kept as the ACL of its root directory.
 */
package com.peldavik.s3.upload;

import com.peldavik.client.FileStatus;
import com.peldavik.client.FileSystemClient;
import com.peldavik.client.VolumeNotFoundException;
import com.peldavik.client.bucket.Bucket;
import com.peldavik.client.bucket.BucketAlreadyExistsException;
import com.peldavik.client.bucket.BucketManager;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.DIRBUCKETS$CORSConfiguration;
import com.peldavik.proto.GlobalTypes$AccessControlList$Builder;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.s3.S3Operation;
import com.peldavik.s3.acl.AclUtils;
import com.peldavik.s3.acl.MetadataMapper;
import com.peldavik.s3.acl.ObjectType;
import com.peldavik.s3.acl.ResourcePath;
import com.peldavik.s3.auth.AccessChecker;
import com.peldavik.s3.auth.AuthContext;
import com.peldavik.s3.auth.Grantee;
import com.peldavik.s3.auth.GranteeType;
import com.peldavik.s3.request2.AclResponses;
import com.peldavik.s3.request2.BaseRequest;
import com.peldavik.s3.request2.BucketConfigRequest;
import com.peldavik.s3.request2.BucketConfigRequest2;
import com.peldavik.s3.request2.BucketRequest;
import com.peldavik.s3.request2.BucketRequest2;
import com.peldavik.s3.request2.ListBucketsRequest;
import com.peldavik.s3.request2.ListBucketsResponse;
import com.peldavik.s3.request2.Permission;
import com.peldavik.s3.request2.Response2;
import com.peldavik.s3.request2.S3ErrorCode;
import com.peldavik.s3.request2.S3Exception;
import com.peldavik.s3.request2.XmlResponses;

import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handles the requests on buckets: create, delete, list, head, and their ACL, CORS, versioning
 * and location sub-resources.
 */
public class RequestContext {

    /** When set, every bucket creation is refused with AccessDenied. */
    private static final BooleanConstant DENY_BUCKET_CREATION =
            new BooleanConstant("peldavik.s3.denyBucketCreation", false);

    /**
     * A single static metric shared by every instance and every handler here; the operation name
     * passed on recording tells the request kinds apart.
     */
    private static final LatencyMetric bucketLatency = new LatencyMetric(
            "/s3/bucket/latency", "Total latency of bucket requests", LatencyMetric.DEFAULT_BUCKETS);

    /**
     * Path that every call here uses for the bucket's root directory, whose ACL holds the bucket's
     * access policy.
     */
    private static final String ROOT = "";

    /**
     * All bucket creation, deletion, listing and CORS changes go through this manager.
     */
    private final BucketManager buckets;

    public RequestContext(BucketManager buckets) {
        this.buckets = buckets;
    }

    /**
     * Creates the bucket with the requested access policy on its root directory. The owner keeps
     * full control.
     */
    public Response2 createBucket(BucketConfigRequest2 request) throws S3Exception {
        // The switch is read before the timer starts, so a refused creation records no latency.
        if (DENY_BUCKET_CREATION.get()) {
            throw new S3Exception(S3ErrorCode.AccessDenied);
        }
        LatencyTimer latency = bucketLatency.start();
        try {
            AccessChecker.check(request.getRequest().getPrincipal());
            String name = request.getBucket().getName();
            // The bucket exists from this call on; its root ACL is written only afterwards, once
            // the owner grant has been settled.
            Bucket bucket = buckets.createBucket(name, credentials(request),
                    MetadataMapper.DEFAULT_DIRECTORY_MODE.get());
            // If the request already grants FULL_CONTROL, nothing is added. Otherwise the caller's
            // canonical id gets it, so the creator cannot lock itself out.
            if (!request.getAccessPolicy().hasGrant(Permission.FULL_CONTROL)) {
                request.getAccessPolicy().addGrant(Permission.FULL_CONTROL,
                        new Grantee(GranteeType.ID, request.getRequest().getPrincipal().getCanonicalId()));
            }
            ObjectWriter.writeAcl(bucket.getFileSystem(), ROOT, request.getAccessPolicy(), ObjectType.FOLDER);
            Map<String, String> headers = headers(bucket, request);
            // The Location header is ResourcePath.SEPARATOR followed by the bucket name.
            headers.put("Location", ResourcePath.SEPARATOR + name);
            return new Response2(200, headers, null, latency, S3Operation.CREATE.toString());
        } catch (Throwable t) {
            latency.record(S3Operation.CREATE.toString());
            throw toS3Exception(t);
        }
    }

    /** Deletes an empty bucket, after removing what is left of aborted uploads. */
    public Response2 deleteBucket(BucketConfigRequest request) throws S3Exception {
        LatencyTimer latency = bucketLatency.start();
        try {
            AccessChecker.check(request.getRequest().getPrincipal());
            String name = request.getBucket().getName();
            RPC$UserCredentials credentials = credentials(request);
            // Emptiness is checked before anything is removed, so a bucket that still has objects
            // keeps its upload directories and fails with BucketNotEmpty.
            if (!buckets.isBucketEmpty(name, credentials, ListingFilter.INSTANCE, 6)) {
                throw new S3Exception(S3ErrorCode.BucketNotEmpty);
            }
            Bucket bucket = buckets.getBucket(credentials, name);
            // Both upload directories are cleared before deleteBucket runs. If deleteBucket still
            // meets a non-empty root, toS3Exception maps the DirectoryNotEmptyException to
            // BucketNotEmpty.
            deleteRecursively(bucket.getFileSystem(), MultipartUploads.MULTIPART_DIR);
            deleteRecursively(bucket.getFileSystem(), ObjectUploader.UPLOAD_DIR);
            buckets.deleteBucket(name, credentials);
            return new Response2(204, headers(bucket, request), null, latency, S3Operation.DELETE.toString());
        } catch (Throwable t) {
            latency.record(S3Operation.DELETE.toString());
            throw toS3Exception(t);
        }
    }

    /** A missing bucket (null) is NoSuchBucket; otherwise the caller must see its root. */
    public Response2 headBucket(Bucket bucket, AuthContext request) throws S3Exception {
        // A null bucket is rejected before the timer starts, so no latency is recorded for it.
        if (bucket == null) {
            throw new S3Exception(S3ErrorCode.NoSuchBucket);
        }
        LatencyTimer latency = bucketLatency.start();
        try {
            // Opening the root is the existence and visibility check. Its failure, such as
            // VolumeNotFoundException or an access error, becomes NoSuchBucket or AccessDenied
            // through toS3Exception.
            bucket.getFileSystem().openVolumeWithOptions(ROOT, true, true);
            return new Response2(200, bucket.getHeaderFactory().createHeaders(request.getRequestId(),
                    request.getHostId(), true, bucket.getBucketName()), null, latency, S3Operation.EXISTS.toString());
        } catch (Throwable t) {
            latency.record(S3Operation.EXISTS.toString());
            throw toS3Exception(t);
        }
    }

    /**
     * A bucket-level request handled here is answered as a HEAD on the bucket.
     */
    public Response2 handleBucketRequest(Bucket bucket, BucketRequest2 request) throws S3Exception {
        return headBucket(bucket, request.getRequest());
    }

    /**
     * The buckets of the caller's account with their creation time (of their root directory).
     * A bucket whose root the caller may not read is left out.
     */
    public Response2 listBuckets(ListBucketsRequest request) {
        LatencyTimer latency = bucketLatency.start();
        try {
            AccessChecker.check(request.getRequest().getPrincipal());
            List<com.peldavik.s3.acl.Bucket> result = new ArrayList<>();
            for (Bucket b : buckets.listBuckets(credentials(request))) {
                try {
                    // Each bucket is tried on its own. Any failure opening its root skips only
                    // that bucket and logs it at INFO level; the listing itself does not fail.
                    FileStatus root = b.getFileSystem().openVolumeWithOptions(ROOT, true, true);
                    // The root's ctime is in seconds and the response wants milliseconds, so 5
                    // becomes 5000.
                    long created = root.getStat().getPosixAttrs().getCtimeS() * 1000L;
                    result.add(new ResourcePath(b.getBucketName(), null).toBucketHandle()
                            .withMetadata(b.getAccountId(), created));
                } catch (Throwable t) {
                    Logging.logMessage(Logging.LEVEL_INFO, this, "Bucket %s is not listed for %s: %s",
                            b.getBucketName(), request.getRequest().getPrincipal(), t);
                }
            }
            // The headers are built here rather than by a bucket's header factory because the
            // listing is not about one bucket. LinkedHashMap keeps them in insertion order.
            Map<String, String> headers = new java.util.LinkedHashMap<>();
            headers.put("x-amz-request-id", request.getRequest().getRequestId());
            headers.put("x-amz-id-2", request.getRequest().getHostId());
            headers.put("Content-Type", "application/xml");
            return ListBucketsResponse.buildListBucketsResponse(headers, request, result, latency);
        } catch (Throwable t) {
            latency.record(S3Operation.LIST.toString());
            // listBuckets declares no S3Exception, so sneakyThrow lets the checked exception out
            // unchanged. The leading throw only tells the compiler that this path ends here.
            throw sneakyThrow(toS3Exception(t));
        }
    }

    public Response2 putBucketAcl(Bucket bucket, BucketConfigRequest2 request) throws S3Exception {
        LatencyTimer latency = bucketLatency.start();
        try {
            AccessChecker.check(request.getRequest().getPrincipal());
            // As at creation, the owner keeps full control unless the request grants it.
            if (!request.getAccessPolicy().hasGrant(Permission.FULL_CONTROL)) {
                // Unlike createBucket, the full-control grant goes to the bucket's account id, not
                // to the caller.
                request.getAccessPolicy().addGrant(Permission.FULL_CONTROL,
                        new Grantee(GranteeType.ID, bucket.getAccountId()));
            }
            // the search permission the bucket's objects gave their grantees (ObjectWriter.grantSearch) stays
            FileSystemClient fs = bucket.getFileSystem();
            // The new ACL is built from the requested policy alone and replaces the root ACL
            // whole.
            GlobalTypes$AccessControlList$Builder acl =
                    AclUtils.forType(ObjectType.FOLDER).grantAll(request.getAccessPolicy()).build().toBuilder();
            // The old ACL is read before setAcl overwrites it. Only entries whose permissions
            // equal ObjectWriter.SEARCH exactly are carried over; entries that combine SEARCH with
            // other bits are dropped.
            fs.getAcl(ROOT).getEntriesList().stream().filter(e -> e.getPermissions() == ObjectWriter.SEARCH)
                    .forEach(acl::addEntries);
            fs.setAcl(ROOT, acl.build());
            return new Response2(200, headers(bucket, request), null, latency, S3Operation.SET_ACL.toString());
        } catch (Throwable t) {
            latency.record(S3Operation.SET_ACL.toString());
            throw toS3Exception(t);
        }
    }

    public Response2 getBucketAcl(Bucket bucket, BucketRequest request) throws S3Exception {
        LatencyTimer latency = bucketLatency.start();
        try {
            FileStatus root = bucket.getFileSystem().openVolumeWithOptions(ROOT, false, true);
            // The policy is rebuilt from the root's status and the bucket's account id.
            return AclResponses.buildAclResponse(headers(bucket, request),
                    CpuTopologyProvider.policyFor(bucket.getAccountId(), root), latency);
        } catch (Throwable t) {
            latency.record(S3Operation.GET_ACL.toString());
            throw toS3Exception(t);
        }
    }

    public Response2 putBucketCors(Bucket bucket, BucketConfigRequest2 request) throws S3Exception {
        LatencyTimer latency = bucketLatency.start();
        try {
            AccessChecker.check(request.getRequest().getPrincipal());
            buckets.updateCorsConfiguration(bucket.getBucketName(), request.getCorsConfiguration(),
                    credentials(request));
            return new Response2(200, headers(bucket, request), null, latency, S3Operation.SET_CORS.toString());
        } catch (Throwable t) {
            latency.record(S3Operation.SET_CORS.toString());
            throw toS3Exception(t);
        }
    }

    public Response2 getBucketCors(Bucket bucket, BucketRequest request) throws S3Exception {
        LatencyTimer latency = bucketLatency.start();
        try {
            DIRBUCKETS$CORSConfiguration cors = buckets.getCorsConfiguration(bucket.getBucketName());
            // A missing configuration and one with zero rules both answer NoSuchCORSConfiguration.
            // The exception is thrown inside the try, so it still records latency and passes
            // through toS3Exception unchanged.
            if (cors == null || cors.getCorsRuleCount() == 0) {
                throw new S3Exception(S3ErrorCode.NoSuchCORSConfiguration);
            }
            return XmlResponses.buildCorsResponse(request, cors, headers(bucket, request), latency);
        } catch (Throwable t) {
            latency.record(S3Operation.GET_CORS.toString());
            throw toS3Exception(t);
        }
    }

    public Response2 deleteBucketCors(Bucket bucket, BucketConfigRequest request) throws S3Exception {
        LatencyTimer latency = bucketLatency.start();
        try {
            AccessChecker.check(request.getRequest().getPrincipal());
            buckets.deleteCorsConfiguration(bucket.getBucketName(), credentials(request));
            return new Response2(204, headers(bucket, request), null, latency, S3Operation.DELETE_CORS.toString());
        } catch (Throwable t) {
            latency.record(S3Operation.DELETE_CORS.toString());
            throw toS3Exception(t);
        }
    }

    public Response2 getBucketVersioning(Bucket bucket, BucketRequest request) throws S3Exception {
        // No try block here, so a failure inside the builder records nothing through this class.
        return XmlResponses.buildVersioningResponse(headers(bucket, request), request, bucketLatency.start());
    }

    public Response2 getBucketLocation(Bucket bucket, BucketRequest request) throws S3Exception {
        return XmlResponses.buildLocationResponse(headers(bucket, request), request, bucketLatency.start());
    }

    /**
     * The bucket-name flag and the name come from the request context; the name is null when the
     * context has none.
     */
    private static Map<String, String> headers(Bucket bucket, BaseRequest request) {
        return bucket.getHeaderFactory().createHeaders(request.getRequest().getRequestId(),
                request.getRequest().getHostId(), request.getContext().hasBucketName(),
                request.getContext().hasBucketName() ? request.getContext().getBucketName() : null);
    }

    private static RPC$UserCredentials credentials(BaseRequest request) {
        return request.getRequest().getPrincipal().getUserCredentials();
    }

    /** Removes a directory tree of the bucket; a missing one is fine. */
    private static void deleteRecursively(FileSystemClient client, String path) throws IOException {
        try {
            Iterator<FileStatus> children = client.listDirectory(path, null, null, 100, true, true);
            while (children.hasNext()) {
                FileStatus child = children.next();
                if (child.isDirectory()) {
                    deleteRecursively(client, child.getPath());
                } else {
                    client.removeFile(child.getPath());
                }
            }
            client.removeXattrs(path); // rmdir, as ObjectService removes directories
        } catch (NoSuchFileException e) {
            // nothing left
        }
    }

    /**
     * The checks run in order and the first match wins, so S3Exception comes back as it is and the
     * specific types are tested before ServiceException. Only the final fallback logs; anything
     * unmatched becomes InternalError.
     */
    static S3Exception toS3Exception(Throwable t) {
        if (t instanceof S3Exception) {
            return (S3Exception) t;
        }
        if (t instanceof BucketAlreadyExistsException) {
            return new S3Exception(S3ErrorCode.BucketAlreadyExists, t);
        }
        if (t instanceof AccessDeniedException || t instanceof java.nio.file.AccessDeniedException) {
            return new S3Exception(S3ErrorCode.AccessDenied, t);
        }
        if (t instanceof VolumeNotFoundException || t instanceof NoSuchFileException) {
            return new S3Exception(S3ErrorCode.NoSuchBucket, t);
        }
        if (t instanceof DirectoryNotEmptyException) {
            return new S3Exception(S3ErrorCode.BucketNotEmpty, t);
        }
        if (t instanceof IllegalArgumentException) {
            return new S3Exception(S3ErrorCode.InvalidArgument, t);
        }
        if (t instanceof com.peldavik.foundation.ServiceException) {
            return S3Exception.from((com.peldavik.foundation.ServiceException) t);
        }
        Logging.logError(Logging.LEVEL_ERROR, RequestContext.class, t);
        return new S3Exception(S3ErrorCode.InternalError, t);
    }

    /**
     * Relies on erasure: the cast to T is never checked at runtime, so a checked Throwable leaves
     * without being declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
