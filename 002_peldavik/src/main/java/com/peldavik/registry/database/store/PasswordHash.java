/*
 * Produces a salted hash of a password with one fixed method, SALTED_PBKDF2_SHA512, and exposes
 * the hash, its salt and that method for storage. Each instance draws a fresh salt, so hashing the
 * same password twice gives different hashes.
 */
package com.peldavik.registry.database.store;

import com.google.common.base.Strings;
import com.peldavik.authorization.CryptoUtility;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.USERDATAMODEL$HashMethod;
import com.peldavik.rpc.RpcChecks;
import lombok.SneakyThrows;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

/**
 * Hashes passwords and provides encoded representation
 */
public class PasswordHash {
    private final static USERDATAMODEL$HashMethod hashMethod = USERDATAMODEL$HashMethod.SALTED_PBKDF2_SHA512;

    private final String hash;
    /**
     * Field initializers run before the constructor body, so the salt is already set when the hash
     * is computed.
     */
    private final String salt = CryptoUtility.generateSalt();

    @SneakyThrows
    private PasswordHash(String password, boolean emptyHashForNull) {
        // When requested, a null or empty password is replaced by a freshly generated salt value,
        // so the hash is not that of an empty string.
        if (Strings.isNullOrEmpty(password) && emptyHashForNull) {
            password = CryptoUtility.generateSalt();
        }
        try {
            this.hash = CryptoUtility.generateHash(password, salt, getHashMethod().name());
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | UnsupportedEncodingException e) {
            // Hashing failures surface as an ErrorResponseException, which @SneakyThrows throws
            // without a declaration.
            throw new ErrorResponseException(RpcChecks.toErrorResponse(e));
        }
    }

    public static PasswordHash create(String password, boolean emptyHashForNull) {
        return new PasswordHash(password, emptyHashForNull);
    }

    public String getSalt() {
        return salt;
    }

    public String getHash() {
        return hash;
    }

    public USERDATAMODEL$HashMethod getHashMethod() {
        return hashMethod;
    }

}
