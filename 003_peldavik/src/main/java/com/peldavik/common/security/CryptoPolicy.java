package com.peldavik.common.security;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

/** What the JVM's cryptography policy allows. */
public class CryptoPolicy {

    private CryptoPolicy() {
    }

    /** True if AES keys of 256 bits may be used (the unlimited strength policy). */
    public static boolean isUnlimitedStrengthAvailable() {
        try {
            return Cipher.getMaxAllowedKeyLength("AES") >= 256;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }
}
