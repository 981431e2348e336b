/*
 * Authenticates a user on behalf of one configured OpenID Connect client and records that user in
 * the user database. The constructor copies the client credentials, claim mapping, group mappings
 * and user data source out of the configuration. authenticate checks the request's client id and
 * secret and reads the JWT claims named by the mapping. It then hands the values to
 * buildConfiguration, which creates or updates the stored user inside one transaction. The data
 * source decides whether role, tenants, groups and email come from the claims, from the values
 * already stored, or from group-to-attribute mappings, and getConfiguration reports these settings
 * as plain text.
 */
package com.peldavik.registry.auth;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.GLOBALCONFIGURATION$GroupsToAttributesMapping;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$OpenIdConnectConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$OpenIdConnectConfig$ClaimMapping;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$OpenIdConnectConfig$Client;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$OpenIdConnectConfig$DataSource;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration$Builder;
import com.peldavik.proto.USERDATAMODEL$UserRole;
import com.peldavik.proto.USERDATAMODEL$UserSource;
import com.peldavik.proto.USERDATAMODEL$UserSource$Builder;
import com.peldavik.proto.USERDATAMODEL$UserSource$DirectoryType;
import com.peldavik.proto.USERMGMT$AuthenticateRequest;
import com.peldavik.proto.USERMGMT$UserDatabase;
import com.peldavik.common.users.jwt.JwtClaims;
import com.peldavik.registry.database.Transaction;
import com.peldavik.registry.database.dao.UserConfigurationDao;
import com.peldavik.registry.service.UserRoles;
import com.peldavik.rpc.RpcChecks;

import lombok.SneakyThrows;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Authenticates users of an OpenID Connect client from the claims passed with the request.
 *
 * Based on the claims and the configured user data source, users are created or updated
 * in the database.
 */
public class OidcAuthenticator implements DirectoryProvider {
    /**
     * Used when the configuration sets no user data source, so attributes then come straight from
     * the token claims.
     */
    static final GLOBALCONFIGURATION$SystemConfiguration$OpenIdConnectConfig$DataSource defaultDataSource = GLOBALCONFIGURATION$SystemConfiguration$OpenIdConnectConfig$DataSource.OIDC_CLAIMS;

    /**
     * Read and written only inside the transaction opened by buildConfiguration.
     */
    private UserConfigurationDao userDatabase;
    /**
     * Identifies this provider: it is returned by both getName and getDirectoryId, and it tags the
     * user source and last login entry written for each user.
     */
    private String directoryId;
    GLOBALCONFIGURATION$SystemConfiguration$OpenIdConnectConfig$Client client;
    GLOBALCONFIGURATION$SystemConfiguration$OpenIdConnectConfig$DataSource dataSource;
    private GLOBALCONFIGURATION$SystemConfiguration$OpenIdConnectConfig$ClaimMapping claimMapping;
    /**
     * Raw list whose elements are GroupsToAttributesMapping; it is cast back when read and is
     * consulted only in OIDC_GROUP_MEMBERSHIP mode and in getConfiguration.
     */
    private List groupMappings;

    public OidcAuthenticator(GLOBALCONFIGURATION$SystemConfiguration$OpenIdConnectConfig config,
            UserConfigurationDao userDatabase) {
        Preconditions.checkNotNull(config,
                "OIDC module: OpenID Connect configuration must be provided.");
        Preconditions.checkNotNull(userDatabase, "OIDC module: User database must be provided.");
        // Only the presence of a client and its id is enforced here; the client secret is not
        // checked at construction.
        Preconditions.checkArgument(config.hasClient() && config.getClient().hasClientId(),
                "OIDC module: OpenID Connect configuration must have client credentials.");

        this.userDatabase = userDatabase;
        this.directoryId = config.getId();
        this.client = config.getClient();
        // hasUserDataSource tells an unset field apart from an explicit value, so an absent
        // setting falls back to defaultDataSource.
        this.dataSource = config.hasUserDataSource() ? config.getUserDataSource() : defaultDataSource;
        this.claimMapping = config.getClaimMapping();
        this.groupMappings = config.getGroupsToAttributesMappingList();
    }

    /**
     * Claims are read in a fixed order: subject, username, then the optional role, primary group,
     * email, groups and tenant lists. Only a wrong client id or secret, unparseable claims or a
     * missing username abort the call. Every other claim that is missing or fails to read is
     * logged and left null, and buildConfiguration decides per data source what a null means.
     */
    @Override
    @SneakyThrows
    public AuthenticatedUser authenticate(USERMGMT$AuthenticateRequest request) {
        // check client credentials
        if (!request.getAuthIdBytes().equals(client.getClientIdBytes())) {
            // Id and secret are compared as raw bytes, so both must equal the configured client's
            // values exactly; either mismatch raises the same message.
            throw new AccessDeniedException(
                    "Authentication attempt from unauthorized OIDC client.");
        }
        if (!request.getAuthSecretBytes().equals(client.getClientSecretBytes())) {
            throw new AccessDeniedException(
                    "Authentication attempt from unauthorized OIDC client.");
        }

        // parse user data
        JwtClaims claims = null;
        // Any parse failure is downgraded to a warning and leaves claims null, so the single null
        // check below turns it into INVALID_ARGUMENTS.
        try {
            claims = JwtClaims.parse(request.getAuthDetails());
        } catch (Exception e) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "OIDC provider %s did not provided user data", directoryId);
        }
        if (claims == null) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                    "User could not be identified");
        }

        // "sub" stands for "subject", which can be interpreted as "user id"
        String userId = null;
        // The subject is optional: a missing value or a read error is only logged and userId stays
        // null, in which case buildConfiguration stores the user source without a user id.
        try {
            userId = claims.getSubject();
            if (userId == null) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "No \"user ID\" value found for claim \"%s\" (OIDC %s)", "sub", directoryId);
            }
        } catch (Exception e) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "%s (OIDC %s)", e.getMessage(),
                    directoryId);
        }

        // username must be present
        String username = null;
        // Only IllegalStateException is caught here; any other exception from reading the username
        // claim propagates out of authenticate.
        try {
            username = claims.getStringClaim(claimMapping.getUsername());
        } catch (IllegalStateException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "%s (OIDC %s)", e.getMessage(),
                    directoryId);
        }

        // The username becomes the database key for the user, so without it there is nothing to
        // look up or store.
        if (username == null) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                    "User could not be identified ");
        }

        USERDATAMODEL$UserRole role = null;
        // Each optional claim below is read only when the mapping names a claim for it; an empty
        // mapping name leaves the value null.
        if (!claimMapping.getRole().isEmpty()) {
            try {
                String roleName = claims.getStringClaim(claimMapping.getRole());
                if (roleName == null) {
                    Logging.logMessage(Logging.LEVEL_INFO, this,
                            "No \"user role\" value found for claim \"%s\" (OIDC %s)",
                            claimMapping.getRole(), directoryId);
                }
                try {
                    // valueOf needs the exact enum constant name, so an unknown name is logged and
                    // leaves role null. A null roleName makes valueOf throw NullPointerException,
                    // which the outer catch logs, so role stays null there too.
                    role = USERDATAMODEL$UserRole.valueOf(roleName);
                } catch (IllegalArgumentException e) {
                    Logging.logMessage(Logging.LEVEL_INFO, this,
                            "Unsupported role found for claim \"%s\" (OIDC %s): %s",
                            claimMapping.getRole(), directoryId, roleName);
                }
            } catch (Exception e) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "%s (OIDC %s)", e.getMessage(),
                        directoryId);
            }
        }

        String primaryGroup = null;
        if (!claimMapping.getPrimaryGroupBytes().isEmpty()) {
            try {
                primaryGroup = claims.getStringClaim(claimMapping.getPrimaryGroup());
                if (primaryGroup == null) {
                    Logging.logMessage(Logging.LEVEL_INFO, this,
                            "No \"primary group\" value found for claim \"%s\" (OIDC %s)",
                            claimMapping.getPrimaryGroup(), directoryId);
                }
            } catch (Exception e) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "%s (OIDC %s)", e.getMessage(),
                        directoryId);
            }
        }

        String email = null;
        if (!claimMapping.getEmailBytes().isEmpty()) {
            try {
                email = claims.getStringClaim(claimMapping.getEmail());
                if (email == null) {
                    Logging.logMessage(Logging.LEVEL_INFO, this,
                            "No \"email\" value found for claim \"%s\" (OIDC %s)",
                            claimMapping.getEmail(), directoryId);
                }
            } catch (Exception e) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "%s (OIDC %s)", e.getMessage(),
                        directoryId);
            }
        }

        // groups, adminOfTenantIds and memberOfTenantIds are raw lists from getListClaim. An empty
        // list is logged like a missing one but is still passed on, and buildConfiguration skips
        // empty lists.
        List groups = null;
        if (!claimMapping.getMemberOfGroupsBytes().isEmpty()) {
            try {
                groups = claims.getListClaim(claimMapping.getMemberOfGroups());
                if (groups == null || groups.isEmpty()) {
                    Logging.logMessage(Logging.LEVEL_INFO, this,
                            "No \"groups\" value found for claim \"%s\" (OIDC %s)",
                            claimMapping.getMemberOfGroups(), directoryId);
                }
            } catch (Exception e) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "%s (OIDC %s)", e.getMessage(),
                        directoryId);
            }
        }

        List adminOfTenantIds = null;
        if (!claimMapping.getAdminOfTenantsBytes().isEmpty()) {
            try {
                adminOfTenantIds = claims.getListClaim(claimMapping.getAdminOfTenants());
                if (adminOfTenantIds == null || adminOfTenantIds.isEmpty()) {
                    Logging.logMessage(Logging.LEVEL_INFO, this,
                            "No \"admin of tenants\" value found for claim \"%s\" (OIDC %s)",
                            claimMapping.getAdminOfTenants(), directoryId);
                }
            } catch (Exception e) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "%s (OIDC %s)", e.getMessage(),
                        directoryId);
            }
        }

        List memberOfTenantIds = null;
        if (!claimMapping.getMemberOfTenantsBytes().isEmpty()) {
            try {
                memberOfTenantIds = claims.getListClaim(claimMapping.getMemberOfTenants());
                if (memberOfTenantIds == null || memberOfTenantIds.isEmpty())
                    Logging.logMessage(Logging.LEVEL_INFO, this,
                            "No \"member of tenants\" value found for claim \"%s\" (OIDC %s)",
                            claimMapping.getMemberOfTenants(), directoryId);
            } catch (Exception e) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "%s (OIDC %s)", e.getMessage(),
                        directoryId);
            }
        }

        /*
         * Store the user configuration and return the authentication result.
         */
        USERDATAMODEL$UserConfiguration configuration = buildConfiguration(username, role,
                primaryGroup, email, groups, adminOfTenantIds, memberOfTenantIds, userId);
        // The result reflects the stored configuration rather than the raw claims, so in
        // LOCAL_DATABASE mode it carries the roles and tenants already in the database. Only the
        // first stored role is reported, or null when none is stored.
        return new AuthenticatedUser(configuration.getId(), configuration.getMemberOfTenantIdList(),
                configuration.getAdminOfTenantIdList(),
                configuration.getRoleCount() > 0 ? configuration.getRoleList().get(0) : null,
                USERMGMT$UserDatabase.OIDC);
    }

    @Override
    public String getConfiguration() {
        // Plain-text summary of this provider's settings; the client secret is left out.
        StringBuilder cfg = new StringBuilder("[OpenID Connect]\n");
        cfg.append("client_id: " + client.getClientId() + "\n");
        cfg.append("scopes: " + Joiner.on(", ").join(client.getScopeList()) + "\n");
        cfg.append("schema:\n");
        cfg.append("  userAttributesSource: " + dataSource.name() + "\n");
        // Group mappings are listed only in OIDC_GROUP_MEMBERSHIP mode, one line per mapping. For
        // groups a and b a line reads "  a, b: ROLE, tenant admin of X, tenant member of Y", using
        // the mapping's role name; the admin and member tenant ids are single strings, so
        // String.join prints each unchanged.
        if (dataSource ==
                GLOBALCONFIGURATION$SystemConfiguration$OpenIdConnectConfig$DataSource.OIDC_GROUP_MEMBERSHIP) {
            for (GLOBALCONFIGURATION$GroupsToAttributesMapping mapping : (List<GLOBALCONFIGURATION$GroupsToAttributesMapping>) groupMappings) {
                cfg.append("  " + String.join(", ", mapping.getGroupList()) + ": " +
                        mapping.getRole().name() +
                        ", tenant admin of " + String.join(",", mapping.getAdminOfTenantId()) +
                        ", tenant member of " + String.join(",", mapping.getMemberOfTenantId()) + "\n");
            }
        }

        return cfg.toString();
    }

    @Override
    public String getName() {
        return directoryId;
    }

    @Override
    public String getDirectoryId() {
        return directoryId;
    }

    /**
     * The first parameter is the username from authenticate and serves as the database key;
     * userIdFromDirectory is the token subject. Each handled data source builds, stores and
     * commits the configuration inside one transaction and returns what was stored. An unhandled
     * one throws before commit, so try-with-resources closes the transaction without writing.
     */
    USERDATAMODEL$UserConfiguration buildConfiguration(String userId,
            USERDATAMODEL$UserRole userRole, String primaryGroup, String eMail, List groups,
            List adminOfTenantIds, List memberOfTenantIds, String userIdFromDirectory) {
        USERDATAMODEL$UserConfiguration newConfig = null;
        // Rejects a null or empty username before any database access.
        RpcChecks.checkArgument(!Strings.isNullOrEmpty(userId), "Username must not be empty", new Object[0]);

        try (Transaction t = userDatabase.beginTransaction()) {
            // check if user exists in user database, if so fetch information to reuse
            USERDATAMODEL$UserConfiguration existingConfig = userDatabase.getUserConfiguration(userId, t);

            // reuse existing configuration or create new one
            USERDATAMODEL$UserConfiguration$Builder configBuilder = null;
            // A new user starts with only the id. An existing one keeps every field not cleared
            // below, while the data source branch refills the cleared attributes, so values from
            // an earlier login do not carry over unless that branch copies them back.
            if (existingConfig == null) {
                configBuilder = USERDATAMODEL$UserConfiguration.newBuilder().setId(userId);
            } else {
                // update existing entry, remove overwrite attributes that might change over time
                configBuilder = existingConfig
                            .toBuilder()
                            .clearEmail()
                            .clearRole()
                            .clearPrimaryGroup()
                            .clearGroup()
                            .clearAdminOfTenantId()
                            .clearMemberOfTenantId()
                            .clearUserSource();
            }

            // update last login attributes, user source and re-add existing
            // (ensures there's only one entry from the current IdP)
            long timestamp = TimeSync.getMicros();
            configBuilder.setLastLoginDirectoryId(getDirectoryId());
            configBuilder.setLastLoginTimestampMs(timestamp);
            USERDATAMODEL$UserSource$Builder userSourceBuilder = USERDATAMODEL$UserSource.newBuilder()
                    .setDirectoryType(USERDATAMODEL$UserSource$DirectoryType.OIDC)
                    .setDirectoryId(getDirectoryId())
                    .setLastUpdateTimestampMillis(timestamp);
            // The user id is set only when the token carried a non-empty subject.
            if (!Strings.isNullOrEmpty(userIdFromDirectory)) {
                userSourceBuilder.setUserId(userIdFromDirectory);
            }
            // The entry for this directory goes first, then entries from other directories are
            // copied back, skipping the old one for this directory id. Example: stored sources for
            // directories A and B, login through B, gives B (fresh) followed by A.
            configBuilder.addUserSource(userSourceBuilder.build());
            if (existingConfig != null) {
                for (USERDATAMODEL$UserSource userSource : existingConfig.getUserSourceList()) {
                    if (!userSource.getDirectoryId().equals(getDirectoryId())) {
                        configBuilder.addUserSource(userSource);
                    }
                }
            }

            // update user information
            switch (dataSource) {
            // Claims replace stored values: each attribute is set only when its claim had a value,
            // so an attribute missing from the token stays cleared rather than keeping its old
            // value.
            case OIDC_CLAIMS:
                if (userRole != null) {
                    configBuilder.addRole(userRole);
                }
                if (adminOfTenantIds != null && !adminOfTenantIds.isEmpty()) {
                    configBuilder.addAllAdminOfTenantId(adminOfTenantIds);
                }
                if (memberOfTenantIds != null && !memberOfTenantIds.isEmpty()) {
                    configBuilder.addAllMemberOfTenantId(memberOfTenantIds);
                }
                if (!Strings.isNullOrEmpty(primaryGroup)) {
                    configBuilder.setPrimaryGroup(primaryGroup);
                }
                if (groups != null && !groups.isEmpty()) {
                    configBuilder.addAllGroup(groups);
                }
                if (!Strings.isNullOrEmpty(eMail)) {
                    configBuilder.setEmail(eMail);
                }
                newConfig = configBuilder.build();
                userDatabase.putUserConfiguration(userId, newConfig, t);
                t.commit();
                return newConfig;
            // Claim values are ignored, and the attributes cleared above are copied back from the
            // stored record, with several roles collapsed to the single most privileged one. A
            // first-time user is stored without role, email, groups or tenants.
            case LOCAL_DATABASE:
                if (existingConfig != null) {
                    // keep the attributes stored in the local database
                    if (existingConfig.hasEmail()) {
                        configBuilder.setEmailBytes(existingConfig.getEmailBytes());
                    }
                    if (existingConfig.getRoleCount() > 0) {
                        configBuilder.addRole(UserRoles.mostPrivilegedRole(existingConfig.getRoleList()));
                    }
                    if (existingConfig.hasPrimaryGroup()) {
                        configBuilder.setPrimaryGroupBytes(existingConfig.getPrimaryGroupBytes());
                    }
                    if (existingConfig.getGroupCount() > 0) {
                        configBuilder.addAllGroup(existingConfig.getGroupList());
                    }
                    if (existingConfig.getAdminOfTenantIdCount() > 0) {
                        configBuilder.addAllAdminOfTenantId(existingConfig.getAdminOfTenantIdList());
                    }
                    if (existingConfig.getMemberOfTenantIdCount() > 0) {
                        configBuilder.addAllMemberOfTenantId(existingConfig.getMemberOfTenantIdList());
                    }
                }
                newConfig = configBuilder.build();
                userDatabase.putUserConfiguration(userId, newConfig, t);
                t.commit();
                return newConfig;
            // Roles and tenant ids come from the configured mappings matched against the groups
            // claim, while primary group, groups and email still come straight from the claims.
            case OIDC_GROUP_MEMBERSHIP:
                // user role and tenant membership are mapped from groups
                Set mappedRoles = new HashSet();
                // Every claim group is tested against every mapping, and each hit appends that
                // mapping's tenant ids. Example: claim groups x and y and a mapping listing both
                // with member tenant t2 gives two hits, so t2 is added twice. Roles go into a set
                // instead, so repeats collapse.
                for (GLOBALCONFIGURATION$GroupsToAttributesMapping mapping : (List<GLOBALCONFIGURATION$GroupsToAttributesMapping>) groupMappings) {
                    // use mapping only if there is group information available
                    if (!mapping.getGroupList().isEmpty() && groups != null && !groups.isEmpty()) {
                        for (String group : (List<String>) groups) {
                            // if identical group was found map
                            if (mapping.getGroupList().contains(group)) {
                                if (mapping.hasRole()) {
                                    mappedRoles.add(mapping.getRole());
                                }
                                if (mapping.hasAdminOfTenantId()) {
                                    configBuilder.addAdminOfTenantIdBytes(mapping.getAdminOfTenantIdBytes());
                                }
                                if (mapping.hasMemberOfTenantId()) {
                                    configBuilder.addMemberOfTenantIdBytes(mapping.getMemberOfTenantIdBytes());
                                }
                            }
                        }
                    }
                }
                // add only most privileged role
                USERDATAMODEL$UserRole highestRole = UserRoles.mostPrivilegedRole(mappedRoles);
                // All matched roles are reduced to one by UserRoles.mostPrivilegedRole; a null
                // result adds no role.
                if (highestRole != null) {
                    configBuilder.addRole(highestRole);
                }
                if (!Strings.isNullOrEmpty(primaryGroup)) {
                    configBuilder.setPrimaryGroup(primaryGroup);
                }
                if (groups != null && !groups.isEmpty()) {
                    configBuilder.addAllGroup(groups);
                }
                if (!Strings.isNullOrEmpty(eMail)) {
                    configBuilder.setEmail(eMail);
                }
                newConfig = configBuilder.build();
                userDatabase.putUserConfiguration(userId, newConfig, t);
                t.commit();
                return newConfig;
            default:
                // Reached for a data source other than the three handled above; the transaction is
                // then closed without commit.
                throw new IllegalArgumentException("Unsupported data source: " + dataSource);
            }
        }
    }
}
