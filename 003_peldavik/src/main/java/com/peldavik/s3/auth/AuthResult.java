package com.peldavik.s3.auth;

import java.util.regex.Pattern;

/**
 * Outcome of a request authentication: the principal of the request (anonymous when the request
 * carries no signature) and, for signature version 4, the parts of the signature the body is
 * checked against.
 */
public class AuthResult {
    private static final Pattern SHA256_HEX = Pattern.compile("[0-9a-f]{64}");

    private final S3Principal principal;
    private final String signature;
    private final String amzDate;
    private final String scope;
    private final byte[] signingKey;
    private final String payloadHash;

    public AuthResult(S3Principal principal) {
        this(principal, null, null, null, null, null);
    }

    public AuthResult(S3Principal principal, String signature, String amzDate, String scope,
                      byte[] signingKey, String payloadHash) {
        this.principal = principal;
        this.signature = signature;
        this.amzDate = amzDate;
        this.scope = scope;
        this.signingKey = signingKey;
        this.payloadHash = payloadHash;
    }

    /** The request carries no signature of the checked kind. */
    public static AuthResult anonymous() {
        return new AuthResult(new S3Principal());
    }
    public S3Principal getPrincipal() {
        return principal;
    }

    public boolean isAnonymous() {
        return principal == null || principal.isAnonymous();
    }

    public String getSignature() {
        return signature;
    }

    public String getAmzDate() {
        return amzDate;
    }

    public String getScope() {
        return scope;
    }

    public byte[] getSigningKey() {
        return signingKey;
    }

    /** True when the signed payload hash is the SHA-256 of the body, not UNSIGNED-PAYLOAD etc. */
    public boolean hasVerifiableHash() {
        return payloadHash != null && SHA256_HEX.matcher(payloadHash).matches();
    }

    public String getExpectedHash() {
        return payloadHash;
    }

    /** The body is sent as aws-chunked with a signature per chunk. */
    public boolean isStreamingPayload() {
        return AwsV4Authenticator.STREAMING_PAYLOAD_HASH.equals(payloadHash);
    }
}
