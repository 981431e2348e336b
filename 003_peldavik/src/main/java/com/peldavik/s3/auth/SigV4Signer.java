/*
 * Computes SigV4 signatures for one request. The constructor derives the signing key and scope
 * once from the secret, the date stamp, the region and the service, which defaults to "s3" when it
 * is null or empty. computeSignature then builds the canonical request from method, encoded URI,
 * canonical query, signed headers and payload hash. It hashes that into the string to sign,
 * together with algorithm, amzDate and scope, and HMACs the result with the signing key. dateStamp
 * and region must be set before construction; the other SigningRequest fields are read only when
 * signing.
 */
package com.peldavik.s3.auth;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.peldavik.s3.request2.QueryString;
import com.peldavik.util.BinaryCodec;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

/**
 *         SigV4Signer computes the signing key and signatures according to the AWS version 4 specification.
 */
public class SigV4Signer {

    public static final String ALGORITHM = "AWS4-HMAC-SHA256";

    private static final String DEFAULT_SERVICE = "s3";
    private static final String TERMINATOR = "aws4_request";
    private final SigningRequest requestData;
    private final String secretKey;
    private final byte[] signingKey;
    private final String serviceName;
    private final String scope;

    public SigV4Signer(SigningRequest requestData, String secretKey, String serviceName)
            throws InvalidKeyException, NoSuchAlgorithmException {
        this.requestData = requestData;
        this.secretKey = secretKey;
        this.serviceName = Strings.isNullOrEmpty(serviceName) ? DEFAULT_SERVICE : serviceName;

        this.signingKey = deriveSigningKey(requestData);
        this.scope = buildScope();
    }

    private String buildScope() {
        // Example: dateStamp D, region "eu-west-1" and the default service give
        // "D/eu-west-1/s3/aws4_request".
        return requestData.dateStamp + '/' + requestData.region + '/' + serviceName + '/' + TERMINATOR;
    }

    /**
     * Derives the signing key by chaining HMACs over date, region, service and terminator.
     */
    private byte[] deriveSigningKey(SigningRequest request) {
        // SigningUtils.hmac takes the data first and the key second; each step keys on the
        // previous output, starting from "AWS4" plus the secret, so the order date, region,
        // service, terminator cannot change.
        byte[] kDate = SigningUtils.hmac(request.dateStamp.getBytes(Charsets.UTF_8),
                ("AWS4" + secretKey).getBytes(Charsets.UTF_8),
                HmacAlgorithm.HmacSHA256);
        byte[] kRegion = SigningUtils.hmac(request.region.getBytes(Charsets.UTF_8), kDate,
                HmacAlgorithm.HmacSHA256);
        byte[] kService = SigningUtils.hmac(serviceName.getBytes(Charsets.UTF_8), kRegion,
                HmacAlgorithm.HmacSHA256);
        return SigningUtils.hmac(TERMINATOR.getBytes(Charsets.UTF_8), kService,
                HmacAlgorithm.HmacSHA256);
    }
    
    /**
     * @param headers                           headers of the request
     */
    String computeSignature(Map headers, QueryString query)
            throws InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException {
        // The signature depends on the headers and query passed here plus the fields of
        // requestData, so both must describe the same request.
        String canonicalRequest = buildCanonicalRequest(headers, query);
        String stringToSign = buildStringToSign(scope, canonicalRequest);
        return signString(stringToSign);
    }

    String signString(String stringToSign) throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] bytes = stringToSign.getBytes(Charsets.UTF_8);
        byte[] signature = SigningUtils.hmac(bytes, signingKey, HmacAlgorithm.HmacSHA256);
        // HMAC-SHA256 gives 32 bytes, which become 64 lowercase hex characters.
        return BinaryCodec.toHex(signature).toLowerCase();
    }

    private String buildCanonicalRequest(Map headers, QueryString query) {
        StringBuilder buf = new StringBuilder(requestData.method + "\n");
        buf.append(SigningUtils.uriEncode(requestData.canonicalUri, true) + "\n");
        // Nothing is appended after canonicalQueryString(), so any line break between it and the
        // first header comes from that method's output.
        buf.append(query.canonicalQueryString());
        appendHeaders(headers, requestData.signedHeaders, buf);
        // The payload hash is the last line and gets no trailing newline.
        buf.append(requestData.payloadHash);
        return buf.toString();
    }

    private static void appendHeaders(Map headers, List signedHeaders,
                                      StringBuilder to) {
        StringBuilder signedHeadersStr = new StringBuilder();
        // Headers are written in the order signedHeaders gives and are not sorted here. Lookup is
        // an exact map-key match, so a missing or differently cased name yields an empty value.
        for (Object s : signedHeaders) {
            String headerName = (String) s;
            if ("content-type".equals(headerName)) {
                to.append(headerName + ":" +
                        ((String) headers.getOrDefault(headerName, "")).trim() + "\n");
            } else {
                to.append(headerName + ":" +
                        ((String) headers.getOrDefault(headerName, "")).trim() + "\n");
            }
            if (signedHeadersStr.length() > 0) {
                signedHeadersStr.append(";");
            }
            signedHeadersStr.append(headerName);
        }
        // Example: signedHeaders [host, x-amz-date] produce
        // "host:h\nx-amz-date:d\n\nhost;x-amz-date\n".
        to.append("\n");
        to.append(signedHeadersStr.toString() + "\n");
    }


    private String buildStringToSign(String scope, String canonicalRequest) {
        // Four lines: algorithm, amzDate, scope, and the lowercase hex SHA-256 of the canonical
        // request, with no trailing newline.
        StringBuilder buf = new StringBuilder(ALGORITHM + "\n");
        buf.append(requestData.amzDate + "\n");
        buf.append(scope + "\n");
        byte[] hashedCanonicalRequest =
                SigningUtils.sha256(canonicalRequest);
        buf.append(BinaryCodec.toHex(hashedCanonicalRequest).toLowerCase());
        return buf.toString();
    }

    String getScope() {
        return scope;
    }

    byte[] getSigningKey() {
        return signingKey;
    }
}
