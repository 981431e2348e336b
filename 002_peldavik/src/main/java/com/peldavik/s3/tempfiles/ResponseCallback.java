/*
 * Receives the outcome of an AsyncBodyReader upload: success, or a mapped S3 error.
 */
package com.peldavik.s3.tempfiles;

import com.peldavik.s3.request2.S3Exception;

import java.io.IOException;

interface ResponseCallback {

  void onComplete();

  void onFailure(S3Exception error) throws IOException;

}
