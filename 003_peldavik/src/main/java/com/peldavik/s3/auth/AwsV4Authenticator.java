/*
 * Checks requests signed with the SigV4 HMAC-SHA256 scheme, taking the signing parameters from an
 * Authorization header or from query parameters, and also checks signatures over POST policies.
 * Each path fills a SigningRequest from the five-part credential scope and runs validateParams for
 * completeness, date match and expiry. It then rebuilds the signature with SigV4Signer, using the
 * secret looked up for the access key, and compares it with the one sent. A match yields the user
 * from the store. Malformed input or a mismatch ends in an S3Exception with a fitting error code.
 * authenticate calls supports first and answers anonymous when it reports false.
 */
package com.peldavik.s3.auth;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.S3Limits;
import com.peldavik.s3.acl.DateFormats;
import com.peldavik.s3.acl.ResourcePath;
import com.peldavik.s3.request2.AccessRequest;
import com.peldavik.s3.request2.QueryString;
import com.peldavik.s3.request2.S3ErrorCode;
import com.peldavik.s3.request2.S3Exception;
import com.peldavik.s3.request2.SubResource;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.format.DateTimeParseException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

/**
 * Authenticates requests signed with AWS Signature Version 4, passed either in
 * the Authorization header or as query parameters, and POST policies.
 */
public class AwsV4Authenticator implements RequestAuthenticator {
    /**
     * Store that supplies the secret key for signing and resolves the user returned on success.
     */
    private final UserStore2 credentialsProvider;

    /**
     * Expected fourth segment of the credential scope, compared ignoring case; the one-argument
     * constructor sets it to "s3".
     */
    private final String serviceName;

    AwsV4Authenticator(UserStore2 credentialsProvider) {
        this(credentialsProvider, SERVICE);
    }

    AwsV4Authenticator(UserStore2 credentialsProvider, String serviceName) {
        this.credentialsProvider = credentialsProvider;
        this.serviceName = serviceName;
    }

    @Override
    public UserStore2 getDatabase() {
        return credentialsProvider;
    }

    /**
     * Header parsing wins when Authorization starts with the algorithm prefix; otherwise query
     * parsing runs, whose required parameters supports has already checked. Method and URI come
     * from the servlet request rather than the parsed parameters, so they are set after parsing
     * and before signing.
     */
    @Override
    @SneakyThrows
    public AuthResult authenticate(HttpServletRequest request, ResourcePath file,
            Map headers, QueryString query) {
        if (!this.supports(headers, query)) {
            return AuthResult.anonymous();
        }

        SigningRequest signingRequest;
        String authorizationInHeaders = (String) headers.get("Authorization");
        if (!Strings.isNullOrEmpty(authorizationInHeaders)
                && authorizationInHeaders.startsWith(ALGORITHM_PREFIX)) {
            signingRequest = parseAuthorizationHeader(headers);
        } else {
            signingRequest = parseQueryParameters(query);
        }

        signingRequest.method = request.getMethod();
        signingRequest.canonicalUri = request.getRequestURI();
        // The header parser never sets amzDate, so header-signed requests always take it from
        // x-amz-date, then Date, then the empty string; the query path keeps X-Amz-Date when it is
        // given.
        if (Strings.isNullOrEmpty(signingRequest.amzDate)) {
            signingRequest.amzDate = (String) headers.getOrDefault("x-amz-date", (String) headers.getOrDefault(
                    "Date", ""));
        }
        validateParams(signingRequest);

        try {
            SigV4Signer signer = new SigV4Signer(signingRequest, this.getSecretKey(signingRequest.accessKeyId), serviceName);
            String calculatedSignature = signer.computeSignature(headers, query);

            // secretKeyId holds the signature parsed from the request, not a key; on a match the
            // scope, signing key and payload hash from the signer are handed on in the AuthResult.
            if (signingRequest.secretKeyId.equals(calculatedSignature)) {
                return new AuthResult(credentialsProvider.findUser(signingRequest.accessKeyId),
                        signingRequest.secretKeyId, signingRequest.amzDate, signer.getScope(),
                        signer.getSigningKey(), signingRequest.payloadHash);
            } else {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Calculated signature does not match with the sent one (%s).",
                        signingRequest.secretKeyId);
                throw new S3Exception(S3ErrorCode.SignatureDoesNotMatch);
            }
        } catch (InvalidKeyException | NoSuchAlgorithmException
                | UnsupportedEncodingException e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    /**
     * The credential field of the form must name the same access key as accessKeyId, else
     * InvalidAccessKeyId. The signature is compared with signString over the policy text, so no
     * canonical request, headers or query take part.
     */
    @Override
    @SneakyThrows
    public S3Principal resolveCredentials(AccessRequest accessRequest, String accessKeyId, String signature) {
        SigningRequest signingRequest = parsePostParameters(accessRequest);
        String requestedAccessKeyId = signingRequest.accessKeyId;
        if (!accessKeyId.equals(requestedAccessKeyId)) {
            throw new S3Exception(S3ErrorCode.InvalidAccessKeyId);
        }
        validateParams(signingRequest);

        try {
            SigV4Signer signer = new SigV4Signer(signingRequest, this.getSecretKey(signingRequest.accessKeyId), serviceName);
            String calculatedSignature = signer.signString(accessRequest.getPolicy());

            if (signature.equals(calculatedSignature)) {
                return credentialsProvider.findUser(signingRequest.accessKeyId);
            } else {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Calculated signature does not match with the sent one '%s' for policy '%s'.",
                        signature, accessRequest.getPolicy());
                throw new S3Exception(S3ErrorCode.SignatureDoesNotMatch);
            }
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    /**
     * All three parse paths go through here. A request failing isComplete, or whose date does not
     * begin with the credential date stamp, is InvalidSecurity. An unparsable date is
     * InvalidArgument, and a time past the expiry is SignatureDoesNotMatch.
     */
    private static void validateParams(SigningRequest signingRequest) throws S3Exception {
        if (!signingRequest.isComplete()) {
            throw new S3Exception(S3ErrorCode.InvalidSecurity);
        }
        /*
         * StartsWith check, because the date header is compacted isostring.
         */
        if (!signingRequest.amzDate.startsWith(signingRequest.dateStamp)) {
            throw new S3Exception(S3ErrorCode.InvalidSecurity);
        }

        try {
            // expireSeconds is in seconds, hence the factor 1000; the long literal keeps the product
            // from overflowing int. For example, an expireSeconds of 3600 adds 3,600,000.
            long expire = DateFormats.parseCompactIso8601(signingRequest.amzDate)
                    + signingRequest.expireSeconds * 1000L;
            if (TimeSync.getMicros() > expire) {
                throw new S3Exception(S3ErrorCode.SignatureDoesNotMatch);
            }
        } catch (DateTimeParseException e) {
            throw new S3Exception(S3ErrorCode.InvalidArgument);
        }
    }

    /**
     * After the prefix, the value is split on commas and each part is trimmed. Parts that start
     * with none of the three known prefixes are ignored, and a part that is left out leaves its
     * field unset. The payload hash comes from x-amz-content-sha256, or is empty when that header
     * is absent.
     */
    @SneakyThrows
    private SigningRequest parseAuthorizationHeader(Map headers) {
        SigningRequest signingRequest = new SigningRequest();

        String value = (String) headers.get("Authorization");
        if (!Strings.isNullOrEmpty(value)
                && value.startsWith(ALGORITHM_PREFIX)) {
            signingRequest.payloadHash = (String) headers.getOrDefault("x-amz-content-sha256",
                    "");
            String parameters = value.substring(ALGORITHM_PREFIX.length());
            String[] paramArray = parameters.split(",");
            for (String parameter : paramArray) {
                parameter = parameter.trim();
                if (parameter.startsWith(CREDENTIAL_PREFIX)) {
                    // The scope must split into exactly five parts, as in
                    // AKID/yyyyMMdd/region/s3/aws4_request. A '/' inside the key or a missing part
                    // gives InvalidAccessKeyId, while a wrong service or terminator gives
                    // InvalidArgument.
                    String[] credentialArray = parameter.substring(CREDENTIAL_PREFIX.length()).split("/");
                    if (credentialArray.length != 5) {
                        throw new S3Exception(S3ErrorCode.InvalidAccessKeyId);
                    }
                    signingRequest.accessKeyId = credentialArray[0];
                    signingRequest.dateStamp = credentialArray[1];
                    signingRequest.region = credentialArray[2];
                    if (!serviceName.equalsIgnoreCase(credentialArray[3])) {
                        throw new S3Exception(S3ErrorCode.InvalidArgument);
                    }
                    if (!TERMINATOR.equalsIgnoreCase(credentialArray[4])) {
                        throw new S3Exception(S3ErrorCode.InvalidArgument);
                    }
                } else if (parameter.startsWith(SIGNED_HEADERS_PREFIX)) {
                    // Signed header names are separated by ';', e.g. "host;x-amz-date" becomes two
                    // entries.
                    signingRequest.signedHeaders = Lists.newArrayList(parameter.substring(
                            SIGNED_HEADERS_PREFIX.length()).split(";"));
                } else if (parameter.startsWith(SIGNATURE_PREFIX)) {
                    signingRequest.secretKeyId = parameter.substring(SIGNATURE_PREFIX.length());
                }
            }
        }
        return signingRequest;
    }

    /**
     * Query-signed requests always use the unsigned payload marker as payload hash. When
     * X-Amz-Expires is present and non-empty, it must be an integer between the configured minimum
     * and maximum. The range S3Exception is not a NumberFormatException, so it leaves the try
     * block unchanged.
     */
    @SneakyThrows
    private SigningRequest parseQueryParameters(QueryString query) {
        SigningRequest signingRequest = new SigningRequest();

        String value = query.getParameter(SubResource.X_AMZ_CREDENTIAL);
        String[] credentialArray = value.split("/");
        if (credentialArray.length != 5) {
            throw new S3Exception(S3ErrorCode.InvalidAccessKeyId);
        }
        signingRequest.accessKeyId = credentialArray[0];
        signingRequest.dateStamp = credentialArray[1];
        signingRequest.region = credentialArray[2];
        if (!serviceName.equalsIgnoreCase(credentialArray[3])) {
            throw new S3Exception(S3ErrorCode.InvalidArgument);
        }
        if (!TERMINATOR.equalsIgnoreCase(credentialArray[4])) {
            throw new S3Exception(S3ErrorCode.InvalidArgument);
        }
        signingRequest.secretKeyId = query.getParameter(SubResource.X_AMZ_SIGNATURE);
        signingRequest.signedHeaders = Lists.newArrayList(query.getParameter(SubResource.X_AMZ_SIGNEDHEADERS)
                .split(";"));
        value = query.hasParameter(SubResource.X_AMZ_EXPIRES) ? query.getParameter(SubResource.X_AMZ_EXPIRES)
                : null;
        if (!Strings.isNullOrEmpty(value)) {
            try {
                signingRequest.expireSeconds = Integer.parseInt(value);
                if (signingRequest.expireSeconds < S3Limits.minSignatureExpireSeconds.get()
                        || signingRequest.expireSeconds > S3Limits.maxSignatureExpireSeconds.get()) {
                    throw new S3Exception(S3ErrorCode.InvalidArgument);
                }
            } catch (NumberFormatException e) {
                throw new S3Exception(S3ErrorCode.InvalidArgument, e);
            }
        }
        if (query.hasParameter(SubResource.X_AMZ_DATE)) {
            signingRequest.amzDate = query.getParameter(SubResource.X_AMZ_DATE);
        }
        signingRequest.payloadHash = UNSIGNED_PAYLOAD_HASH;

        return signingRequest;
    }
    
    /**
     * An empty or missing credential is MalformedPOSTRequest. The form supplies no signature or
     * signed headers here, so those fields get the placeholder "unused" and an empty list, and the
     * caller passes the real signature separately.
     */
    @SneakyThrows
    private SigningRequest parsePostParameters(AccessRequest accessRequest) {
        SigningRequest signingRequest = new SigningRequest();

        String value = accessRequest.getCredential();
        if (Strings.isNullOrEmpty(value)) {
            throw new S3Exception(S3ErrorCode.MalformedPOSTRequest);
        }
        String[] credentialArray = value.split("/");
        if (credentialArray.length != 5) {
            throw new S3Exception(S3ErrorCode.InvalidAccessKeyId);
        }
        signingRequest.accessKeyId = credentialArray[0];
        signingRequest.dateStamp = credentialArray[1];
        signingRequest.region = credentialArray[2];
        if (!serviceName.equalsIgnoreCase(credentialArray[3])) {
            throw new S3Exception(S3ErrorCode.InvalidArgument);
        }
        if (!TERMINATOR.equalsIgnoreCase(credentialArray[4])) {
            throw new S3Exception(S3ErrorCode.InvalidArgument);
        }
        value = accessRequest.getExpires();
        if (!Strings.isNullOrEmpty(value)) {
            try {
                signingRequest.expireSeconds = Integer.parseInt(value);
                if (signingRequest.expireSeconds < S3Limits.minSignatureExpireSeconds.get()
                        || signingRequest.expireSeconds > S3Limits.maxSignatureExpireSeconds.get()) {
                    throw new S3Exception(S3ErrorCode.InvalidArgument);
                }
            } catch (NumberFormatException e) {
                throw new S3Exception(S3ErrorCode.InvalidArgument, e);
            }
        }
        // Date comes from the form's date field; validateParams then checks it against the scope's
        // date stamp and the expiry.
        signingRequest.amzDate = accessRequest.getDate();
        signingRequest.payloadHash = UNSIGNED_PAYLOAD_HASH;
        signingRequest.secretKeyId = "unused";
        signingRequest.signedHeaders = ImmutableList.of();

        return signingRequest;
    }

    /**
     * The header form needs only the algorithm prefix. The query form needs X-Amz-Algorithm equal
     * to ALGORITHM ignoring case, plus credential, signed-headers and signature parameters; date
     * and expiry stay optional.
     */
    @Override
    public boolean supports(Map headers, QueryString query) {
        String authorizationValue = (String) headers.get("Authorization");
        if (!Strings.isNullOrEmpty(authorizationValue)
                && authorizationValue.startsWith(ALGORITHM_PREFIX)) {
            return true;
        }
        if (
        // AWS SigV4 in query parameters
        query.hasParameter(SubResource.X_AMZ_ALGORITHM)
                && ALGORITHM.equalsIgnoreCase(query.getParameter(SubResource.X_AMZ_ALGORITHM))
                && query.hasParameter(SubResource.X_AMZ_CREDENTIAL)
                && query.hasParameter(SubResource.X_AMZ_SIGNEDHEADERS)
                && query.hasParameter(SubResource.X_AMZ_SIGNATURE)) {
            return true;
        }
        return false;
    }

    static final String STREAMING_PAYLOAD_HASH = "STREAMING-AWS4-HMAC-SHA256-PAYLOAD";

    /**
     * Payload hash set by the query and POST paths in place of a body digest.
     */
    static final String UNSIGNED_PAYLOAD_HASH = "UNSIGNED-PAYLOAD";

    private static final String CREDENTIAL_PREFIX = "Credential=";

    private static final String SIGNED_HEADERS_PREFIX = "SignedHeaders=";

    private static final String SIGNATURE_PREFIX = "Signature=";

    public static final String ALGORITHM = "AWS4-HMAC-SHA256";

    /**
     * The trailing space makes the match exact, so a value such as "AWS4-HMAC-SHA256X ..." is not
     * taken for this scheme.
     */
    private static final String ALGORITHM_PREFIX = ALGORITHM + " ";

    private static final String SERVICE = "s3";

    private static final String TERMINATOR = "aws4_request";

    /**
     * A store lookup failure becomes InternalError, so the client sees a server error rather than
     * an authentication error.
     */
    private String getSecretKey(String accessKeyId) throws S3Exception {
        try {
            return this.credentialsProvider.lookupSecret(accessKeyId);
        } catch (ErrorResponseException e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }
}
