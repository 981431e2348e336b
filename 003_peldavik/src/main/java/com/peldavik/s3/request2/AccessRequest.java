package com.peldavik.s3.request2;

import com.google.common.base.Strings;
import com.peldavik.s3.auth.SignatureVersion;

/**
 * The signature fields of a form upload: the base64 policy document the client signed and the
 * credential fields of signature version 2 (AWSAccessKeyId, signature) or 4 (x-amz-algorithm,
 * x-amz-credential, x-amz-date, x-amz-signature).
 */
public class AccessRequest {
    private final RequestInfo form;
    private long requestTimeMicros;

    public AccessRequest(RequestInfo form) {
        this.form = form;
    }

    public SignatureVersion getSignatureVersion() {
        return Strings.isNullOrEmpty(form.getField("x-amz-algorithm")) ? SignatureVersion.V2 : SignatureVersion.V4;
    }

    /** The access key id the form names. */
    public String getAccessKeyId() {
        if (getSignatureVersion() == SignatureVersion.V2) {
            return form.getField("AWSAccessKeyId");
        }
        String credential = getCredential();
        return credential == null ? null : credential.split("/")[0];
    }

    public String getSignature() {
        return getSignatureVersion() == SignatureVersion.V2 ? form.getField("signature")
                : form.getField("x-amz-signature");
    }

    public String getPolicy() {
        return form.getField("policy");
    }

    public String getCredential() {
        return form.getField("x-amz-credential");
    }

    public String getDate() {
        return form.getField("x-amz-date");
    }

    /** Validity of the signature in seconds, if the form limits it. */
    public String getExpires() {
        return form.getField("x-amz-expires");
    }

    public void setRequestTime(long micros) {
        this.requestTimeMicros = micros;
    }

    public long getRequestTime() {
        return requestTimeMicros;
    }
}
