/*
 * Builds the reply to a finished single PUT upload. UploadCallback2.onComplete calls apply with
 * the upload's latency timer. apply passes headers from the request id, host id and bucket name to
 * ObjectResponses.createPutResponse, along with the request and stored entry captured at
 * construction.
 */
package com.peldavik.s3.upload;

import com.peldavik.client.bucket.Bucket;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.s3.acl.StoredObject;
import com.peldavik.s3.request2.PutRequest;
import com.peldavik.s3.request2.ObjectResponses;
import com.peldavik.s3.request2.Response2;

import java.util.function.Function;

class PutResponse implements Function<LatencyTimer, Response2> {
    final Bucket client;
    final PutRequest request;
    final StoredObject entry;

    PutResponse(Bucket client, PutRequest r, StoredObject entry) {
        this.client = client;
        this.request = r;
        this.entry = entry;
    }

    @Override
    public Response2 apply(LatencyTimer context) {
        return ObjectResponses.createPutResponse(client.getHeaderFactory().createHeaders(
            request.getRequest().getRequestId(), request.getRequest().getHostId(),
            request.getContext().hasBucketName(), request.getContext().getBucketName()),
            request, entry, context);
    }
}
