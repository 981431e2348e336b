package com.peldavik.common.capability;

import com.google.common.hash.HashFunction;

/**
 * Holds a signing secret together with the hash function it is used with.
 */
public class SharedSecret {

    private final byte[] key;
    private final HashFunction hashFunction;

    /**
     * @param key secret appended to each signed message
     */
    public SharedSecret(byte[] key, HashFunction hashFunction) {
        this.key = key;
        this.hashFunction = hashFunction;
    }

    /**
     * Hashes the message followed by the key. Can be used for signing.
     *
     * @param message any message to be signed
     * @return hash value of content
     */
    public final byte[] digest(byte[] message) {
        return hashFunction.newHasher()
                .putBytes(message)
                .putBytes(key)
                .hash().asBytes();
    }
}
