package com.peldavik.common.users.jwt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Contains the components of a JSON Web Signature - JWS.
 *
 * The class only provides the JWS components without any attempt of signature or integrity protection
 * verification.
 */
public class CompactJws {
    public static final int PART_COUNT = 3;

    private JwtHeader header;
    private String payload;
    private byte[] signature;

    /**
     * @param parts the JWS components as array of 3 strings.
     */
    public CompactJws(String[] parts) {
        // Splitting into parts is the caller's job; any array not of length 3 is rejected.
        if (parts.length != PART_COUNT)
            throw new IllegalArgumentException(
                    String.format("Invalid JWS format: JWS Compact Serialization must include exactly %d parts separated by \".\" characters.",
                            PART_COUNT));

        this.header = new JwtHeader(parts[0]);

        // With b64 false the payload part is kept verbatim instead of being base64url-decoded.
        if (header.isUnencodedPayload())
            this.payload = parts[1];
        else
            this.payload = new String(Base64.getUrlDecoder().decode(parts[1].getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

        // An empty signature part decodes to an empty array; the bytes are never checked here.
        this.signature = Base64.getUrlDecoder().decode(parts[2].getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the parsed JWS header part.
     */
    public JwtHeader getHeader() {
        return header;
    }

    /**
     * Returns the JWS payload as string. It depends on the selected serialization format whether this value represents
     * JWT Claims set or an arbitrary content.
     * @see JwtClaims#parse(String)
     */
    public String getPayload() {
        return payload;
    }

    /**
     * Returns the raw signature bytes.
     */
    public byte[] getSignature() {
        return signature;
    }
}
