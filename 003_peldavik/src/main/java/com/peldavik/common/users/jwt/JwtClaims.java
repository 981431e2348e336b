/*
 * Wraps the JSON object of a JWT payload as a map and offers typed getters for registered and
 * OpenID Connect claims. parse turns the payload string into the map. Each getter reads one key
 * and checks the type of its value. An absent scalar claim gives null, and an absent list claim
 * gives an empty list. A value of the wrong type raises IllegalStateException naming the claim.
 */
package com.peldavik.common.users.jwt;

import com.peldavik.foundation.json.JsonCodec;
import com.peldavik.foundation.json.JsonParseException;
import com.peldavik.foundation.json.JsonSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * This class contains all registered JWT claims.
 */
public class JwtClaims {
    // JWT Claims
    public static final String ISSUER_CLAIM = "iss";
    /**
     * Registered JWT claim names, used as keys into the parsed claims map.
     */
    public static final String SUBJECT_CLAIM = "sub";
    public static final String AUDIENCE_CLAIM = "aud";
    public static final String EXPIRATION_CLAIM = "exp";
    public static final String NOT_BEFORE_CLAIM = "nbf";
    public static final String ISSUED_AT_CLAIM = "iat";
    public static final String JWT_ID_CLAIM = "jti";
    // OpenID Connect related claims
    public static final String NONCE_CLAIM = "nonce";
    /**
     * More OpenID Connect claim names, read by the getters below.
     */
    public static final String AUTHORIZED_PARTY_CLAIM = "azp";
    public static final String EMAIL_CLAIM = "email";
    public static final String EMAIL_VERIFIED_CLAIM = "email_verified";
    public static final String ACCESS_TOKEN_HASH_CLAIM = "at_hash";

    /**
     * Maps each claim name to the value returned by JsonCodec; the getters cast the values when
     * they are read.
     */
    private Map claims;

    /**
     * Private, so instances come only from parse.
     */
    private JwtClaims(Map claims) {
        this.claims = claims;
    }

    /**
     * Returns the value of a claim as String. If the claim doesn't exist, returns null.
     * @param name the claim name
     * @return String
     * @throws IllegalStateException if the value of the value cannot be interpreted as string.
     */
    public String getStringClaim(String name) {
        Object value = claims.get(name);
        if (value == null)
            return null;
        try {
            // The cast sits inside the try, so a non-string value becomes an IllegalStateException
            // with the claim name instead of a bare ClassCastException.
            return (String)value;
        } catch (ClassCastException e) {
            throw new IllegalStateException(String.format("The value of the \"%s\" claim is not a string.", name));
        }
    }

    /**
     * Returns the value of a claim as Number. If the claim doesn't exist, returns null.
     * @param name the claim name
     * @return Long
     * @throws IllegalStateException if the value of the value cannot be interpreted as long.
     */
    public Long getLongClaim(String name) {
        Object value = claims.get(name);
        if (value == null)
            return null;
        try {
            // Any Number type is accepted and narrowed by longValue, so a JSON value of 1.9 yields
            // 1.
            return ((Number)value).longValue();
        } catch (ClassCastException e) {
            throw new IllegalStateException(String.format("The value of the \"%s\" claim is not a long.", name));
        }
    }

    public Boolean getBooleanClaim(String name) {
        Object value = claims.get(name);
        if (value == null)
            return null;
        try {
            // Follows the same pattern as the string getter: an absent claim gives null, and a
            // non-Boolean value throws IllegalStateException.
            return (Boolean)value;
        } catch (ClassCastException e) {
            throw new IllegalStateException(String.format("The value of the \"%s\" claim is not a boolean.", name));
        }
    }

    public List getListClaim(String name) {
        Object value = claims.get(name);
        if (value == null)
            return Collections.emptyList();
        // A lone string is accepted as a one-element list, so "aud": "api" yields [api].
        if (value instanceof String)
            return Collections.singletonList((String)value);
        if (value instanceof List) {
            // Copies the array and checks each element; a null element casts without error and is
            // kept.
            List result = new ArrayList();

            for (Object v : (List)value) {
                try {
                    result.add((String)v);
                } catch (ClassCastException e) {
                    throw new IllegalStateException(String.format("The array value of the \"%s\" claim contains non-string values.", name));
                }
            }

            return result;
        }

        // Any value that is neither a String nor a List ends here.
        throw new IllegalStateException(String.format("The value of the %s claim is not an array of strings or a single string value.", name));
    }

    public String getJwtId() {
        return getStringClaim(JWT_ID_CLAIM);
    }

    public String getIssuer() {
        return getStringClaim(ISSUER_CLAIM);
    }

    /**
     * Uses the list form because the audience may be a single string or an array.
     */
    public List getAudience() {
        return getListClaim(AUDIENCE_CLAIM);
    }

    public String getAuthorizedParty() {
        return getStringClaim(AUTHORIZED_PARTY_CLAIM);
    }

    public String getNonce() {
        return getStringClaim(NONCE_CLAIM);
    }

    public String getSubject() {
        return getStringClaim(SUBJECT_CLAIM);
    }

    public String getEmail() {
        return getStringClaim(EMAIL_CLAIM);
    }

    public String getAccessTokenHash() {
        return getStringClaim(ACCESS_TOKEN_HASH_CLAIM);
    }

    /**
     * Expiration and issued-at come back as the raw numbers, with no unit conversion.
     */
    public Long getExpirationTime() {
        return getLongClaim(EXPIRATION_CLAIM);
    }

    public Long getIssuedAt() {
        return getLongClaim(ISSUED_AT_CLAIM);
    }

    public static JwtClaims parse(String json) {
        try {
            return new JwtClaims((Map)JsonCodec.parse(new JsonSource(json)));
        } catch (JsonParseException e) {
            // Parse errors are rethrown as IllegalArgumentException carrying the parser's message.
            throw new IllegalArgumentException("The JWT claims have invalid format: " + e.getMessage());
        }
    }
}
