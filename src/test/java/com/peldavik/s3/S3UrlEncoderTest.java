package com.peldavik.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class S3UrlEncoderTest {

    @Test
    void aKeyOutsideTheBasicPlaneIsEncodedAsItsUtf8Bytes() throws Exception {
        assertEquals("a/%F0%9F%98%80.txt", S3UrlEncoder.encodeObjectKey("a/\uD83D\uDE00.txt"));
    }
}
