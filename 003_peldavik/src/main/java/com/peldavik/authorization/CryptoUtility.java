package com.peldavik.authorization;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Salts, password hashes and random secrets. */
public class CryptoUtility {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int PBKDF2_ITERATIONS = 10000;
    private static final int PBKDF2_KEY_BITS = 512;
    private static final String S3_SECRET_CHARACTERS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private CryptoUtility() {
    }

    /** 16 random bytes, base64 encoded. */
    public static String generateSalt() {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt);
    }

    /**
     * The base64 hash of a password with a salt, by a USERDATAMODEL HashMethod name
     * (SALTED_PBKDF2_SHA512: PBKDF2 with HMAC-SHA512).
     */
    public static String generateHash(String password, String salt, String hashMethod)
            throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException {
        if (!"SALTED_PBKDF2_SHA512".equals(hashMethod)) {
            throw new NoSuchAlgorithmException("Unknown hash method " + hashMethod);
        }
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes("UTF-8"), PBKDF2_ITERATIONS,
                PBKDF2_KEY_BITS);
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).getEncoded();
        return Base64.getEncoder().encodeToString(hash);
    }

    /** A random secret of 40 characters, as S3 secret access keys have. */
    public static String generateS3SecretAccessKey() {
        StringBuilder secret = new StringBuilder(40);
        for (int i = 0; i < 40; i++) {
            secret.append(S3_SECRET_CHARACTERS.charAt(RANDOM.nextInt(S3_SECRET_CHARACTERS.length())));
        }
        return secret.toString();
    }
}
