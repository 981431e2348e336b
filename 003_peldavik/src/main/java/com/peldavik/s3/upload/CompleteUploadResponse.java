/*
 * Builds the reply to a completed multipart upload after its body is stored.
 * UploadCallback2.onComplete calls apply with the upload's latency timer. apply then passes
 * headers made from the request id, host id and bucket name to XmlMessages.buildPostResponse,
 * together with the request and entry captured at construction.
 */
package com.peldavik.s3.upload;

import com.peldavik.client.bucket.Bucket;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.s3.acl.StoredObject;
import com.peldavik.s3.request2.PostObjectRequest;
import com.peldavik.s3.request2.XmlMessages;
import com.peldavik.s3.request2.Response2;

import java.util.function.Function;

class CompleteUploadResponse implements Function<LatencyTimer, Response2> {
    final Bucket client;
    final PostObjectRequest request;
    final StoredObject entry;

    CompleteUploadResponse(Bucket client, PostObjectRequest r, StoredObject entry) {
        this.client = client;
        this.request = r;
        this.entry = entry;
    }

    @Override
    public Response2 apply(LatencyTimer context) {

        return XmlMessages.buildPostResponse(client.getHeaderFactory().createHeaders(
            request.getRequest().getRequestId(), request.getRequest().getHostId(),
            request.getContext().hasBucketName(), request.getContext().getBucketName()),
            request, entry, context);
    }
}
