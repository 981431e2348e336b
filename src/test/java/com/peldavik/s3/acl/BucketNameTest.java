package com.peldavik.s3.acl;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.peldavik.s3.request2.S3ErrorCode;
import com.peldavik.s3.request2.S3Exception;

import org.junit.jupiter.api.Test;

/** PUT bucket: a DNS-style name is taken, upper case and underscores are refused with InvalidBucketName. */
class BucketNameTest {

    @Test
    void refusesNamesThatAreNoDnsLabels() {
        assertDoesNotThrow(() -> Bucket.validateBucketName("bucket3"));
        S3Exception e = assertThrows(S3Exception.class, () -> Bucket.validateBucketName("Bad_Bucket"));
        assertEquals(S3ErrorCode.InvalidBucketName, e.getErrorCode());
    }
}
