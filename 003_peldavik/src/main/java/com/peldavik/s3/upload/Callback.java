package com.peldavik.s3.upload;

import com.peldavik.s3.request2.S3Exception;

/**
 * Completion of an asynchronous upload step.
 */
interface Callback {

    void onComplete();

    void onFailure(S3Exception e);
}
