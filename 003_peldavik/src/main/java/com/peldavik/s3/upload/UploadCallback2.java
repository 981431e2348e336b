/*
 * Delivers the reply when an upload ends. onComplete builds the response with the responder and
 * the upload's timer and writes it to the request's AuthContext. An S3Exception from building or
 * writing falls to onFailure, which sends the error and records UPLOAD latency in a finally, so
 * the timer is recorded even if sending the error throws.
 */
package com.peldavik.s3.upload;

import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.s3.S3Operation;
import com.peldavik.s3.auth.AuthContext;
import com.peldavik.s3.http.ResponseWriter;
import com.peldavik.s3.request2.Response2;
import com.peldavik.s3.request2.S3Exception;

import java.util.function.Function;

class UploadCallback2 implements Callback {
    final AuthContext sink;
    final Function<LatencyTimer, Response2> responder;
    final LatencyTimer context;
    UploadCallback2(AuthContext sink, Function<LatencyTimer, Response2> responder, LatencyTimer context) {
        this.sink = sink;
        this.responder = responder;
        this.context = context;
    }

    @Override
    public void onComplete() {
        try {
            ResponseWriter.send(sink, responder.apply(context));
        } catch (S3Exception ex) {
            onFailure(ex);
        }
    }

    @Override
    public void onFailure(S3Exception ex) {
        try {
            ResponseWriter.sendError(sink, ex);
        } finally {
            context.record(S3Operation.UPLOAD.toString());
        }
    }
}
