/*
 * Finishes an asynchronous part upload by writing the HTTP reply: onComplete sends a put response
 * built from the request and stored object, and onFailure sends the error. The timer started in
 * MultipartRequestHandler.uploadPart goes to the put response on success and is recorded under
 * UPLOAD on failure.
 */
package com.peldavik.s3.upload;

import com.peldavik.client.bucket.Bucket;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.s3.S3Operation;
import com.peldavik.s3.acl.StoredObject;
import com.peldavik.s3.http.ResponseWriter;
import com.peldavik.s3.request2.ObjectResponses;
import com.peldavik.s3.request2.PutRequest;
import com.peldavik.s3.request2.S3Exception;

import java.util.Map;

class UploadCallback implements Callback {

  final Bucket client;
  final LatencyTimer metrics;
  final MultipartRequestHandler handler;
  final PutRequest request;
  final StoredObject object;

  UploadCallback(MultipartRequestHandler handler,
      Bucket client, PutRequest request,
      StoredObject keyHandle, LatencyTimer metrics) {
    this.handler = handler;
    this.client = client;
    this.request = request;
    this.object = keyHandle;
    this.metrics = metrics;
  }

  @Override
  public void onComplete() {
    try {
      Map headers = client.getHeaderFactory()
          .createHeaders(request.getRequest().getRequestId(),
              request.getRequest().getHostId(),
              request.getContext().hasBucketName(),
              request.getContext().getBucketName());
      ResponseWriter.send(request.getRequest(),
          ObjectResponses.createPutResponse(headers, request, object, metrics));
    } catch (S3Exception e) {
      // If building the headers or the response fails, the client gets that error through
      // onFailure instead.
      onFailure(e);
    }
  }

  @Override
  public void onFailure(S3Exception e) {
    try {
      ResponseWriter.sendError(request.getRequest(), e);
    } finally {
      // Recording in finally closes the timer even if sending the error throws.
      metrics.record(S3Operation.UPLOAD.toString());
    }
  }
}
