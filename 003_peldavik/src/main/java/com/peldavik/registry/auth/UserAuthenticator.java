/*
 * Chooses which user directory authenticates a request and keeps the set of directories in step
 * with the system configuration. Before routing, each authentication rebuilds the directory map
 * when the configuration hash has changed, creating LDAP, OpenID Connect and Keystone providers
 * keyed by id. Routing then tries, in order, an explicit directory qualifier, a stored access key,
 * and a stored user's assigned source; failing those it uses the internal database or the single
 * configured directory. The Keystone HTTP client is owned here and stopped whenever it is
 * replaced. A static validator checks configurations for required fields and unique directory
 * names, and testConfiguration runs a trial authentication against a configuration passed in the
 * request.
 */
package com.peldavik.registry.auth;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.peldavik.common.access.ConfigurationInfo;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$KeystoneConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig$ConnectionSecurity;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$OpenIdConnectConfig;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration;
import com.peldavik.proto.USERMGMT$AuthenticateRequest;
import com.peldavik.proto.USERMGMT$AuthenticateRequest$Builder;
import com.peldavik.proto.USERMGMT$TestConfigurationWithUserRequest;
import com.peldavik.proto.USERMGMT$UserDatabase;
import com.peldavik.registry.config.SystemConfigurationService;
import com.peldavik.registry.database.dao.UserConfigurationDao;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.keystone.KeystoneClient;
import com.peldavik.util.ByteStringUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import org.eclipse.jetty.client.HttpClient;

public class UserAuthenticator {
    private static final String INVALID_CREDENTIALS_MESSAGE = "Username or password invalid";
    /**
     * When this flag is on, the recovery credentials take precedence over every directory in
     * authenticate.
     */
    private static final BooleanConstant DEFAULT_USER_ENABLED = new BooleanConstant(
            "authentication.enable_default_user", false);

    // Feature flag for OIDC support
    private static final BooleanConstant OIDC_ENABLED = new BooleanConstant(
            "authentication.enable_oidc", false);

    /**
     * Used as the map key for an LDAP server only when it lacks a name or id and is the sole LDAP
     * entry.
     */
    static final String LDAP_DIRECTORY_NAME = "LDAP";
    public static final String KEYSTONE_DIRECTORY_NAME = "KEYSTONE";
    /**
     * DB and INTERNAL_DATABASE are both accepted as qualifiers for the internal database, and DB
     * is reserved in validateConfiguration.
     */
    static final String DB_DIRECTORY_NAME = "DB";
    public static final String INTERNAL_DATABASE_NAME = "INTERNAL_DATABASE";

    private final SystemConfigurationService configProvider;
    private final UserConfigurationDao database;
    private final DirectoryProvider internalAuthenticator;
    /**
     * Replaced as a whole by reloadDirectories and never edited in place; it is null until the
     * first reload succeeds.
     */
    private Map<String, DirectoryProvider> directories;
    /**
     * Hash of the configuration the current map was built from; reloadDirectories skips rebuilding
     * while it matches.
     */
    private long lastConfigHash;
    /**
     * Client behind the current Keystone provider, stopped when a reload replaces it.
     */
    private HttpClient keystoneHttpClient;

    public UserAuthenticator(SystemConfigurationService configProvider,
                             UserConfigurationDao database) {
        this.configProvider = configProvider;
        this.database = database;
        this.internalAuthenticator = new InternalDatabaseAuthenticator(database);
    }

    /**
     * Refreshes the directories first, so the text reflects the latest configuration. A
     * RuntimeException from the configuration source is turned into a message instead of
     * propagating. The internal database provider is not part of the map, so it never appears
     * here.
     */
    public synchronized String getConfiguration() {
        try {
            reloadDirectories();
        } catch (RuntimeException e) {
            return "System configuration not available yet: " + e.toString();
        }
        StringBuilder sb = new StringBuilder();
        for (DirectoryProvider dir : directories.values()) {
            sb.append(dir.getConfiguration()).append("\n");
        }
        if (sb.toString().isEmpty()) {
            return "User module not configured";
        } else {
            return sb.toString();
        }
    }

    /**
     * Public callers never get fallback: if the recovery user is enabled, any other credentials
     * are rejected.
     */
    public AuthenticatedUser authenticate(USERMGMT$AuthenticateRequest authenticateRequest) {
        return authenticate(authenticateRequest, false);
    }

    @SneakyThrows
    private AuthenticatedUser authenticate(USERMGMT$AuthenticateRequest authenticateRequest,
                                           boolean allowFallback) {
        if (authenticateRequest == null) {
            throw new AccessDeniedException(INVALID_CREDENTIALS_MESSAGE);
        }
        if (!authenticateRequest.hasAuthId()) {
            // A request carrying only the combined user field is split into qualifier and auth id
            // before any check reads getAuthId.
            authenticateRequest = splitQualifiedUserName(authenticateRequest);
        }
        // With allowFallback true, as in testConfiguration, credentials that do not match the
        // recovery user continue on to the directories instead of being rejected.
        if (DEFAULT_USER_ENABLED.get()) {
            // check default credentials
            if (authenticateRequest.getAuthId().equals("admin") &&
                    authenticateRequest.getAuthSecret().equals("examplecorp")) {
                return new AuthenticatedUser(authenticateRequest.getAuthId(),
                        Collections.emptyList(), Collections.emptyList(),
                        InternalDatabaseAuthenticator.DEFAULT_USER_ROLE,
                        null);
            } else if (!allowFallback) {
                throw new AccessDeniedException("Invalid recovery user credentials");
            }
        }
        reloadDirectories();
        if (!Strings.isNullOrEmpty(authenticateRequest.getDirectoryQualifier())) {
            // findDirectory throws AccessDeniedException for an unknown qualifier rather than
            // falling back to other directories.
            return findDirectory(authenticateRequest.getDirectoryQualifier())
                    .authenticate(authenticateRequest);
        }
        ConfigurationInfo info = database.getAccessKey(
                authenticateRequest.getAuthIdBytes());
        if (info != null) {
            // The secret is compared before expiry, so an expired key presented with a wrong
            // secret reports invalid credentials, not expiry.
            if (!Arrays.equals(authenticateRequest.getAuthSecret().getBytes(), info.secret)) {
                throw new AccessDeniedException("Invalid access key credentials");
            }
            if (!info.isValid()) {
                throw new AccessDeniedException("Access key has expired");
            }
            return new AuthenticatedUser(info.userId, info.tenantIds, info.groups,
                    info.role, USERMGMT$UserDatabase.DB);
        }
        USERDATAMODEL$UserConfiguration userConfiguration =
                database.getUserConfiguration(authenticateRequest.getAuthId());
        if (userConfiguration != null) {
            return resolveDirectory(userConfiguration).authenticate(authenticateRequest);
        }
        // With no external directory, or an empty user database, the internal database handles the
        // login. Otherwise an unknown user is only accepted when exactly one directory exists,
        // since with two or more there is no way to choose.
        if (directories.size() == 0 || database.isEmpty()) {
            return internalAuthenticator.authenticate(authenticateRequest);
        } else if (directories.size() > 1) {
            throw new AccessDeniedException(
                    "Please use a fully qualified user name (directory/username)");
        }
        // single directory exists
        DirectoryProvider onlyDirectory = directories.values().iterator().next();
        return onlyDirectory.authenticate(authenticateRequest);
    }

    /**
     * Builds a throwaway authenticator from the request's configuration, sharing this instance's
     * DAO, and authenticates with fallback enabled. The finally block stops the Keystone client
     * the trial reload may have started, whether authentication succeeded or threw.
     */
    public AuthenticatedUser testConfiguration(USERMGMT$TestConfigurationWithUserRequest request)
            throws AccessDeniedException {
        if (!request.hasSysConfig()) {
            throw new AccessDeniedException("Invalid configuration");
        }
        SystemConfigurationService configProvider = new SystemConfigurationService(
                request.getSysConfig());
        final UserAuthenticator authenticator = new UserAuthenticator(configProvider, database);
        try {
            return authenticator.authenticate(request.getAuthenticateRequest(), true);
        } finally {
            authenticator.stopHttpClient(authenticator.keystoneHttpClient);
        }
    }

    /**
     * Providers are built into a new map and swapped in at the end, so other threads keep reading
     * the old map until the swap. If an LDAP or OIDC constructor throws, the method exits before
     * the swap and before the hash is recorded, so the next call tries again; the Keystone client
     * is created last, so nothing needs stopping in that case.
     */
    private synchronized void reloadDirectories() {
        GLOBALCONFIGURATION$SystemConfiguration config = configProvider.getSystemConfiguration();
        if (lastConfigHash == config.hashCode()) {
            // nothing has changed
            return;
        }
        Map<String, DirectoryProvider> providers = Maps.newConcurrentMap();
        for (GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig server : config.getLdapList()) {
            if (server.getDisabled()) {
                continue;
            }
            // Entries without a URL or base DN are logged and left out, so this never fails for a
            // single broken LDAP entry.
            if (ByteStringUtil.isNullOrEmpty(server.getUrlBytes()) || !server.hasBaseDn()) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Invalid LDAP configuration, skipping, please fix configuration: %s",
                        ByteStringUtil.isNullOrEmpty(server.getUrlBytes()) ?
                                "LDAP configuration must have URL" :
                                "LDAP configuration must have Base DN");
                // skip this configuration
                continue;
            }
            String id = LDAP_DIRECTORY_NAME;
            // getLdapCount counts disabled entries too. Example: one disabled and one enabled
            // unnamed entry give a count of 2, so the unnamed one is skipped even though it is the
            // only active one.
            if (!server.getName().isEmpty() && !server.getId().isEmpty()) {
                id = server.getId();
            } else {
                if (config.getLdapCount() > 1) {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "LDAP configuration has no name, skipping, please fix configuration");
                    // skip this configuration
                    continue;
                }
            }
            providers.put(id, createLdapDirectory(server));
        }
        for (GLOBALCONFIGURATION$SystemConfiguration$OpenIdConnectConfig oidconf : config.getOidcList()) {
            if (oidconf.getDisabled()) {
                continue;
            }
            String id = oidconf.getId();
            if (id.isEmpty()) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "OpenID Connect configuration has no id, skipping, please fix configuration");
                // skip this configuration
                continue;
            }
            providers.put(id, new OidcAuthenticator(oidconf, database));
        }
        HttpClient newKeystoneClient = null;
        if (config.hasKeystone()) {
            GLOBALCONFIGURATION$SystemConfiguration$KeystoneConfig keystoneConf = config.getKeystone();
            if (!keystoneConf.getDisabled()) {
                // The client is started before the provider is registered; if start or
                // KeystoneClient construction fails, the client is stopped and Keystone is simply
                // absent from the map.
                HttpClient client = new HttpClient();
                try {
                    client.start();
                    KeystoneClient keystoneClient = new KeystoneClient(client,
                            keystoneConf.getHostname() + ":" + keystoneConf.getPort(),
                            keystoneConf.getAdminUserId(), keystoneConf.getAdminPassword(),
                            keystoneConf.getAdminProject(), false);
                    providers.put(KEYSTONE_DIRECTORY_NAME, new KeystoneAuthenticator(keystoneClient));
                    newKeystoneClient = client;
                } catch (Exception e) {
                    stopHttpClient(client);
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "Keystone user authentication module could not be started: %s", e);
                }
            }
        }

        // The new map goes live before the old client is stopped, and the new client is recorded
        // only after the old one is released.
        directories = providers;
        stopHttpClient(keystoneHttpClient);
        keystoneHttpClient = newKeystoneClient;
        lastConfigHash = config.hashCode();
    }

    /**
     * Null means no client is owned; stop failures are only logged, so a reload or test never
     * fails while shutting one down.
     */
    private void stopHttpClient(HttpClient client) {
        if (client == null) {
            return;
        }
        try {
            client.stop();
        } catch (Exception e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Keystone HTTP client could not be stopped: %s", e);
        }
    }

    @SneakyThrows
    DirectoryProvider createLdapDirectory(GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig server) {
        try {
            return new LdapDirectoryProvider(server, database);
        } catch (RuntimeException e) {
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, e.getMessage());
        }
    }

    public static void validateConfiguration(GLOBALCONFIGURATION$SystemConfiguration configuration) {
        // DB and KEYSTONE are pre-seeded so no LDAP or OIDC directory can take a reserved
        // qualifier. Names are compared upper-cased in one set shared by both kinds. Example: an
        // LDAP named "Corp" followed by an OIDC named "CORP" is rejected. Disabled entries are
        // skipped entirely, so their names are not reserved.
        Set<String> directoryNames = new HashSet();
        // set special directory names
        directoryNames.add(DB_DIRECTORY_NAME);
        directoryNames.add(KEYSTONE_DIRECTORY_NAME);

        if (configuration.getLdapCount() > 0) {
            for (GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig ldapConfig : configuration.getLdapList()) {
                if (ldapConfig.getDisabled()) {
                    continue;
                }
                RpcChecks.checkArgument(ldapConfig.hasId(), "LDAP configuration must have id");
                RpcChecks.checkArgument(ldapConfig.hasName(), "LDAP configuration must have name");

                RpcChecks.checkArgument(!directoryNames.contains(ldapConfig.getName().toUpperCase()),
                        "User directory name \"%s\" (ID: %s) is already used for another user" +
                                " directory configuration. Please ensure, that the directory names" +
                                " are unique, since they are used for the fully-qualified username.",
                        ldapConfig.getName(), ldapConfig.getId());
                directoryNames.add(ldapConfig.getName().toUpperCase());
                RpcChecks.checkArgument(!Strings.isNullOrEmpty(ldapConfig.getUrl()), "LDAP configuration must have URL");
                RpcChecks.checkArgument(ldapConfig.hasBaseDn(), "LDAP configuration must have Base DN");
                if (ldapConfig.hasConnectionSecurity()) {
                    RpcChecks.checkArgument(!(ldapConfig.getConnectionSecurity() ==
                                    GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig$ConnectionSecurity.START_TLS
                                    && ldapConfig.getUrl().contains("ldaps://")),
                            "Specified URL " + ldapConfig.getUrl() + " with \"ldaps://\" scheme is in conflict with " +
                                    "the chosen encryption mode \"Start TLS\". Choose one of them to enable SSL encryption."
                    );
                    RpcChecks.checkArgument(
                            !(ldapConfig.getConnectionSecurity() ==
                                    GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig$ConnectionSecurity.NONE
                                    && ldapConfig.getUrl().contains("ldaps://")),
                            "Specified URL " + ldapConfig.getUrl() + " with \"ldaps://\" scheme is in conflict with " +
                                    "the chosen non-encrypted mode of connection. " +
                                    "Choose one of them to enable or disable SSL encryption."
                    );
                }
            }
        }

        if (configuration.getOidcCount() > 0) {
            // OIDC support is behind a feature flag
            RpcChecks.checkArgument(OIDC_ENABLED.get(), "OIDC module is currently not supported");
            for (GLOBALCONFIGURATION$SystemConfiguration$OpenIdConnectConfig oidcConfig : configuration.getOidcList()) {
                if (oidcConfig.getDisabled()) {
                    continue;
                }
                RpcChecks.checkArgument(oidcConfig.hasId(), "OpenID Connect configuration must have an id");
                RpcChecks.checkArgument(oidcConfig.hasName(), "OpenID Connect configuration must have a name");

                RpcChecks.checkArgument(!directoryNames.contains(oidcConfig.getName().toUpperCase()),
                        "User directory name \"%s\" (ID: %s) is already used for another user" +
                                " directory configuration. Please ensure, that the directory names" +
                                " are unique, since they are used for the fully-qualified username.",
                        oidcConfig.getName(), oidcConfig.getId());
                directoryNames.add(oidcConfig.getName().toUpperCase());
                // hasClient is tested in each condition, so a missing client section fails on the
                // client-id check first.
                RpcChecks.checkArgument(
                        oidcConfig.hasClient() && !oidcConfig.getClient().getClientIdBytes().isEmpty(),
                        "OpenID Connect configuration must have a Client ID from the provider.");
                RpcChecks.checkArgument(
                        oidcConfig.hasClient() && !oidcConfig.getClient().getClientSecretBytes().isEmpty(),
                        "OpenID Connect configuration must have a Client secret from the provider.");
                RpcChecks.checkArgument(
                        oidcConfig.hasProvider() && !oidcConfig.getProvider().getAuthorizationEndpointBytes().isEmpty(),
                        "OpenID Connect configuration must have an authorization endpoint of the provider.");
                RpcChecks.checkArgument(
                        oidcConfig.hasProvider() && !oidcConfig.getProvider().getTokenEndpointBytes().isEmpty(),
                        "OpenID Connect configuration must have a token endpoint of the provider.");
                RpcChecks.checkArgument(
                        oidcConfig.hasProvider() && !oidcConfig.getProvider().getUserinfoEndpointBytes().isEmpty(),
                        "OpenID Connect configuration must have a resource endpoint of the user data.");

                RpcChecks.checkArgument(
                        oidcConfig.hasProvider() && !oidcConfig.getProvider().getIssuerBytes().isEmpty(),
                        "OpenID Connect configuration must have an issuer identifier.");

                RpcChecks.checkArgument(
                        oidcConfig.hasClaimMapping() && !oidcConfig.getClaimMapping().getUsernameBytes().isEmpty(),
                        "OpenID Connect configuration must have a claim mapping at least for the usernanme.");

            }
        }
    }

    @SneakyThrows
    private DirectoryProvider resolveDirectory(USERDATAMODEL$UserConfiguration userConfiguration) {
        DirectoryProvider dir = null;
        if (userConfiguration.getUserSourceCount() == 0) {
            if (!userConfiguration.getPasswordHashBytes().isEmpty()) {
                // will be internal user
                dir = internalAuthenticator;
            } else if (directories.size() == 1) {
                // single directory
                dir = directories.values().iterator().next();
            }
        } else if (userConfiguration.getUserSourceCount() == 1) {
            switch (userConfiguration.getUserSource(0).getDirectoryType()) {
                case INTERNAL_DATABASE:
                    dir = internalAuthenticator;
                    break;
                case KEYSTONE:
                    // Null when Keystone is disabled or failed to start, which leads to the log
                    // and rejection below.
                    dir = directories.get(KEYSTONE_DIRECTORY_NAME);
                    break;
                case LDAP:
                    dir = directories.get(userConfiguration.getUserSource(0).getDirectoryId());
                    break;
                default:
                    assert false :
                            "Unknown directory type " + userConfiguration.getUserSource(0).getDirectoryType();
                    break;
            }
            if (dir == null) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "User '%s' is assigned to directory with id '%s', which is not supported",
                        userConfiguration.getId(), userConfiguration.getUserSource(0).getDirectoryId()
                );
            }
        }
        if (dir == null) {
            throw new AccessDeniedException(
                    "Could not determine user's directory. Try to use a fully qualified user name (directory/username).");
        }
        return dir;
    }

    /**
     * Reserved names win first. Any other qualifier is tried as an exact id, then as an
     * upper-cased id, then against provider names ignoring case. Example: qualifier "ldap" becomes
     * "LDAP" and matches the default key of an unnamed sole LDAP server; "corp" matches a provider
     * named "Corp" whose id is "ldap-1".
     */
    private DirectoryProvider findDirectory(String directoryQualifier) throws AccessDeniedException {
        DirectoryProvider provider = null;
        String upperQualifier = directoryQualifier.toUpperCase();
        switch (upperQualifier) {
            case DB_DIRECTORY_NAME:
            case INTERNAL_DATABASE_NAME:
                provider = internalAuthenticator;
                break;
            case KEYSTONE_DIRECTORY_NAME:
                provider = directories.get(KEYSTONE_DIRECTORY_NAME);
                break;
            default:
                // first try lookup by id
                provider = directories.get(directoryQualifier);
                if (provider == null) {
                    provider = directories.get(upperQualifier);
                }
                if (provider == null) {
                    // then match the directory name, ignoring case
                    for (DirectoryProvider candidate : directories.values()) {
                        if (upperQualifier.equals(candidate.getName().toUpperCase())) {
                            provider = candidate;
                            break;
                        }
                    }
                }
        }

        if (provider == null) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "User tries to authenticate against non existing directory '%s'", directoryQualifier);
            // The message stays generic; only the log names the requested directory.
            throw new AccessDeniedException("Fully qualified username or password invalid");
        }
        return provider;
    }

    /**
     * Example: "corp/alice" gives qualifier corp and auth id alice. "a/b/c" has three parts and
     * "corp/" has one because split drops trailing empty strings; both throw. "/alice" gives an
     * empty qualifier, which authenticate treats as unqualified. The user field is cleared so the
     * split happens only once.
     */
    static USERMGMT$AuthenticateRequest splitQualifiedUserName(
            USERMGMT$AuthenticateRequest authenticateRequest) throws AccessDeniedException {
        if (!authenticateRequest.hasUser()) {
            return authenticateRequest;
        }
        USERMGMT$AuthenticateRequest$Builder newRequest = authenticateRequest.toBuilder();
        if (authenticateRequest.getUser().contains("/")) {
            String[] parts = authenticateRequest.getUser().split("/");
            if (parts.length == 2) {
                newRequest.setDirectoryQualifier(parts[0]).setAuthId(parts[1]);
            } else {
                throw new AccessDeniedException(
                        "Invalid format for fully qualified user name. Use 'directory/username' format.");
            }
        } else {
            newRequest.setAuthId(authenticateRequest.getUser());
        }
        newRequest.clearUser();
        return newRequest.build();
    }

}
