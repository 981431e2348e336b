package com.peldavik.common.users.jwt;

import com.google.common.base.Strings;
import lombok.SneakyThrows;

import java.text.ParseException;

/**
 * Contains the JWT metadata (JOSE header) and Claims as represented in a JWT.
 */
public class JwtToken {
    private static final String SEPARATOR   = ".";
    private static final String EMPTY       = "";
    /**
     * JWE compact serialization has 5 parts, JWS has 3; any other count is rejected below.
     */
    private static final int JWE_PART_COUNT = 5;

    private CompactJws jws;
    private JwtClaims claims;

    private JwtToken(CompactJws jws, JwtClaims claims) {
        this.jws = jws;
        this.claims = claims;
    }

    /**
     * Returns the components of the JSON Web Signature (JWS).
     */
    public CompactJws getJws() {
        return jws;
    }

    /**
     * Returns the claims part of the Payload part of the JwtToken.
     */
    public JwtClaims getClaims() {
        return claims;
    }

    /**
     * Parses a JWT token in compact serialization format.
     *
     * @return JwtToken
     * @throws ParseException when token has invalid format or it is signed with a format (JWE, Nested JWT) that is not supported. When exception is
     * thrown JwtToken cannot be built.
     */
    public static JwtToken parse(String serializedToken) throws ParseException {
        String[] parts = splitCompactSerialization(serializedToken);

        if (parts.length == JWE_PART_COUNT)
            throw new ParseException("JWT token uses JWE compact serialization. This type of token is currently not supported.", 0);

        if (parts.length == CompactJws.PART_COUNT) {
            CompactJws jws = new CompactJws(parts);

            // Nested tokens are rejected before the claims are parsed, because their payload is
            // another JWT and not a claims set.
            if (jws.getHeader().isNestedJwt()) // nested JWT support of JWT currently not implemented.
                throw new ParseException("JWT token uses Nested JWT. This type of token is currently not supported.", 0);

            // Invalid claims JSON throws IllegalArgumentException here, not ParseException.
            JwtClaims claims = JwtClaims.parse(jws.getPayload());
            return new JwtToken(jws, claims);
        }

        throw new ParseException(String.format("Invalid JOSE Compact Serialization. It includes %d parts, instead of expected %d for JWS.",
                parts.length,
                CompactJws.PART_COUNT), 0);
    }

    /**
     * Lets the checked ParseException escape without a throws clause.
     */
    @SneakyThrows
    static String[] splitCompactSerialization(String serializedToken) {
        if (Strings.isNullOrEmpty(serializedToken))
            throw new ParseException("No JWT token provided for deserialization.", 0);

        if (!serializedToken.contains(SEPARATOR)) {
            throw new ParseException(String.format("Invalid JWT token format: must include \"%s\" character", SEPARATOR), 0);
        }

        // String.split drops trailing empty strings, e.g. "h.p." gives ["h", "p"].
        String[] parts = serializedToken.split("\\" + SEPARATOR);
        // A trailing "." is restored as an empty last part, so "h.p." yields three parts ["h",
        // "p", ""], the form of an unsigned JWS.
        if (serializedToken.endsWith(SEPARATOR)) {
            String[] sparts = new String[parts.length + 1];

            System.arraycopy(parts, 0, sparts, 0, parts.length);
            sparts[parts.length] = EMPTY;

            parts = sparts;
        }

        return parts;
    }
}
