package com.peldavik.common.capability;

import com.google.common.hash.HashFunction;

/**
 * Holds a signing secret together with the hash function it is used with.
 */
public class SharedSecret {

    private final byte[] key;
    private final HashFunction hashFunction;

    /**
     * @param key secret each message is signed with
     */
    public SharedSecret(byte[] key, HashFunction hashFunction) {
        this.key = key;
        this.hashFunction = hashFunction;
    }

    /**
     * The HMAC (RFC 2104) of the message with the key over the hash function, whose block is
     * 64 bytes (SHA-1, SHA-256). Can be used for signing.
     *
     * @param message any message to be signed
     * @return hash value of content
     */
    public final byte[] digest(byte[] message) {
        byte[] block = new byte[64];
        byte[] k = key.length > block.length ? hashFunction.hashBytes(key).asBytes() : key;
        for (int i = 0; i < block.length; i++) {
            block[i] = (byte) ((i < k.length ? k[i] : 0) ^ 0x36);
        }
        byte[] inner = hashFunction.newHasher().putBytes(block).putBytes(message).hash().asBytes();
        for (int i = 0; i < block.length; i++) {
            block[i] ^= 0x36 ^ 0x5c;
        }
        return hashFunction.newHasher()
                .putBytes(block)
                .putBytes(inner)
                .hash().asBytes();
    }
}
