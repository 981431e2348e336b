package com.peldavik.s3.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.peldavik.foundation.TimeSync;
import com.peldavik.s3.request2.QueryString;
import com.peldavik.s3.request2.S3ErrorCode;
import com.peldavik.s3.request2.S3Exception;

import java.lang.reflect.Proxy;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/** A header-signed request is accepted with the stored secret's signature and refused with any other. */
class AwsV4AuthenticatorTest {

    @Test
    void acceptsTheRightSignatureAndRefusesABadOne() throws Exception {
        TimeSync.startSystemClock();
        S3Principal alice = new S3Principal();
        UserStore2 users = new UserStore2() {
            public String lookupSecret(String key) { return "AKID".equals(key) ? "secret" : null; }
            public S3Principal findUser(String key) { return alice; }
            public String lookupUserName(String email) { return null; }
        };
        String amzDate = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'"));
        SigningRequest sr = new SigningRequest();
        sr.accessKeyId = "AKID";
        sr.dateStamp = amzDate.substring(0, 8);
        sr.region = "us-east-1";
        sr.amzDate = amzDate;
        sr.payloadHash = AwsV4Authenticator.UNSIGNED_PAYLOAD_HASH;
        sr.method = "GET";
        sr.canonicalUri = "/bucket";
        sr.signedHeaders = Arrays.asList("host", "x-amz-content-sha256", "x-amz-date");
        Map<String, String> headers = new HashMap<>();
        headers.put("host", "localhost:9000");
        headers.put("x-amz-content-sha256", sr.payloadHash);
        headers.put("x-amz-date", amzDate);
        String good = new SigV4Signer(sr, "secret", "s3").computeSignature(headers, new QueryString(null));

        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class},
                (p, m, a) -> m.getName().equals("getMethod") ? "GET" : m.getName().equals("getRequestURI") ? "/bucket" : null);
        AwsV4Authenticator auth = new AwsV4Authenticator(users);
        String prefix = "AWS4-HMAC-SHA256 Credential=AKID/" + sr.dateStamp
                + "/us-east-1/s3/aws4_request, SignedHeaders=host;x-amz-content-sha256;x-amz-date, Signature=";

        headers.put("Authorization", prefix + good);
        assertSame(alice, auth.authenticate(request, null, headers, new QueryString(null)).getPrincipal());

        headers.put("Authorization", prefix + good.replace(good.charAt(0), good.charAt(0) == 'a' ? 'b' : 'a'));
        S3Exception e = assertThrows(S3Exception.class,
                () -> auth.authenticate(request, null, headers, new QueryString(null)));
        assertEquals(S3ErrorCode.SignatureDoesNotMatch, e.getErrorCode());
    }

    @Test
    void signsValuelessSubresourcesWithAnEmptyValue() {
        // "?uploads" (CreateMultipartUpload) is signed as "uploads=", sorted with the other parameters
        assertEquals("partNumber=1&uploads=\n", new QueryString("uploads&partNumber=1").canonicalQueryString().toString());
    }
}
