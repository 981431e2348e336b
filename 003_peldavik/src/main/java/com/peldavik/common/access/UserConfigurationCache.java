/*
 * Keeps two maps in step: users by id, and each access key id to the id of the user listing it.
 * Changes are synchronized so both maps move together. Key lookups go from key id to user id to
 * configuration, then scan that user's key list for the key itself.
 */
package com.peldavik.common.access;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.proto.USERDATAMODEL$AccessKeyCredentials;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration;
import com.peldavik.proto.USERDATAMODEL$UserRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** User configurations by user id, and their access keys by key id. */
class UserConfigurationCache {

    private final Map<ByteString, USERDATAMODEL$UserConfiguration> users = new ConcurrentHashMap<>();
    private final Map<ByteString, ByteString> userOfAccessKey = new ConcurrentHashMap<>();

    synchronized void reset() {
        users.clear();
        userOfAccessKey.clear();
    }

    synchronized void updateUser(USERDATAMODEL$UserConfiguration user) {
        // Dropping the old version first unmaps key ids the new version no longer lists, so a
        // deleted key stops resolving.
        removeUser(user.getIdBytes());
        users.put(user.getIdBytes(), user);
        for (USERDATAMODEL$AccessKeyCredentials key : user.getAccessKeyCredentialsList()) {
            // If two users list the same key id, the user updated last owns the mapping.
            userOfAccessKey.put(key.getAccessKeyIdBytes(), user.getIdBytes());
        }
    }

    synchronized void removeUser(ByteString userId) {
        // An unknown user id changes nothing; a known one also loses all its key mappings.
        USERDATAMODEL$UserConfiguration old = users.remove(userId);
        if (old != null) {
            for (USERDATAMODEL$AccessKeyCredentials key : old.getAccessKeyCredentialsList()) {
                userOfAccessKey.remove(key.getAccessKeyIdBytes());
            }
        }
    }

    Collection<USERDATAMODEL$UserConfiguration> getConfigurations() {
        // Returns a copy, so callers may iterate while updates run.
        return new ArrayList<>(users.values());
    }

    /** The user an access key belongs to. */
    USERDATAMODEL$UserConfiguration getUserConfiguration(ByteString accessKeyId) {
        ByteString userId = userOfAccessKey.get(accessKeyId);
        return userId == null ? null : users.get(userId);
    }

    USERDATAMODEL$UserConfiguration findConfiguration(ByteString userId) {
        return users.get(userId);
    }

    byte[] getConfigurationBytes(ByteString accessKeyId) throws AccessDeniedException {
        USERDATAMODEL$AccessKeyCredentials key = findKey(accessKeyId);
        if (key == null) {
            throw new AccessDeniedException("Unknown access key " + accessKeyId.toStringUtf8());
        }
        // Unlike getConfigurationKey, this hands out a fresh byte array of the secret.
        return key.getSecretAccessKeyBytes().toByteArray();
    }

    /** The secret of an access key (RegistryCredentialDatabase checks signatures with it). */
    ByteString getConfigurationKey(ByteString accessKeyId) throws AccessDeniedException {
        USERDATAMODEL$AccessKeyCredentials key = findKey(accessKeyId);
        if (key == null) {
            throw new AccessDeniedException("Unknown access key " + accessKeyId.toStringUtf8());
        }
        return key.getSecretAccessKeyBytes();
    }

    synchronized ConfigurationInfo getConfigurationInfo(ByteString accessKeyId) {
        USERDATAMODEL$AccessKeyCredentials key = findKey(accessKeyId);
        if (key == null) {
            return null;
        }
        // findKey succeeded, so the user is present; being synchronized with the updates, no
        // change can slip in between the two lookups.
        USERDATAMODEL$UserConfiguration user = users.get(userOfAccessKey.get(accessKeyId));
        List<String> tenants = new ArrayList<>();
        // A key with no tenant gives an empty list rather than one empty entry.
        if (!key.getTenantId().isEmpty()) {
            tenants.add(key.getTenantId());
        }
        // Only the first role counts; a user without roles becomes UNPRIVILEGED_USER.
        return new ConfigurationInfo(user.getId(), key.getSecretAccessKeyBytes().toByteArray(), tenants,
                user.getGroupList(), user.getRoleCount() > 0 ? user.getRole(0) : USERDATAMODEL$UserRole.UNPRIVILEGED_USER,
                key.getValidUntilTimestampMs());
    }

    synchronized RPC$UserCredentials getUserCredentials(ByteString accessKeyId) {
        USERDATAMODEL$AccessKeyCredentials key = findKey(accessKeyId);
        if (key == null) {
            return null;
        }
        USERDATAMODEL$UserConfiguration user = users.get(userOfAccessKey.get(accessKeyId));
        // The login identity: the user id as username, the user's groups, the key's tenant as
        // tenant domain, and the key id itself.
        return RPC$UserCredentials.newBuilder()
                .setUsernameBytes(user.getIdBytes())
                .addAllGroups(user.getGroupList())
                .setTenantDomain(key.getTenantId())
                .setAccessKeyIdBytes(accessKeyId)
                .build();
    }

    private USERDATAMODEL$AccessKeyCredentials findKey(ByteString accessKeyId) {
        ByteString userId = userOfAccessKey.get(accessKeyId);
        USERDATAMODEL$UserConfiguration user = userId == null ? null : users.get(userId);
        if (user == null) {
            return null;
        }
        // Null when the id maps to no user or that user's list no longer holds it.
        for (USERDATAMODEL$AccessKeyCredentials key : user.getAccessKeyCredentialsList()) {
            if (key.getAccessKeyIdBytes().equals(accessKeyId)) {
                return key;
            }
        }
        return null;
    }
}
