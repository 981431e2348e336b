/*
 * Serves the multipart upload requests: starting an upload, storing a part from the request body
 * or by copying a byte range of an existing object, completing, aborting, and listing parts or
 * pending uploads. Each entry point starts a timer on the shared latency metric, checks the
 * caller's principal with AccessChecker, then finds the upload through MultipartUploads. On an
 * S3Exception the timer is recorded under the operation's label and the exception rethrown. On
 * success the timer goes to the response, or for part uploads to an UploadCallback. The
 * ObjectUploader from the constructor writes parts and is passed to MultipartUpload.complete.
 */
package com.peldavik.s3.upload;

import com.google.common.collect.ImmutableMap;
import com.peldavik.client.bucket.Bucket;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.s3.S3Limits;
import com.peldavik.s3.S3Operation;
import com.peldavik.s3.acl.ResourcePath;
import com.peldavik.s3.acl.StoredObject;
import com.peldavik.s3.auth.AccessChecker;
import com.peldavik.s3.request2.AccessPolicy;
import com.peldavik.s3.request2.ByteRange;
import com.peldavik.s3.request2.DeleteObjectRequest;
import com.peldavik.s3.request2.ErrorXml;
import com.peldavik.s3.request2.GetObjectRequest;
import com.peldavik.s3.request2.BucketRequest;
import com.peldavik.s3.request2.MultipartRequest;
import com.peldavik.s3.request2.MultipartXml;
import com.peldavik.s3.request2.ObjectResponses;
import com.peldavik.s3.request2.PutRequest;
import com.peldavik.s3.request2.Response2;
import com.peldavik.s3.request2.ResponseBuilder;
import com.peldavik.s3.request2.S3ErrorCode;
import com.peldavik.s3.request2.S3Exception;
import com.peldavik.s3.request2.XmlResponses;

import lombok.SneakyThrows;

import java.nio.file.NoSuchFileException;
import java.util.Map;

/** Handles multipart upload related requests. */
public class MultipartRequestHandler {

  /**
   * One histogram shared by all handler instances; each request records its timer into it under
   * the label of its S3Operation.
   */
  private static final LatencyMetric LATENCY_METRIC = new LatencyMetric(
      "/s3/multipart_upload/latency",
      "Total latency of multipart upload requests",
      LatencyMetric.DEFAULT_BUCKETS);

  /**
   * Writes part data in uploadPart and is handed to MultipartUpload.complete when an upload is
   * finished.
   */
  private final ObjectUploader store;

  public MultipartRequestHandler(ObjectUploader store) {
    this.store = store;
  }

  /**
   * Creates an upload entry for the request's object and answers with it; on success the timer
   * travels with the response, so only failures are recorded in the catch.
   */
  public Response2 initiate(Bucket cl, MultipartUploads uploads,
      MultipartRequest req) throws S3Exception {
    LatencyTimer latency = LATENCY_METRIC.startTimer();
    try {
      // The access check runs before any file system work, so a denied caller creates no upload
      // directory.
      AccessChecker.check(req.getRequest().getPrincipal());
      MultipartUpload upload = uploads.createUpload(req.getObject());
      return MultipartXml.createInitiateResponse(
          cl.getHeaderFactory().createHeaders(req.getRequest().getRequestId(),
                req.getRequest().getHostId(),
                req.getContext().hasBucketName(),
                req.getContext().getBucketName()),
          req, upload, latency);
    } catch (S3Exception e) {
      latency.record(S3Operation.INITIATE.toString());
      throw e;
    }
  }

  /**
   * Returns null because the reply is left to the UploadCallback given to the store; callers must
   * not expect a response object from this method.
   */
  public Response2 uploadPart(Bucket cl, PutRequest req)
      throws S3Exception {
    LatencyTimer latency = LATENCY_METRIC.startTimer();

    MultipartUpload upload;
    try {
      AccessChecker.check(req.getRequest().getPrincipal());
      // A fresh MultipartUploads over the same bucket is built here; an unknown or malformed
      // upload id comes back as NoSuchUpload.
      upload = new MultipartUploads(cl).getUpload(
          req.getRequest().getResourcePath(), req.getUploadId());
    } catch (S3Exception e) {
      latency.record(S3Operation.UPLOAD.toString());
      throw e;
    }

    StoredObject keyHandle = req.getTarget();
    try {
      // The part goes to the path for its part number inside the upload's directory; after this
      // call the callback owns the timer, while an S3Exception thrown synchronously is still
      // recorded below.
      store.upload(req.getRequest(), req.getContentMd5(), cl, keyHandle,
          upload.partPath(req.getPartNumber()),
          new UploadCallback(this, cl, req, keyHandle, latency));
    } catch (S3Exception e) {
      latency.record(S3Operation.UPLOAD.toString());
      throw e;
    }
    return null;
  }

  /**
   * Lets checked exceptions from the lookup and copy calls leave without a throws clause;
   * NoSuchFileException is turned into NoSuchKey below.
   */
  @SneakyThrows
  public Response2 uploadPartCopy(Bucket srcClient, Bucket targetClient,
      PutRequest req) {
    LatencyTimer latency = LATENCY_METRIC.startTimer();

    try {
      AccessChecker.check(req.getRequest().getPrincipal());
      StoredObject srcObj = new CpuTopologyProvider(
          srcClient.getFileSystem(), srcClient.getBucketName(), true).lookup(
          req.getSourcePath().toKeyHandle().getName(), false);
      // A missing source is reported as AccessDenied to anonymous callers and as NoSuchKey to
      // everyone else, so anonymous callers cannot tell a missing key from a forbidden one.
      if (srcObj == null) {
        if (req.getRequest().getPrincipal().isAnonymous()) {
          throw new S3Exception(S3ErrorCode.AccessDenied);
        } else {
          throw new NoSuchFileException(req.getTarget().getName());
        }
      }
      // assign metadata for the response
      req.getCopySourceInfo().checkPreconditions(srcObj);

      // check range
      ByteRange range = req.getCopySourceRange();
      // Offset 0 always passes, even for an empty source; with a 100-byte source, offset 100 fails
      // with InvalidRange while offset 99 passes.
      if (range.getOffset() > 0 && range.getOffset() >= srcObj.getSize()) {
        throw new S3Exception(S3ErrorCode.InvalidRange);
      }

      // enforce single part limit
      ErrorXml.requireValid(range.getLength(srcObj.getSize())
          <= S3Limits.maxCopyObjectSize.get());

      // The upload is looked up only after the source checks, so a bad source is reported before
      // an unknown upload id.
      MultipartUpload upload = new MultipartUploads(targetClient)
          .getUpload(req.getRequest().getResourcePath(), req.getUploadId());
      // The copied part is addressed inside the target bucket's upload directory, at the same part
      // path uploadPart writes to.
      ResourcePath target = new ResourcePath(targetClient.getBucketName(),
          upload.partPath(req.getPartNumber()), null, false, null);

      // The part takes its data from srcObj and gets an access policy built from an empty map and
      // the requesting principal.
      StoredObject targetObject =
          new StoredObject(srcObj, target, new AccessPolicy(
              ImmutableMap.of(), req.getRequest().getPrincipal()));
      ObjectUploader.copyObject(srcClient, srcObj,
          targetClient, targetObject, range);
      return ObjectResponses.createCopyResponse(
          srcClient.getHeaderFactory().createHeaders(req.getRequest().getRequestId(),
                req.getRequest().getHostId(),
                req.getContext().hasBucketName(),
                req.getContext().getBucketName()),
          req, targetObject, latency, S3Operation.COPY.toString(), true);
    } catch (NoSuchFileException e) {
      // Both failure paths record the timer under COPY before leaving.
      latency.record(S3Operation.COPY.toString());
      throw new S3Exception(S3ErrorCode.NoSuchKey, e);
    } catch (S3Exception e) {
      latency.record(S3Operation.COPY.toString());
      throw e;
    }
  }

  /**
   * The upload is completed first; only then are its stored parts deleted, and a failed deletion
   * is only logged, so the client still gets the completion response.
   */
  public Response2 completeUpload(Bucket cl, MultipartUploads uploads,
      MultipartRequest req) throws S3Exception {
    LatencyTimer latency = LATENCY_METRIC.startTimer();
    MultipartUpload upload;
    try {
      AccessChecker.check(req.getRequest().getPrincipal());
      upload = uploads.getUpload(req.getContext(), req.getUploadId());
      upload.complete(req, store);
    } catch (S3Exception e) {
      latency.record(S3Operation.COMPLETE.toString());
      throw e;
    }

    // cleanup all stored parts
    LatencyTimer cleanupLatency = LATENCY_METRIC.startTimer();
    try {
      upload.deleteParts();
    } catch (S3Exception e) {
      Logging.logMessage(Logging.LEVEL_WARN, this,
          "Multipart upload '%s' could not be cleaned up because: %s",
          upload.getId(), e);
    } finally {
      cleanupLatency.record(S3Operation.CLEANUP.toString());
    }
    // The response gets the request timer, which it records on success.
    return MultipartXml.createCompleteResponse(cl.getHeaderFactory().createHeaders(
        req.getRequest().getRequestId(),
        req.getRequest().getHostId(),
        req.getContext().hasBucketName(),
        req.getContext().getBucketName()), upload, req, latency);
  }

  /**
   * Deletes the upload's stored parts and answers with headers and no body; on success the timer
   * goes into the Response2 with the ABORT label.
   */
  public Response2 abortUpload(Bucket cl, MultipartUploads uploads,
      DeleteObjectRequest req) throws S3Exception {
    LatencyTimer latency = LATENCY_METRIC.startTimer();
    try {
      AccessChecker.check(req.getRequest().getPrincipal());
      uploads.getUpload(req.getRequest().getResourcePath(),
          req.getUploadId()).deleteParts();
      Map headers = cl.getHeaderFactory()
          .createHeaders(req.getRequest().getRequestId(), req.getRequest().getHostId(),
                req.getContext().hasBucketName(),
                req.getContext().getBucketName());
      return new Response2(headers, null, latency,
          S3Operation.ABORT.toString());
    } catch (S3Exception e) {
      latency.record(S3Operation.ABORT.toString());
      throw e;
    }
  }

  /**
   * Lists the parts after the part-number marker, up to the requested maximum; failures are
   * recorded under LIST, the same label listUploadsRequest uses.
   */
  public Response2 listParts(Bucket cl, GetObjectRequest req)
      throws S3Exception {
    LatencyTimer latency = LATENCY_METRIC.startTimer();
    try {
      AccessChecker.check(req.getRequest().getPrincipal());
      MultipartUploads uploads = new MultipartUploads(cl);
      MultipartUpload upload = uploads.getUpload(
          req.getContext(), req.getUploadId());
      return ResponseBuilder.buildListPartsResponse(
          cl.getHeaderFactory().createHeaders(req.getRequest().getRequestId(),
            req.getRequest().getHostId(),
            req.getContext().hasBucketName(),
            req.getContext().getBucketName()), req, upload, upload.listParts(
              req.getPartNumberMarker(),
              req.getMaxParts()),
          latency);
    } catch (S3Exception e) {
      latency.record(S3Operation.LIST.toString());
      throw e;
    }
  }

  public Response2 listUploadsRequest(Bucket cl, MultipartUploads uploads,
      BucketRequest req) throws S3Exception {
    LatencyTimer latency = LATENCY_METRIC.startTimer();
    try {
      AccessChecker.check(req.getRequest().getPrincipal());
      // The store is asked for one more upload than max-keys; for example, max-keys 1000 passes a
      // limit of 1001.
      return XmlResponses.buildListUploadsResponse(
          cl.getHeaderFactory().createHeaders(req.getRequest().getRequestId(),
            req.getRequest().getHostId(),
            req.getContext().hasBucketName(),
            req.getContext().getBucketName()), req,
          uploads.listUploads(req.getPrefix(), req.getMarker(),
              req.getUploadIdMarker(), req.getMaxKeys() + 1), latency);
    } catch (S3Exception e) {
      latency.record(S3Operation.LIST.toString());
      throw e;
    }
  }
}
