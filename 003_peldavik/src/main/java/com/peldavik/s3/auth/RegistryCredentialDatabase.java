/*
 * Resolves S3 credentials straight from a UserConfigurationStream on every call, with no caching.
 * Key ids map to a secret or to a principal, and email addresses map to the tenant id of the
 * matching user's access keys. getUsers rebuilds a map from access key id to UserData for general
 * and data keys that have a tenant, a current membership and a valid expiry. That rebuild is also
 * what sets the two counters printed by getStatistics, so the statistics show zeros until getUsers
 * has run.
 */
package com.peldavik.s3.auth;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.peldavik.common.access.KeyValidity;
import com.peldavik.common.access.UserConfigurationStream;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.proto.USERDATAMODEL$AccessKeyCredentials;
import com.peldavik.proto.USERDATAMODEL$AccessKeyType;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration;
import com.peldavik.s3.request2.S3Exception;
import com.peldavik.s3.request2.S3ErrorCode;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

public class RegistryCredentialDatabase implements UserStore2 {

    private final UserConfigurationStream registry;
    /**
     * Counters written only by buildAccessKeyMap; they count keys and users before the tenant,
     * membership and expiry checks drop any key.
     */
    private int accessKeyCount;
    private int posixUserCount;

    public RegistryCredentialDatabase(UserConfigurationStream registry) {
        this.registry = registry;
    }

    @Override
    @SneakyThrows
    public String lookupSecret(String keyId) {
        ByteString key;
        try {
            // A denied lookup and a missing key both become InvalidAccessKeyId, so callers cannot
            // tell the two cases apart.
            key = registry.getConfigurationKey(ByteString.copyFromUtf8(keyId));
        } catch (AccessDeniedException e) {
            throw new S3Exception(S3ErrorCode.InvalidAccessKeyId);
        }
        if (key == null) {
            throw new S3Exception(S3ErrorCode.InvalidAccessKeyId);
        }
        return key.toStringUtf8();
    }

    @Override
    @SneakyThrows
    public S3Principal findUser(String keyId) {
        // Both the configuration and the credentials must exist for the key id; if either is
        // missing the result is InvalidAccessKeyId.
        USERDATAMODEL$UserConfiguration userConfig = registry.getUserConfiguration(ByteString.copyFromUtf8(keyId));
        if (userConfig == null) {
            throw new S3Exception(S3ErrorCode.InvalidAccessKeyId);
        }
        RPC$UserCredentials userCredentials = registry.getUserCredentials(ByteString.copyFromUtf8(keyId));
        if (userCredentials == null) {
            throw new S3Exception(S3ErrorCode.InvalidAccessKeyId);
        }
        // Name, groups and tenant domain come from the credentials record, and only the email
        // comes from the configuration.
        return new S3Principal(userCredentials.getUsername(), userCredentials.getGroupsList(), keyId,
                userCredentials.getTenantDomain() , userConfig.getEmail());
    }

    @Override
    @SneakyThrows
    public String lookupUserName(String email) {
        USERDATAMODEL$UserConfiguration userConfig = null;
        ByteString emailBytes = ByteString.copyFromUtf8(email);
        // Every configuration is scanned, and emails must match byte for byte, so case differences
        // do not match.
        for (USERDATAMODEL$UserConfiguration uc :
                (Collection<USERDATAMODEL$UserConfiguration>) registry.getConfigurations()) {
            if (uc.getEmailBytes().equals(emailBytes)) {
                if (userConfig != null) {
                    // Mail exists in more than one configuration.
                    throw new S3Exception(S3ErrorCode.AmbiguousGrantByEmailAddress);
                }
                userConfig = uc;
            }
        }
        // A user with no access keys at all cannot be resolved, even though the email matched.
        if (userConfig == null ||
                userConfig.getAccessKeyCredentialsCount() == 0) {
            throw new S3Exception(S3ErrorCode.UnresolvableGrantByEmailAddress);
        }
        // Management keys do not resolve to an organization, so a user with only a management key
        // ends with no organization and is unresolvable; keys of two tenants are ambiguous.
        String organization = null;
        // Example: keys [MANAGEMENT in t1, DATA in t2, GENERAL in t2] return t2, while [DATA in
        // t1, DATA in t3] throw AmbiguousGrantByEmailAddress.
        for (var cred : userConfig.getAccessKeyCredentialsList()) {
            if (cred.getType() == USERDATAMODEL$AccessKeyType.MANAGEMENT_ACCESS_KEY) {
                continue;
            }

            if (organization == null) {
                organization = cred.getTenantId();
                continue;
            }
            if (!organization.equals(cred.getTenantId())) {
                throw new S3Exception(S3ErrorCode.AmbiguousGrantByEmailAddress);
            }
            assert organization.equals(cred.getTenantId());
        }

        if (organization == null) {
            throw new S3Exception(S3ErrorCode.UnresolvableGrantByEmailAddress);
        }
        return organization;
    }

    /**
     * Nothing to prepare, because every method reads the registry directly.
     */
    @Override
    public void start() {

    }

    @Override
    public String getConfiguration() {
        StringBuilder s = new StringBuilder();
        s.append("[REGISTRY_USER_DATABASE]\n");
        return s.toString();
    }

    @Override
    public String getStatistics() {
        StringBuilder s = new StringBuilder();
        s.append("accessKeys: " + accessKeyCount +
                "\n");
        s.append("posixUsers: " + posixUserCount);

        return s.toString();
    }

    @Override
    public Map getUsers() {
        return buildAccessKeyMap();
    }

    /**
     * Builds a fresh immutable map on every call. Guava's builder throws IllegalArgumentException
     * from build() if the same access key id is put twice across users.
     */
    private ImmutableMap buildAccessKeyMap() {
        ImmutableMap.Builder builder = ImmutableMap.builder();
        Collection<USERDATAMODEL$UserConfiguration> allUsers = registry.getConfigurations();
        // The local counter hides the field until the final assignment, while posixUserCount is
        // reset on the field right away.
        int accessKeyCount = 0;
        posixUserCount = 0;

        for (USERDATAMODEL$UserConfiguration userConfig : allUsers) {
            List<USERDATAMODEL$AccessKeyCredentials> allKeys = filterKeysByType(userConfig.getAccessKeyCredentialsList());
            // posixUserCount counts users with at least one general or data key, whether or not
            // those keys survive the checks below.
            if (allKeys.size() > 0) {
                accessKeyCount += allKeys.size();
                posixUserCount++;
            }
            for (USERDATAMODEL$AccessKeyCredentials key : allKeys) {
                if (key.getTenantId().isEmpty()) {
                    Logging.logMessage(Logging.LEVEL_INFO, this, "Ignoring access key %s of user %s because it has no tenant set",
                               key.getAccessKeyId(), userConfig.getId());
                    continue;
                }
                // The key's tenant must still appear in the user's memberOfTenantId list.
                if (!userConfig.getMemberOfTenantIdList().contains(key.getTenantId())) {
                    Logging.logMessage(Logging.LEVEL_INFO, this, "Ignoring access key %s of user %s because it is no longer member of tenant %s",
                               key.getAccessKeyId(), userConfig.getId(), key.getTenantId());
                    continue;
                }
                if (!KeyValidity.isValid(key.getValidUntilTimestampMs())) {
                    Logging.logMessage(Logging.LEVEL_INFO, this, "Ignoring access key %s of user %s because it is expired",
                               key.getAccessKeyId(), userConfig.getId(), key.getTenantId());
                    continue;
                }

                // Each UserData holds a single key, so a user with two usable keys yields two map
                // entries that share the same groups and email.
                UserData userData = new UserData(key.getTenantId(), userConfig.getId(), userConfig.getEmail());
                userData.addCredentials(key);
                for (String groupId: userConfig.getGroupList()) {
                    userData.addGroup(groupId);
                }
                builder.put(key.getAccessKeyId(), userData);
            }
        }
        this.accessKeyCount = accessKeyCount;
        return builder.build();
    }

    // Keeps only general and data access keys.
    private List<USERDATAMODEL$AccessKeyCredentials> filterKeysByType(List<USERDATAMODEL$AccessKeyCredentials> keys) {
        List<USERDATAMODEL$AccessKeyCredentials> filtered = Lists.newArrayList();
        for (USERDATAMODEL$AccessKeyCredentials key : keys) {
            if (key.getType() == USERDATAMODEL$AccessKeyType.GENERAL_ACCESS_KEY ||
                    key.getType() == USERDATAMODEL$AccessKeyType.DATA_ACCESS_KEY) {
                filtered.add(key);
            }
        }
        return filtered;
    }
}
