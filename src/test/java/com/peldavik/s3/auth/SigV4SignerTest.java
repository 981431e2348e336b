package com.peldavik.s3.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.s3.request2.QueryString;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The GET Object example of the AWS signature version 4 documentation. */
class SigV4SignerTest {

    @Test
    void signsAwsExampleRequest() throws Exception {
        String emptyHash = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";
        SigningRequest request = new SigningRequest();
        request.accessKeyId = "AKIAIOSFODNN7EXAMPLE";
        request.dateStamp = "20130524";
        request.region = "us-east-1";
        request.amzDate = "20130524T000000Z";
        request.payloadHash = emptyHash;
        request.method = "GET";
        request.canonicalUri = "/test.txt";
        request.signedHeaders = Arrays.asList("host", "range", "x-amz-content-sha256", "x-amz-date");
        Map<String, String> headers = new HashMap<>();
        headers.put("host", "examplebucket.s3.amazonaws.com");
        headers.put("range", "bytes=0-9");
        headers.put("x-amz-content-sha256", emptyHash);
        headers.put("x-amz-date", "20130524T000000Z");

        SigV4Signer signer = new SigV4Signer(request, "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY", null);
        assertEquals("20130524/us-east-1/s3/aws4_request", signer.getScope());
        assertEquals("f0e8bdb87c964420e857bd35b5d6ed310bd44f0170aba48dd91039c6036bdb41",
                signer.computeSignature(headers, new QueryString(null)));
    }
}
