/*
 * Routes each parsed S3 request to the matching handler for buckets, objects or multipart uploads.
 * Each public method switches on the request's subresource and resolves a fresh BucketClient from
 * the caller's session credentials. It then delegates to one of three handlers, which are built
 * once in the constructor and shared by all calls. Subresources with no case are logged at INFO
 * level and answered with NotImplemented. getBucketClient turns client-factory failures into S3
 * error codes, so any case that needs an existing bucket can fail with AccessDenied or
 * NoSuchBucket before its handler runs.
 */
package com.peldavik.s3.request;

import com.peldavik.client.BucketNotFoundException;
import com.peldavik.client.bucket.BucketClient;
import com.peldavik.client.bucket.BucketClientFactory;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;
import com.peldavik.s3.model.ObjectPath;
import com.peldavik.s3.api.BucketScopedRequest;
import com.peldavik.s3.api.DeleteBucketRequest;
import com.peldavik.s3.api.DeleteObjectRequest;
import com.peldavik.s3.api.GetBucketQueryRequest;
import com.peldavik.s3.api.GetBucketRequest;
import com.peldavik.s3.api.GetObjectRequest;
import com.peldavik.s3.api.HeadObjectRequest;
import com.peldavik.s3.api.ListBucketsRequest;
import com.peldavik.s3.api.PostBucketRequest;
import com.peldavik.s3.api.PostObjectRequest;
import com.peldavik.s3.api.PutBucketRequest;
import com.peldavik.s3.api.PutObjectRequest;
import com.peldavik.s3.api.S3ErrorCode;
import com.peldavik.s3.api.S3Exception;
import com.peldavik.s3.api.S3Response;
import com.peldavik.s3.http.CompleteRequest;
import com.peldavik.s3.tempfiles.BucketHandler;
import com.peldavik.s3.tempfiles.MultipartOperations;
import com.peldavik.s3.tempfiles.MultipartUploadListing;
import com.peldavik.s3.tempfiles.ObjectListing;
import com.peldavik.s3.tempfiles.ObjectOperations;

import java.io.IOException;

/**
 * Translates incoming S3 requests into internal ones and forwards them to the
 * actual implementation.
 */
public class S3RequestRouter {

    /**
     * Asked for a new client on every request; the router keeps no client between calls.
     */
    private final BucketClientFactory clientFactory;
    private final BucketHandler bucketOps;
    private final ObjectOperations objectOps;
    private final MultipartOperations multipartOps;

    /**
     * The assert only runs when assertions are enabled. objectListing is handed to both the object
     * and the multipart handler, so the two share one instance.
     */
    public S3RequestRouter(BucketClientFactory clientFactory, ObjectListing objectListing) {
        assert clientFactory != null;

        this.clientFactory = clientFactory;
        this.bucketOps = new BucketHandler(clientFactory);
        this.objectOps = new ObjectOperations(objectListing);
        this.multipartOps = new MultipartOperations(objectListing);
    }

    /**
     * The bucket client is resolved first, so a missing or forbidden bucket fails here with
     * NoSuchBucket or AccessDenied before the head check runs.
     */
    public S3Response getBucketRequest(GetBucketRequest request) throws S3Exception {
        return bucketOps.headBucket(bucketFor(request), request);
    }

    /* Bucket APIs */

    public S3Response putBucket(PutBucketRequest request) throws S3Exception {
        // acl and cors need an existing bucket, so a client is resolved for them. Create (none)
        // passes only the request, because the bucket does not exist yet.
        switch (request.getSubresource()) {
            case acl: return bucketOps.setAcl(bucketFor(request), request);
            case cors: return bucketOps.setCors(bucketFor(request), request);
            case none: return bucketOps.createBucket(request);
            default:
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Not implemented: PUT bucket %s with query '%s'",
                        request.getRequestContext().getBucketPath(), request.getSubresource());
                throw new S3Exception(S3ErrorCode.NotImplemented);
        }
    }

    public S3Response getBucketOperation(GetBucketQueryRequest request) throws S3Exception {
        switch (request.getSubresource()) {
            case cors: return bucketOps.getCors(bucketFor(request), request);
            case acl: return bucketOps.getAcl(bucketFor(request), request);
            // The upload listing is built on the same client that is passed to the handler, so
            // both act on one bucket.
            case ListMultipartUploads:
                BucketClient b = bucketFor(request);
                return multipartOps.listMultipartUploads(b, new MultipartUploadListing(b), request);
            // The boolean flag selects the V2 listing: false here, true for ListObjectsV2.
            case ListObjects: return objectOps.listObjects(bucketFor(request), request, false);
            case ListObjectsV2: return objectOps.listObjects(bucketFor(request), request, true);
            case Location: return bucketOps.getLocation(bucketFor(request), request);
            case Versioning: return bucketOps.getVersioning(bucketFor(request), request);
            default:
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Not implemented: GET bucket %s with query '%s'",
                        request.getBucketPath(), request.getSubresource());
                throw new S3Exception(S3ErrorCode.NotImplemented);
        }
    }

    public S3Response deleteBucket(DeleteBucketRequest request) throws S3Exception {
        switch (request.getSubresource()) {
            case cors: return bucketOps.deleteCors(bucketFor(request), request);
            // Like createBucket, deletion gets no client from the router; only the CORS removal
            // resolves one.
            case none: return bucketOps.deleteBucket(request);
            default:
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Not implemented: DELETE bucket %s with query '%s'",
                        request.getRequestContext().getBucketPath(),
                        request.getSubresource());
                throw new S3Exception(S3ErrorCode.NotImplemented);
        }
    }

    /**
     * CompleteRequest is not a BucketScopedRequest, so the credentials and bucket name are read
     * from it directly rather than through bucketFor.
     */
    public S3Response handleBucketRequest(CompleteRequest request) throws S3Exception {
        BucketClient b = null;
        try {
            b = getBucketClient(request.getSession().getUserCredentials(),
                    request.getBucketPath().getBucket().getName());
        } catch (S3Exception e) {
            // A missing bucket is tolerated, and b then stays null for the preflight call. Any
            // other code, such as AccessDenied, is rethrown.
            if (e.getErrorCode() != S3ErrorCode.NoSuchBucket) {
                throw e;
            }
        }
        try {
            return bucketOps.corsPreFlight(b, request);
        } catch (IllegalStateException e) {
            // An IllegalStateException from the preflight is reported to the client as
            // InternalError.
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    /* Object APIs */

    public S3Response putObject(PutObjectRequest request) throws S3Exception {
        switch (request.getSubresource()) {
            case acl: return objectOps.setObjectAcl(bucketFor(request), request);
            case UploadObject: return objectOps.uploadObject(bucketFor(request), request);
            // The source client is resolved from the copy source's path. It is reused as the
            // target when both paths name an equal bucket, which saves a second createClient call.
            // Otherwise the target is resolved from the request's own bucket. CopyObject and
            // CopyPart below follow the same pattern.
            case ReplaceObject: {
                BucketClient sourceBucket = bucketFor(request, request.getSource());
                BucketClient targetBucket = sourceBucket;
                if (!request.getSource().getBucket().equals(request.getBucketPath().getBucket())) {
                    targetBucket = bucketFor(request);
                }
                return objectOps.replaceObject(sourceBucket, targetBucket, request);
            }
            case MergeObject: return objectOps.mergeObject(bucketFor(request), request);
            case CopyObject: {
                BucketClient sourceBucket = bucketFor(request, request.getSource());
                BucketClient targetBucket = sourceBucket;
                if (!request.getSource().getBucket().equals(request.getBucketPath().getBucket())) {
                    targetBucket = bucketFor(request);
                }
                return objectOps.copyObject(sourceBucket, targetBucket, request);
            }
            case UploadPart: return multipartOps.uploadPart(bucketFor(request), request);
            case CopyPart: {
                BucketClient sourceBucket = bucketFor(request, request.getSource());
                BucketClient targetBucket = sourceBucket;
                if (!request.getSource().getBucket().equals(request.getBucketPath().getBucket())) {
                    targetBucket = bucketFor(request);
                }
                return multipartOps.copyPart(sourceBucket, targetBucket, request);
            }
            default:
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Not implemented: PUT object %s with query '%s'",
                        request.getRequestContext().getBucketPath(),
                        request.getSubresource());
                throw new S3Exception(S3ErrorCode.NotImplemented);
        }
    }

    public S3Response headObject(HeadObjectRequest request) throws S3Exception {
        return objectOps.headObject(bucketFor(request), request);
    }

    public S3Response postObject(PostObjectRequest request) throws S3Exception {
        switch (request.getSubresource()) {
            // A local declared in one switch case stays in scope for later cases but is not
            // initialized there. That is why InitiateMultipartUpload assigns b without declaring
            // it again.
            case CompleteMultipartUpload:
                BucketClient b = bucketFor(request);
                // Each multipart call gets a new MultipartUploadListing bound to the resolved
                // client; no listing is kept between requests.
                return multipartOps.completeMultipartUpload(b, new MultipartUploadListing(b), request);
            case InitiateMultipartUpload:
                b = bucketFor(request);
                return multipartOps.initiateMultipartUpload(b, new MultipartUploadListing(b), request);
            default:
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Not implemented: POST object %s with query '%s'",
                        request.getBucketPath(), request.getSubresource());
                throw new S3Exception(S3ErrorCode.NotImplemented);
        }
    }

    public S3Response postBucket(PostBucketRequest request) throws S3Exception {
        switch (request.getSubresource()) {
            case DeleteObjects:
                return objectOps.deleteObjects(bucketFor(request), request);
            case none:
                return objectOps.postBucketObject(bucketFor(request), request);
            default:
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Not implemented: POST bucket %s with query '%s'",
                        request.getBucketPath(), request.getSubresource());
                throw new S3Exception(S3ErrorCode.NotImplemented);
        }
    }

    public S3Response getObject(GetObjectRequest request) throws S3Exception {
        switch (request.getSubresource()) {
            case acl:
                return objectOps.getObjectAcl(bucketFor(request), request);
            // On an object path this lists the parts of one upload. Unlike the other multipart
            // cases, no upload listing is built.
            case ListMultipartUpload:
                return multipartOps.listParts(bucketFor(request),  request);
            case none:
                return objectOps.getObject(bucketFor(request), request);
            case tagging:
                return objectOps.getObjectTagging(bucketFor(request), request);
            default:
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Not implemented: GET object %s with query '%s'",
                        request.getBucketPath(), request.getSubresource());
                throw new S3Exception(S3ErrorCode.NotImplemented);
        }
    }

    public S3Response deleteObject(DeleteObjectRequest request) throws S3Exception {
        switch (request.getSubresource()) {
            // Aborting an upload uses the same client-plus-listing pairing as completing or
            // starting one.
            case DeleteMultipartUpload:
                BucketClient bucket = bucketFor(request);
                return multipartOps.abortMultipartUpload(bucket, new MultipartUploadListing(bucket), request);
            case none:
                return objectOps.deleteObject(bucketFor(request), request);
            default:
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Not implemented: DELETE object %s with query '%s'",
                        request.getRequestContext().getBucketPath(), request.getSubresource());
                throw new S3Exception(S3ErrorCode.NotImplemented);
        }
    }

    /* Service APIs */

    public S3Response listBuckets(ListBucketsRequest request) {
        // The service-level listing resolves no bucket client and declares no S3Exception.
        return bucketOps.listBuckets(request);
    }

    /* Utils */

    private BucketClient bucketFor(BucketScopedRequest request) throws S3Exception {
        // The bucket is taken from the request's own bucket path.
        return bucketFor(request, request.getRequestContext().getBucketPath());
    }

    private BucketClient bucketFor(BucketScopedRequest request, ObjectPath path) throws S3Exception {
        // Credentials always come from the request's session, while path chooses the bucket. This
        // lets copy sources be opened with the requester's identity.
        return getBucketClient(request.getRequestContext().getSession().getUserCredentials(), path.getBucket().getName());
    }

    /**
     * Only the catch-all branch logs, at ERROR level. Denied access maps to AccessDenied and a
     * missing bucket to NoSuchBucket without logging, and handleBucketRequest relies on that
     * NoSuchBucket code. State, argument and I/O failures become InternalError with the cause
     * attached.
     */
    public BucketClient getBucketClient(RPC.UserCredentials credentials, String volumeUUID) throws S3Exception {
        try {
            return clientFactory.createClient(credentials, volumeUUID);
        } catch (AccessDeniedException e) {
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (BucketNotFoundException e) {
            throw new S3Exception(S3ErrorCode.NoSuchBucket, e);
        } catch (IllegalStateException | IllegalArgumentException |
                IOException e) {
            Logging.logError(Logging.LEVEL_ERROR, this, null,
                    "Peldavik client could not be initialized for bucket %s because %s.", volumeUUID, e);
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }
}
