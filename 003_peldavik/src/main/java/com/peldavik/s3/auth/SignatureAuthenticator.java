/*
 * Authenticates S3 requests signed with the HMAC-SHA1 "AWS accessKey:signature" scheme, taken from
 * the Authorization header or from presigned query parameters, and checks signatures over
 * access-request policies. authenticate first uses supports to see whether any signature material
 * is present, and treats the request as anonymous if not. It then extracts the access key and
 * signature and looks up the secret in the user store. It computes signatures over several
 * spellings of the canonical resource and accepts the request if any one matches. On success the
 * principal comes from the same store, looked up by access key.
 */
package com.peldavik.s3.auth;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.acl.ResourcePath;
import com.peldavik.s3.request2.AccessRequest;
import com.peldavik.s3.request2.QueryString;
import com.peldavik.s3.request2.S3Exception;
import com.peldavik.s3.request2.S3ErrorCode;
import com.peldavik.s3.request2.SubResource;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

class SignatureAuthenticator implements RequestAuthenticator
{
    /**
     * Prefix of the Authorization value for this scheme; the rest must split on ':' into exactly
     * two parts.
     */
    private static final String AWS_PREFIX = "AWS ";
    private final UserStore2 store;

    SignatureAuthenticator(final UserStore2 store)
    {
        this.store = store;
    }

    @Override
    public UserStore2 getDatabase()
    {
        return store;
    }

    @Override
    @SneakyThrows
    public AuthResult authenticate(final HttpServletRequest req, final ResourcePath resourcePath,
                                   final Map headers, final QueryString queryString)
    {
        if (!supports(headers, queryString))
        {
            return AuthResult.anonymous();
        }

        String accessKey = "";
        String signatureFromRequest = "";
        String authHeader = (String) headers.get("Authorization");

        if (!Strings.isNullOrEmpty(authHeader) && authHeader.startsWith(AWS_PREFIX))
        {
            // A value with an extra colon splits into more than two parts, so the header is
            // ignored and the query parameters are tried instead.
            String[] split = authHeader.substring(AWS_PREFIX.length()).split(":");
            if (split.length == 2)
            {
                accessKey = split[0];
                signatureFromRequest = split[1];
            }
        }

        // Reached when the header is absent, malformed or has an empty part; presigned query
        // parameters are then used, including an expiry check.
        if (accessKey.isEmpty() || signatureFromRequest.isEmpty())
        {
            accessKey = queryString.getParameter(SubResource.AWS_ACCESS_KEY_ID);
            signatureFromRequest = queryString.getParameter(SubResource.SIGNATURE);

            try
            {
                // A non-numeric Expires value, or one outside the int range, is reported as
                // InvalidArgument rather than as a signature mismatch.
                long expires = Integer.parseInt(queryString.getParameter(SubResource.EXPIRES));
                // Once the current time from TimeSync exceeds the Expires value, the request is
                // rejected as SignatureDoesNotMatch.
                if (TimeSync.getMillisFromMicros() > expires)
                {
                    throw new S3Exception(S3ErrorCode.SignatureDoesNotMatch);
                }
            }
            catch (NumberFormatException nfe)
            {
                throw new S3Exception(S3ErrorCode.InvalidArgument);
            }
        }

        // Reached when neither the header nor the query parameters gave both a key and a
        // signature.
        if (Strings.isNullOrEmpty(accessKey) || Strings.isNullOrEmpty(signatureFromRequest))
        {
            throw new S3Exception(S3ErrorCode.InvalidAccessKeyId);
        }

        // lookup user secret key
        final String secretKey;
        try
        {
            // Store failures become InternalError so that they are not reported to the client as
            // an authentication failure.
            secretKey = store.lookupSecret(accessKey);
        }
        catch (ErrorResponseException e)
        {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }

        // Sets drop identical spellings, so each distinct canonical form is signed and compared
        // only once.
        Set<String> calculatedSignatures = Sets.newHashSet();
        Set<String> resources = Sets.newHashSet();
        // For bucket-only paths the prefix form of the path is tried as well.
        if (resourcePath.hasBucketName() && !resourcePath.hasKeyName()) {
            resources.add(resourcePath.toPrefix());
        }
        // The two canonical forms differ only in whether slashes inside the key are
        // percent-encoded; e.g. key "a/b c" gives /bucket/a/b%20c and /bucket/a%2Fb%20c. The raw
        // path is added as a further candidate.
        resources.add(buildCanonicalResource(resourcePath, false));
        resources.add(buildCanonicalResource(resourcePath, true));
        resources.add(resourcePath.getPath());

        for (String resource :  resources)
        {
            final String canonicalRequest = SigningUtils.buildCanonicalRequest(req.getMethod(), resource, headers, queryString);
            try
            {
                calculatedSignatures.add(SigningUtils.hmacHex(canonicalRequest, secretKey, HmacAlgorithm.HmacSHA1));
            }
            catch (InvalidKeyException | NoSuchAlgorithmException e)
            {
                Logging.logError(Logging.LEVEL_ERROR, this, e);
                throw new S3Exception(S3ErrorCode.InternalError, e);
            }
        }

        // The |= loop has no early exit, so every candidate is compared whatever the outcome.
        boolean signatureMatched = false;
        for (String calculatedSignature : calculatedSignatures)
        {
            signatureMatched |= signaturesEqual(calculatedSignature, signatureFromRequest);
        }

        if (!signatureMatched)
        {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Calculated signatures do not match with the sent one (%s)." +
                    " Actual resource path (%s), expected resource paths (%s).",
                    signatureFromRequest, resourcePath, Joiner.on(",").join(resources));
            throw new S3Exception(S3ErrorCode.SignatureDoesNotMatch);
        }

        return new AuthResult(store.findUser(accessKey));
    }

    @Override
    public boolean supports(final Map headers, final QueryString queryString)
    {
        // Uses the same parsing rule as authenticate: true when the header holds exactly one
        // colon-separated pair, or when all three presigned query parameters are present.
        final String authHeader = (String) headers.get("Authorization");
        if (!Strings.isNullOrEmpty(authHeader) && authHeader.startsWith(AWS_PREFIX))
        {
            final String[] split = authHeader.substring(AWS_PREFIX.length()).split(":");
            if (split.length == 2)
            {
                return true;
            }
        }
        if (queryString.hasParameter(SubResource.AWS_ACCESS_KEY_ID)
                && queryString.hasParameter(SubResource.EXPIRES)
                && queryString.hasParameter(SubResource.SIGNATURE))
        {
            return true;
        }
        return false;
    }

    @Override
    @SneakyThrows
    public S3Principal resolveCredentials(final AccessRequest accessRequest,
                                 final String accessKeyId, final String signature)
    {
        final String storedSecretKey;
        try
        {
            storedSecretKey = store.lookupSecret(accessKeyId);
        }
        catch (ErrorResponseException e)
        {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }

        final String calculatedSignature;
        try
        {
            // Here the signed string is the request's policy itself rather than a canonical
            // request, keyed with the stored secret.
            calculatedSignature = SigningUtils.hmacHex(accessRequest.getPolicy(),
                    storedSecretKey, HmacAlgorithm.HmacSHA1);
        }
        catch (InvalidKeyException | NoSuchAlgorithmException e)
        {
            Logging.logError(Logging.LEVEL_ERROR, this, e);
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }

        if (!signaturesEqual(calculatedSignature, signature)) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Calculated signature does not match with the sent one '%s' for policy '%s'.",
                    signature, accessRequest.getPolicy());
            throw new S3Exception(S3ErrorCode.SignatureDoesNotMatch);
        }

        // The principal is fetched only after the policy signature has matched.
        return store.findUser(accessKeyId);
    }

    /**
     * Compares UTF-8 bytes with MessageDigest.isEqual, whose running time does not depend on where
     * the first difference lies; null on either side never matches.
     */
    private static boolean signaturesEqual(final String expected, final String actual)
    {
        if (expected == null || actual == null) {
            return false;
        }
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                actual.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds "/" + bucket + "/" + encoded key; with a bucket but no key the result ends in "/",
     * and without a bucket it is just "/".
     */
    private static String buildCanonicalResource(final ResourcePath resourcePath, final boolean encodeSlash)
            throws S3Exception
    {
        assert(resourcePath != null);

        if(!resourcePath.hasBucketName()) {
            return "/";
        }
        return "/" + resourcePath.toBucketHandle().toString() + "/" +
                (resourcePath.hasKeyName() ? encodeUrlComponent(resourcePath.toKeyHandle().getName(), encodeSlash) : "");
    }

    /**
     * Tokens of the URLEncoder output that AWS encodes differently for signing.
     */
    private static final Pattern ENCODED_PATTERN =
            Pattern.compile(Pattern.quote("+") + "|" + Pattern.quote("%7E") + "|" + Pattern.quote("*") + "|" + Pattern.quote("%2F"));

    /**
     * encodeSlash: Whether slashes should be encoded in the path component of a URL as well.
     */
    private static String encodeUrlComponent(final String s, final boolean encodeSlash) throws S3Exception
    {
        if (s == null) {
            return "";
        }

        final String encoded;
        try
        {
            // URLEncoder uses form encoding: a space becomes +, ~ becomes %7E, * stays literal and
            // / becomes %2F. The loop below rewrites these tokens into path-style encoding.
            encoded = URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }

        final Matcher matcher = ENCODED_PATTERN.matcher(encoded);
        // A StringBuffer is used because Matcher.appendReplacement and appendTail are given one
        // here.
        final StringBuffer builder = new StringBuffer(encoded.length());
        while (matcher.find())
        {
            String replacement = matcher.group(0);
            switch (replacement) {
                case "+":
                    replacement = "%20";
                    break;
                case "*":
                    replacement = "%2A";
                    break;
                case "%7E":
                    replacement = "~";
                    break;
                case "%2F":
                    // %2F stays encoded when encodeSlash is true and goes back to / otherwise, so
                    // "a/b" yields "a%2Fb" or "a/b".
                    if (!encodeSlash)
                    {
                        replacement = "/";
                    }
                    break;
                default:
                    break;
            }
            // None of the replacements contains $ or a backslash, so appendReplacement copies each
            // one literally.
            matcher.appendReplacement(builder, replacement);
        }

        // Copies the text after the last match; without it the end of the key would be lost.
        matcher.appendTail(builder);
        return builder.toString();
    }
}
