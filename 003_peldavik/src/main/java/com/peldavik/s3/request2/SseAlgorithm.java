package com.peldavik.s3.request2;

/**
 * Server-side encryption algorithms named in x-amz-server-side-encryption.
 */
public enum SseAlgorithm {
    AES256("AES256"), KMS("aws:kms");

    private final String headerValue;

    SseAlgorithm(String headerValue) {
        this.headerValue = headerValue;
    }

    /** Null for a missing value; an unknown value is an IllegalArgumentException. */
    public static SseAlgorithm fromString(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (SseAlgorithm a : values()) {
            if (a.headerValue.equalsIgnoreCase(value)) {
                return a;
            }
        }
        throw new IllegalArgumentException("Unknown server-side encryption algorithm " + value);
    }
}
