/*
 * Checks that SharedSecret.digest computes the HMAC of a message under its key, with the hash
 * function given to the constructor choosing between HMAC-SHA1 and HMAC-SHA256.
 */
package com.peldavik.common.capability;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** A capability signature is the HMAC of the capability with the secret. */
class SharedSecretTest {

    @Test
    void digestIsTheHmacOfTheMessage() {
        byte[] key = "registry secret".getBytes(StandardCharsets.UTF_8);
        byte[] message = "capability".getBytes(StandardCharsets.UTF_8);
        // Guava's own hmacSha1 and hmacSha256 give the expected bytes for the same key and
        // message.
        assertArrayEquals(Hashing.hmacSha1(key).hashBytes(message).asBytes(),
                new SharedSecret(key, Hashing.sha1()).digest(message));
        assertArrayEquals(Hashing.hmacSha256(key).hashBytes(message).asBytes(),
                new SharedSecret(key, Hashing.sha256()).digest(message));
    }
}
