/*
 * Maps each incoming S3 request onto an operation of one of three handlers: bucket operations over
 * the bucket manager, and object and multipart operations that share one uploader. Each route
 * method switches on the request's kind or operation, opens the bucket named by the request's
 * resource path through the manager with the caller's credentials, and hands that bucket and the
 * request to the chosen handler. Bucket opening always goes through openBucketClient, which turns
 * client failures into S3 error codes. Kinds without a case are logged at info level and answered
 * with NotImplemented, so adding an operation means adding a case here.
 */
package com.peldavik.s3.request;

import com.peldavik.client.VolumeNotFoundException;
import com.peldavik.client.bucket.Bucket;
import com.peldavik.client.bucket.BucketManager;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.s3.upload.MultipartRequestHandler;
import com.peldavik.s3.upload.MultipartUploads;
import com.peldavik.s3.upload.ObjectService;
import com.peldavik.s3.upload.ObjectUploader;
import com.peldavik.s3.upload.RequestContext;
import com.peldavik.s3.acl.ResourcePath;
import com.peldavik.s3.request2.BaseRequest;
import com.peldavik.s3.request2.DeleteObjectRequest;
import com.peldavik.s3.request2.GetObjectRequest;
import com.peldavik.s3.request2.HeadObjectRequest;
import com.peldavik.s3.request2.ListBucketsRequest;
import com.peldavik.s3.request2.PutRequest;
import com.peldavik.s3.request2.MultipartRequest;
import com.peldavik.s3.request2.BucketRequest2;
import com.peldavik.s3.request2.BucketConfigRequest2;
import com.peldavik.s3.request2.BucketConfigRequest;
import com.peldavik.s3.request2.BucketRequest;
import com.peldavik.s3.request2.PostObjectRequest;
import com.peldavik.s3.request2.Response2;
import com.peldavik.s3.request2.S3Exception;
import com.peldavik.s3.request2.S3ErrorCode;
import com.peldavik.s3.auth.AuthContext;

import java.io.IOException;

/** Routes S3 bucket and object requests to their handlers. */
public class BucketRequestRouter {
    /**
     * Shared by bucketOps and openBucketClient, so bucket lookups and bucket operations use the
     * same manager.
     */
    private final BucketManager client;
    private final RequestContext bucketOps;
    /**
     * objectOps and multipartOps are built on the same uploader instance passed to the
     * constructor.
     */
    private final ObjectService objectOps;
    private final MultipartRequestHandler multipartOps;

    public BucketRequestRouter(BucketManager client, ObjectUploader uploader) {
        // Only checked when assertions are enabled; otherwise a null client fails later, at the
        // first bucket lookup.
        assert client != null;
        this.client = client;
        this.bucketOps = new RequestContext(this.client);
        this.objectOps = new ObjectService(uploader);
        this.multipartOps = new MultipartRequestHandler(uploader);
    }
    
    public Response2 routeGetBucketHead(BucketRequest2 request) throws S3Exception {
        // The bucket is opened before the handler runs, so a missing bucket surfaces as
        // NoSuchBucket from openBucketClient.
        return bucketOps.handleBucketRequest(resolveBucket(request), request);
    }
    
    public Response2 routePutBucket(BucketConfigRequest2 request) throws S3Exception {
        switch (request.getConfigType()) {
        case acl:
            return bucketOps.putBucketAcl(resolveBucket(request), request);
        case none:
            // Creation receives only the request and no opened bucket, because the bucket it names
            // is not expected to exist yet.
            return bucketOps.createBucket(request);
        case cors:
            return bucketOps.putBucketCors(resolveBucket(request), request);
        default:
            Logging.logMessage(Logging.LEVEL_INFO, this, 
                "Not implemented: PUT bucket %s with query '%s'",
                    request.getRequest().getContext(), request.getConfigType());
            throw new S3Exception(S3ErrorCode.NotImplemented);
        }
    }
    
    public Response2 routeGetBucket(BucketRequest request) throws S3Exception {
        switch (request.getKind()) {
        case acl:
            return bucketOps.getBucketAcl(resolveBucket(request), request);
        // The MultipartUploads view is built over the bucket opened just above, so both arguments
        // refer to the same bucket client.
        case ListMultipartUploads:
            {
                Bucket bucket = resolveBucket(request);
                return multipartOps.listUploadsRequest(
                        bucket, new MultipartUploads(bucket), request);
            }
        case ListObjects:
            // The final flag selects the listing variant: false for ListObjects, true for
            // ListObjectsV2.
            return objectOps.listObjects(resolveBucket(request), request, false);
        case ListObjectsV2:
            return objectOps.listObjects(resolveBucket(request), request, true);
        case ListObjectVersions:
            return objectOps.listObjectVersions(resolveBucket(request), request);
        case Versioning:
            return bucketOps.getBucketVersioning(resolveBucket(request), request);
        case Location:
            return bucketOps.getBucketLocation(resolveBucket(request), request);
        case cors:
            return bucketOps.getBucketCors(resolveBucket(request), request);
        default:
            Logging.logMessage(Logging.LEVEL_INFO, this,
                "Not implemented: GET bucket %s with query '%s'",
                    request.getContext(), request.getKind());
            throw new S3Exception(S3ErrorCode.NotImplemented);
        }
    }

    public Response2 routeDeleteBucket(BucketConfigRequest request) throws S3Exception {
        switch (request.getConfigType()) {
        case none:
            // Deleting the bucket itself passes only the request, so no bucket client is opened
            // here, unlike the cors case below.
            return bucketOps.deleteBucket(request);
        case cors:
            return bucketOps.deleteBucketCors(resolveBucket(request), request);
        default:    
            Logging.logMessage(Logging.LEVEL_INFO, this, 
                "Not implemented: DELETE bucket %s with query '%s'",
                request.getRequest().getContext(), request.getConfigType());
                throw new S3Exception(S3ErrorCode.NotImplemented);
        }
    }
    
    /** A missing bucket is passed on as null instead of failing. */
    public Response2 routeHeadBucket(AuthContext authContext) throws S3Exception {
        // Stays null when the bucket does not exist, which headBucket then receives.
        Bucket bucket = null;
        try {
            bucket = openBucketClient(authContext.getPrincipal().getUserCredentials(),
                    authContext.getContext().toBucketHandle().getName());
            
        } catch (S3Exception e) {
            // Only NoSuchBucket is swallowed; AccessDenied and InternalError from openBucketClient
            // still propagate.
            if (e.getErrorCode() != S3ErrorCode.NoSuchBucket) {
                throw e;
            }
        }
        try {
            return bucketOps.headBucket(bucket, authContext);
        } catch (IllegalStateException e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }    
    
    public Response2 routePutObject(PutRequest request) throws S3Exception {
        switch (request.getOperation()) {
        case acl:
            return objectOps.setObjectAcl(resolveBucket(request), request);
        case UploadObject:
            return objectOps.putObject(resolveBucket(request), request);
        case ReplaceObject:
            {
                // The source bucket is opened first, so a missing or forbidden source fails the
                // request before the target is looked up.
                Bucket sourceBucket = resolveBucketNamed(request, request.getSourcePath());
                // Same-bucket check as in CopyObject; when the handles match, only one bucket
                // client is opened for the whole request.
                Bucket targetBucket = request.getSourcePath().toBucketHandle().equals(
                    request.getContext().toBucketHandle()) ? sourceBucket : resolveBucket(request);
                return objectOps.replaceObject(sourceBucket, targetBucket, request);
            }
        case MergeObject:
            return objectOps.mergeObject(resolveBucket(request), request);
        case UploadPart:
            // The part is written into the bucket of the request path; the upload id and part
            // number stay inside the request.
            return multipartOps.uploadPart(resolveBucket(request), request);
        case CopyObject:
            {
                // Source comes from the request's source path, target from its own resource path;
                // both are opened with the same caller credentials.
                Bucket sourceBucket = resolveBucketNamed(request, request.getSourcePath());
                // Reuse the source bucket when source and target are the same bucket
                Bucket targetBucket = request.getSourcePath().toBucketHandle().equals(
                    request.getContext().toBucketHandle()) ? sourceBucket : resolveBucket(request);
                return objectOps.copyObject(sourceBucket, targetBucket, request);
            }
        case CopyPart:
            {
                // Same source and target resolution as CopyObject, but the copy is handed to the
                // multipart handler as a part of an upload.
                Bucket sourceBucket = resolveBucketNamed(request, request.getSourcePath());
                Bucket targetBucket = request.getSourcePath().toBucketHandle().equals(
                    request.getContext().toBucketHandle()) ? sourceBucket : resolveBucket(request);
                // For example, copying a part within bucket b passes the same Bucket instance as
                // both source and target.
                return multipartOps.uploadPartCopy(sourceBucket, targetBucket, request);
            }
        default:    
            Logging.logMessage(Logging.LEVEL_INFO, this, 
                "Not implemented: PUT object %s with query '%s'",
                    request.getRequest().getContext(), request.getOperation());
            throw new S3Exception(S3ErrorCode.NotImplemented);
        }
    }

    public Response2 routeOptionsObject(HeadObjectRequest request) throws S3Exception {
        // OPTIONS on an object is answered by the same headObject handler used for HEAD requests.
        return objectOps.headObject(resolveBucket(request), request);
    }
    
    public Response2 routePostObject(MultipartRequest request) throws S3Exception {
        switch (request.getOperation()) {
        case InitiateMultipartUpload:
            {
                Bucket bucket = resolveBucket(request);
                // Each multipart operation gets a new MultipartUploads wrapper; no upload state is
                // kept in this router between requests.
                return multipartOps.initiate(
                        bucket, new MultipartUploads(bucket), request);
            }
        case CompleteMultipartUpload:
            {
                Bucket bucket = resolveBucket(request);
                return multipartOps.completeUpload(
                        bucket, new MultipartUploads(bucket), request);
            }
        default:
            Logging.logMessage(Logging.LEVEL_INFO, this, 
                "Not implemented: POST object %s with query '%s'",
                    request.getContext(), request.getOperation());
            throw new S3Exception(S3ErrorCode.NotImplemented);
        }
    }
    
    public Response2 routePostBucket(PostObjectRequest request) throws S3Exception {
        switch (request.getOperation()) {
        case DeleteObjects:
            // Batch deletion runs against the bucket of the request path; the keys to delete are
            // read from the request by the handler.
            return objectOps.deleteObjects(resolveBucket(request), request);
        case none:
            return objectOps.completeMultipartUpload(resolveBucket(request), request);
        default:    
            Logging.logMessage(Logging.LEVEL_INFO, this, 
                "Not implemented: POST bucket %s with query '%s'",
                request.getContext(), request.getOperation());
                throw new S3Exception(S3ErrorCode.NotImplemented);
        }
    }
    
    public Response2 routeGetObject(GetObjectRequest request) throws S3Exception {
        switch (request.getOperation()) {
        case acl:
            return objectOps.getObjectAcl(resolveBucket(request), request);
        case none:
            return objectOps.getObject(resolveBucket(request), request);
        case ListMultipartUpload:
            // Listing the parts of one upload takes only the bucket and request, with no
            // MultipartUploads wrapper as the other multipart calls use.
            return multipartOps.listParts(resolveBucket(request), request); 
        case tagging:
            return objectOps.getObjectTags(resolveBucket(request), request);
        default:
            Logging.logMessage(Logging.LEVEL_INFO, this,
                "Not implemented: GET object %s with query '%s'",
                    request.getContext(), request.getOperation());
            throw new S3Exception(S3ErrorCode.NotImplemented);
        }
    }

    public Response2 routeDeleteObject(DeleteObjectRequest request) throws S3Exception {
        switch (request.getOperation()) {
        case DeleteMultipartUpload:
            {
                Bucket bucket = resolveBucket(request);
                // Aborting passes the same bucket both directly and through the MultipartUploads
                // wrapper, as initiate and complete do.
                return multipartOps.abortUpload(
                        bucket, new MultipartUploads(bucket), request);
            }
        case none:
            return objectOps.deleteObject(resolveBucket(request), request);
        default:    
            Logging.logMessage(Logging.LEVEL_INFO, this, 
                "Not implemented: DELETE object %s with query '%s'",
                request.getRequest().getContext(), request.getOperation());
                throw new S3Exception(S3ErrorCode.NotImplemented);
        }
    }
    
    public Response2 routeListBuckets(ListBucketsRequest request) {
        // Listing buckets opens no bucket and declares no S3Exception; the handler works from the
        // request alone.
        return bucketOps.listBuckets(request);
    }

    private Bucket resolveBucket(BaseRequest request) throws S3Exception {
        // Resolves the bucket named in the request's own resource path, as opposed to the source
        // path of copy and replace operations.
        return resolveBucketNamed(request, request.getRequest().getContext());
    }

    private Bucket resolveBucketNamed(BaseRequest request, 
            ResourcePath path) throws S3Exception {
        // Credentials always come from the principal on the request, so every bucket opened for a
        // request carries the same caller identity.
        return openBucketClient(request.getRequest().getPrincipal().getUserCredentials(),
                path.toBucketHandle().getName());
    }

    /**
     * Public so other code can open a bucket with explicit credentials and get the same error
     * mapping as the routes.
     */
    public Bucket openBucketClient(RPC$UserCredentials credentials, 
            String bucketName) throws S3Exception {
        try {
            return client.getBucket(credentials, bucketName);
        } catch (AccessDeniedException e) {
            // AccessDenied and NoSuchBucket are mapped without logging, since they describe the
            // caller's request.
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (VolumeNotFoundException e) {
            throw new S3Exception(S3ErrorCode.NoSuchBucket, e);
        } catch (IllegalStateException | IllegalArgumentException | IOException e) {
            // Only unexpected client failures are logged at error level, naming the bucket and the
            // exception, before being reported as InternalError.
            Logging.logError(Logging.LEVEL_ERROR, this, null, 
                    "Peldavik client could not be initialized for bucket %s because %s.", 
                    bucketName, e);
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }
}
