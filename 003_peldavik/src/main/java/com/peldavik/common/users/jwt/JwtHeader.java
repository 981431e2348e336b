/*
 * Decodes a Base64url JWT header into a parameter map and answers questions about it: the
 * algorithm, whether the payload is unencoded, whether the token is unsecured, and whether it
 * nests another JWT. The encoded form, the decoded JSON text and the parsed map are all kept.
 */
package com.peldavik.common.users.jwt;

import com.google.common.base.Strings;
import com.peldavik.foundation.json.JsonCodec;
import com.peldavik.foundation.json.JsonParseException;
import com.peldavik.foundation.json.JsonSource;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * Contains the fields of the JWT Header JSON data.
 */
public class JwtHeader {
    public static final String ALGORITHM_PARAM  = "alg";
    public static final String TYPE_PARAM       = "typ";
    public static final String CONTENT_TYPE_PARAM   = "cty";
    public static final String KEY_ID_PARAM     = "kid";
    public static final String B64_PARAM        = "b64";

    /**
     * Content type values that mark the payload as a nested JWT.
     */
    private static final String JWT_TYPE        = "jwt";
    private static final String JWT_MEDIA_TYPE  = "application/jwt";

    private Map parameters;
    private String encodedHeader;
    private String decodedHeader;

    public JwtHeader(String encodedHeader) {
        if (Strings.isNullOrEmpty(encodedHeader))
            throw new IllegalArgumentException("The encoded header part of the JWT must not be empty.");

        this.encodedHeader = encodedHeader;
        // Base64url decoding comes first, so malformed Base64 throws IllegalArgumentException from
        // the decoder before any JSON parsing.
        this.decodedHeader = new String(Base64.getUrlDecoder().decode(encodedHeader.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

        try {
            JsonSource jsonSource = new JsonSource(decodedHeader);
            this.parameters = (Map)JsonCodec.parse(jsonSource);
        } catch (JsonParseException e) {
            throw new IllegalArgumentException("The encoder header part of JWT has invalid format: " + e.getMessage());
        }
    }

    public String getDecodedHeader() {
        return decodedHeader;
    }

    public String getEncodedHeader() {
        return encodedHeader;
    }

    public Map getParameters() {
        return parameters;
    }

    public String getParameter(String paramName) {
        if (parameters == null)
            return null;
        Object value = parameters.get(paramName);
        // Non-string values are converted to text with String.valueOf, so a b64 of false comes
        // back as "false".
        return value == null ? null : String.valueOf(value);
    }

    public String getAlgorithm() {
        return getParameter(ALGORITHM_PARAM);
    }

    public String getKeyId() {
        return getParameter(KEY_ID_PARAM);
    }

    public String getType() {
        return getParameter(TYPE_PARAM);
    }

    public String getContentType() {
        return getParameter(CONTENT_TYPE_PARAM);
    }

    public boolean isUnencodedPayload() {
        Object b64 = parameters.get(B64_PARAM);
        // True only for a Boolean false; an absent b64 or the string "false" counts as encoded.
        return b64 != null && b64 instanceof Boolean && !((Boolean)b64).booleanValue();
    }

    public boolean isUnsecured() {
        String algorithm = getAlgorithm();
        // The comparison with "none" is case-sensitive.
        return algorithm != null && algorithm.equals("none");
    }

    /**
     * Compares the content type with "jwt" and "application/jwt" ignoring case, so "JWT" also
     * counts as nested.
     */
    public boolean isNestedJwt() {
        String contentType = getContentType();
        return contentType != null && (
                contentType.equalsIgnoreCase(JWT_TYPE) ||
                contentType.equalsIgnoreCase(JWT_MEDIA_TYPE)
        );
    }
}
