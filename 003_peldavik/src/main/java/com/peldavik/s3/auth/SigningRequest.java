/*
 * Mutable holder of SigV4 parameters, filled field by field. Strings start empty, while
 * signedHeaders, method and canonicalUri start null. expireSeconds takes the configured maximum at
 * construction.
 */
package com.peldavik.s3.auth;

import com.google.common.base.Strings;
import com.peldavik.s3.S3Limits;

import java.util.List;

/**
 * Object that wraps the signature parameters for a signing request.
 */
class SigningRequest {

    String accessKeyId = "";
    String dateStamp = "";
    int expireSeconds = S3Limits.maxSignatureExpireSeconds.get();
    List signedHeaders = null;

    String secretKeyId = "";
    String region = "";
    String amzDate = "";
    String payloadHash = "";
    String method = null;
    String canonicalUri = null;

    public boolean isComplete() {
        // Checks every field except region, amzDate and expireSeconds.
        return !accessKeyId.isEmpty() && !secretKeyId.isEmpty() &&
               signedHeaders != null && !dateStamp.isEmpty() &&
               !payloadHash.isEmpty() && !Strings.isNullOrEmpty(method)  &&
               canonicalUri != null;
    }
}
