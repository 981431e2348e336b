/*
 * Checks a user of the registry's own database: the stored entry is looked up by auth id, the
 * password is hashed with the stored salt using salted PBKDF2-SHA512 and compared with the stored
 * hash, and a match yields an AuthenticatedUser tagged with the internal database.
 */
package com.peldavik.registry.auth;

import com.peldavik.authorization.CryptoUtility;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.proto.USERDATAMODEL$HashMethod;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration;
import com.peldavik.proto.USERDATAMODEL$UserRole;
import com.peldavik.proto.USERMGMT$AuthenticateRequest;
import com.peldavik.proto.USERMGMT$UserDatabase;
import com.peldavik.registry.database.dao.UserConfigurationDao;
import lombok.SneakyThrows;

import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;

/**
 * Authenticates users of the registry's own user database by their salted password hash.
 */
class InternalDatabaseAuthenticator implements DirectoryProvider {
    /** The role of the recovery user, which has no database entry. */
    static final USERDATAMODEL$UserRole DEFAULT_USER_ROLE = USERDATAMODEL$UserRole.SUPER_USER;

    private final UserConfigurationDao database;

    InternalDatabaseAuthenticator(UserConfigurationDao database) {
        this.database = database;
    }

    @Override
    @SneakyThrows
    public AuthenticatedUser authenticate(USERMGMT$AuthenticateRequest request) {
        USERDATAMODEL$UserConfiguration user = database.getUserConfiguration(request.getAuthId());
        // An unknown user and a wrong password give the same message, so the answer does not
        // reveal which one failed.
        if (user == null || !passwordMatches(user.getPasswordHash(), request.getAuthSecret())) {
            throw new AccessDeniedException("Username or password invalid");
        }
        // Only the first role is used; with none, role stays null and the response later reports
        // an unprivileged user.
        return new AuthenticatedUser(user.getId(), user.getMemberOfTenantIdList(), user.getGroupList(),
                user.getRoleCount() > 0 ? user.getRole(0) : null, USERMGMT$UserDatabase.DB);
    }

    /** Whether the password gives the stored "salt:hash". */
    static boolean passwordMatches(String storedHash, String password) throws Exception {
        // Splits at the first colon: for a stored "s1:h1" the salt is "s1" and the password's hash
        // must equal "h1"; a value without a colon, or a null or empty password, never matches.
        int separator = storedHash.indexOf(':');
        if (separator < 0 || password == null || password.isEmpty()) {
            return false;
        }
        String salt = storedHash.substring(0, separator);
        String hash = CryptoUtility.generateHash(password, salt, USERDATAMODEL$HashMethod.SALTED_PBKDF2_SHA512.name());
        // isEqual compares all bytes rather than stopping at the first difference.
        return MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8),
                storedHash.substring(separator + 1).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getConfiguration() {
        return "[" + UserAuthenticator.DB_DIRECTORY_NAME + "]\ninternal user database\n";
    }

    @Override
    public String getName() {
        return UserAuthenticator.DB_DIRECTORY_NAME;
    }

    @Override
    public String getDirectoryId() {
        return UserAuthenticator.INTERNAL_DATABASE_NAME;
    }
}
